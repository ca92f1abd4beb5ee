/*
 * Sets up process-wide state when the app process starts. onCreate stores the static instance,
 * builds the DI holder and starts VaultManager with the shared credentials object, and stops there
 * when isSkipInit returns true. Otherwise it goes on to configure settings, analytics, crypto
 * names, the encrypted settings database, backend registration, locale fallback and a set of
 * WorkManager jobs, and finally launches Recaptcha client creation on a background coroutine
 * scope. initializeWorkers is a separate entry point that marks setup complete and schedules the
 * post-setup jobs. The companion keeps static state that callers read or update, such as the
 * background flag.
 */
package com.brarilia.passwordmanager

import android.app.Application
import android.content.res.Configuration
import android.content.res.Resources
import android.util.Log
import androidx.appcompat.app.AppCompatDelegate
import androidx.work.Configuration as WorkConfiguration
import analytics.AnalyticsTracker
import app.di.AppComponentHolder
import app.dialog.MessageDialog
import app.security2.SecureDatabase
import com.brarilia.common.backend.BackendEnvironment
import com.brarilia.common.backend.LivePingWorker
import com.brarilia.common.id.DeviceIdHelper
import com.brarilia.passwordmanager.authentication.registerWithConnect
import com.brarilia.passwordmanager.authentication.startLivePingWorker
import com.brarilia.passwordmanager.data.vault.VaultHelper
import com.brarilia.passwordmanager.data.vault.VaultNaCredentials
import com.brarilia.passwordmanager.notifications.NotificationHelper
import com.brarilia.passwordmanager.services.CheckUpdatesWorker
import com.brarilia.passwordmanager.services.DataFetchingOnChargeWorker
import com.brarilia.passwordmanager.services.HeartbeatWorker
import com.brarilia.passwordmanager.services.InitAppWorker
import com.brarilia.passwordmanager.services.RefreshSecurityStatusCacheOnChargeWorker
import com.brarilia.passwordmanager.services.SendFcmIdWorker
import com.brarilia.passwordmanager.services.TradeComplianceValidationWorker
import com.brarilia.passwordmanager.services.mapping.DomainMappingsWorker
import com.brarilia.passwordmanager.tracking.Tracking
import com.brarilia.passwordmanager.utils.AppUtils
import com.google.android.recaptcha.Recaptcha
import com.google.android.recaptcha.RecaptchaClient
import com.lanretro.vault.VaultManager
import config.SettingsManager
import crypto.CryptoLog
import crypto.CryptoSettings
import dagger.android.DispatchingAndroidInjector
import inject.ScreenSecurityAware
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import messaging.FcmConfig
import settings.SettingsDbCallback
import java.util.Locale

open class PManagerApplication : Application(), ScreenSecurityAware, WorkConfiguration.Provider {

    /**
     * Stays null until the asynchronous Recaptcha.getClient call succeeds, and stays null for good
     * if that call fails, so readers must handle null.
     */
    var recaptchaClient: RecaptchaClient? = null

    /**
     * With a SupervisorJob, a failing child coroutine does not cancel the scope, and
     * Dispatchers.Default keeps the Recaptcha setup off the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    private fun initializeRecaptchaClient() {
        // Recaptcha.getClient suspends and returns a Result, so it runs inside a coroutine and
        // onCreate does not wait for it.
        scope.launch {
            val result = Recaptcha.getClient(
                instance,
                getString(R.string.captcha_token)
            )
            result.onSuccess { client ->
                recaptchaClient = client
            }
            result.onFailure { exception ->
                Log.e(tag, "Recaptcha client initialization failed: $exception")
            }

        }
    }

    /**
     * Reading this lateinit property before it has been assigned throws
     * UninitializedPropertyAccessException, and broadcastReceiverInjector reads it directly.
     */
    lateinit var androidInjector: DispatchingAndroidInjector<Any>
        private set

    override fun broadcastReceiverInjector(): DispatchingAndroidInjector<Any> = androidInjector

    /**
     * WorkManager is set up from here on first use, because no merged manifest registers its
     * start-up initializer.
     */
    override fun getWorkManagerConfiguration(): WorkConfiguration = WorkConfiguration.Builder().build()

    /**
     * Defaults to false and is only read through isSkipInit, which subclasses can override
     * instead.
     */
    private var skipInit: Boolean = false
    /**
     * Marking setup complete here changes later launches: onCreate schedules LivePingWorker only
     * while setup is incomplete, and this method starts the live ping itself through
     * startLivePingWorker. The open counter is reset to 1 at the same time.
     */
    fun initializeWorkers() {
        // Mark setup as complete
        AppPreferences.markSetupComplete(this)
        AppPreferences.setAppOpenTimes(this, 1)
        // Register FCM
        SendFcmIdWorker.scheduleTokenUpload(this)
        NotificationHelper.createOtpChannel(this)
        AppComponentHolder.getSessionComponent().accountsDataRepo.loadDataIfEmpty()
        DataFetchingOnChargeWorker.scheduleChargeWork(this)
        RefreshSecurityStatusCacheOnChargeWorker.scheduleCacheRefresh(this)
        startLivePingWorker(this)
        DomainMappingsWorker.scheduleWork(this)

        VaultHelper.updateRepositories()
    }

    override fun onCreate() {
        super.onCreate()

        // Assigned first, because PermissionHelper and other code read the companion's lateinit
        // instance, and any read before this line throws.
        instance = this
        AppComponentHolder.init(this)

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)

        // The DI holder, vector drawables and vault are set up even when initialization is
        // skipped. The vault gets the single companion-level VaultNaCredentials object.
        VaultManager.init(this, vault, null)

        // When this returns true, no workers, analytics, secure database, locale fallback or
        // Recaptcha client are set up in this process.
        if (isSkipInit()) {
            return
        }

        // LivePing is scheduled here only until initializeWorkers has marked setup complete.
        if (!AppPreferences.isSetupComplete(this)) {
            LivePingWorker.scheduleLivePing(this, BuildConfig.DEBUG)
        }

        SettingsManager.getInstance().setEnabled(true)
        DataFetchingOnChargeWorker.scheduleChargeWork(this)
        RefreshSecurityStatusCacheOnChargeWorker.scheduleCacheRefresh(this)
        CryptoLog.setEnabled(BuildConfig.DEBUG)

        // The backend environment is set before analytics starts and before registerWithConnect
        // runs.
        BackendEnvironment.setEnvironment("prod")
        AnalyticsTracker.initialize(
            this, getString(
                    R.string.amplitude_key_release
            ), null
        )

        applyFallbackLocale()

        MessageDialog.setDefaultIcon(R.mipmap.ic_launcher_round)

        CryptoSettings.setKeyName(this, "pass0")

        CryptoSettings.setAppName(this, getString(R.string.app_name))

        // The value from DeviceIdHelper.getSalt becomes the password for SecureDatabase.
        val password = DeviceIdHelper.getSalt(applicationContext)

        // Runs after the CryptoSettings key name and app name have been set.
        SecureDatabase.initialize(applicationContext, password, SettingsDbCallback())

        registerWithConnect(this)
        FcmConfig.setSenderId("YOUR_FCM_SENDER_ID")

        // The install event is sent only on a launch for which checkAndMarkFirstRun returns true.
        if (AppPreferences.checkAndMarkFirstRun(this)) {
            Tracking.trackInstall(this)
        }
        HeartbeatWorker.schedule(this)
        CheckUpdatesWorker.schedulePeriodicUpdateCheck(this)

        // Check if tapjacking check setting exists
        if (!AppPreferences.isTapjackingCheckEnabled(this)) {
            // Enable the setting if it doesn't exist
            AppPreferences.setTapjackingCheckEnabled(this, true)

            // This block runs only while the tapjacking setting reads false, and it turns the
            // setting on, so normally it runs once. Prevention is stored as the result of
            // containsNoBlockedApps.
            val containsNoBlockedApps = AppUtils.containsNoBlockedApps(this)
            Log.d(tag, "shouldPreventTapjacking? $containsNoBlockedApps")
            AppPreferences.setTapjackingPrevent(this, containsNoBlockedApps)
        }

        InitAppWorker.schedule(this)

        NotificationHelper.createOtpChannel(this)

        TradeComplianceValidationWorker.schedule(this)

        // Runs last and returns at once; recaptchaClient is filled in later on the background
        // scope.
        initializeRecaptchaClient()
    }

    // Falls back to English when the device language is not supported
    private fun applyFallbackLocale() {
        // English is not in supportedLanguages, so an English device also takes the fallback
        // branch, which sets English again. Example: "sv" is not listed, so the default becomes
        // English; "de" is listed, so nothing changes.
        val deviceLan = Locale.getDefault().language
        supportedLanguages.contains(deviceLan).let {
            when (it.not()) {
                true -> {
                    val newLocale = Locale.ENGLISH
                    Locale.setDefault(newLocale)
                    val config = android.content.res.Configuration(Resources.getSystem().configuration)
                    config.setLocale(newLocale)
                    Resources.getSystem().updateConfiguration(config, null)
                }
                false -> {}
            }
        }
    }

    open fun isSkipInit(): Boolean = skipInit

    companion object {
        lateinit var instance: PManagerApplication
            private set
        /**
         * One credentials object for the whole process, created when the class loads; it is passed
         * to VaultManager and returned by getVault.
         */
        private val vault = VaultNaCredentials()
        val tag: String = PManagerApplication::class.java.simpleName
        /**
         * Language codes are compared against Locale.getDefault().language. Java reports
         * Indonesian as the legacy "in", which is why "in" appears here.
         */
        val supportedLanguages = arrayOf("de", "es", "fr", "in", "it", "ja", "nl", "pl", "pt", "ru", "tr", "zh")

        /**
         * Plain static fields with no synchronization. They start as 0 and false until callers set
         * them.
         */
        private var lastActiveTime: Long = 0L
        private var inBackground: Boolean = false

        fun getVault(): VaultNaCredentials {
            return vault
        }

        fun isInBackground(): Boolean {
            return inBackground
        }

        fun setLastActiveTime(time: Long) {
            lastActiveTime = time
        }

        fun setInBackground(inBackgr: Boolean) {
            inBackground = inBackgr
        }


    }
}
