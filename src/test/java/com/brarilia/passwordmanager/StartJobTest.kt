package com.brarilia.passwordmanager

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.work.WorkManager
import app.security2.EncryptionProvider
import app.security2.LegacySecureDatabase
import app.security2.SecureDatabase
import app.security2.SettingsStore
import com.brarilia.common.id.DeviceIdHelper
import com.brarilia.passwordmanager.SignInJobTest.Companion.started
import com.brarilia.passwordmanager.activities.SplashActivity
import com.brarilia.passwordmanager.authentication.activities.AuthActivity
import com.brarilia.passwordmanager.authentication.activities.LockScreenActivity
import com.brarilia.passwordmanager.authentication.activities.VerifyAccountActivity
import com.brarilia.passwordmanager.services.CheckUpdatesWorker
import com.brarilia.passwordmanager.services.HeartbeatWorker
import com.brarilia.passwordmanager.services.InitAppWorker
import com.brarilia.passwordmanager.services.TradeComplianceValidationWorker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import settings.SettingsDbCallback

/** The start (PManagerApplication + the launcher) and its routing. */
@RunWith(StartMain.Runner::class)
class StartJobTest {

    /**
     * The Application's onCreate enqueues its workers with WorkManager (set up through the app's
     * own Configuration.Provider); a first start routes to the sign-in screen; once a user is
     * signed in and has a vault, a start routes to the lock screen.
     */
    @Test
    fun bootEnqueuesWorkersFirstStartSignsInVaultUserGetsLockScreen() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is PManagerApplication)
        val workManager = WorkManager.getInstance(app)
        for (worker in listOf("com.brarilia.common.backend.LivePingWorker", HeartbeatWorker::class.java.name,
                CheckUpdatesWorker::class.java.name, InitAppWorker::class.java.name, TradeComplianceValidationWorker::class.java.name)) {
            assertFalse(worker, workManager.getWorkInfosByTag(worker).get().isEmpty())
        }

        TestVault.server()
        ShadowChoreographer.setPaused(true)
        started(Robolectric.buildActivity(SplashActivity::class.java).setup().get(), AuthActivity::class.java)

        TestVault.unlockedVault()
        // what the lock screen does once the vault is created (LockScreenActivity)
        PManagerApplication.instance.initializeWorkers()
        started(Robolectric.buildActivity(SplashActivity::class.java).setup().get(), LockScreenActivity::class.java)
    }

    /**
     * Routing before set-up: an account signed up but not yet confirmed starts on the e-mail
     * confirmation screen; an install that came with a referrer starts on the sign-in screen.
     */
    @Test
    fun unconfirmedAccountStartsOnVerifyScreenReferredInstallOnSignIn() {
        TestVault.signedInUser()
        ShadowChoreographer.setPaused(true)
        started(Robolectric.buildActivity(SplashActivity::class.java).setup().get(), VerifyAccountActivity::class.java)

        AppPreferences.setInstallReferrer(RuntimeEnvironment.getApplication(), "utm_source=partner")
        started(Robolectric.buildActivity(SplashActivity::class.java).setup().get(), AuthActivity::class.java)
    }

    /**
     * The install referrer broadcast (to the receivers of the app's manifest): a utm_content that
     * is no valid percent encoding is kept as given, with the referrer's other parameters.
     */
    @Test
    fun referrerWithAStrayPercentKeepsItsParameters() {
        val app = RuntimeEnvironment.getApplication()
        app.sendBroadcast(Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=partner&utm_content=50%off"))
        shadowOf(Looper.getMainLooper()).idle()
        val params = app.getSharedPreferences("ReferralParams.prefs", 0)
        assertEquals("partner", params.getString("utm_source", null))
        assertEquals("50%off", params.getString("utm_content", null))
    }

    /**
     * An update from the older settings file: when the app opens its settings, the old ones move
     * over, the seed (kept there in plain text) among them, with no reset.
     */
    @Test
    fun anUpdateMovesTheOlderSettingsOver() {
        val app = RuntimeEnvironment.getApplication()
        val password = DeviceIdHelper.getSalt(app)
        LegacySecureDatabase.initialize(app, password, SettingsDbCallback())
        val seed = EncryptionProvider.getSecureRandomSeed()
        LegacySecureDatabase.getInstance().putSetting("settingSample", "kept", SettingsStore.SETTINGS_TABLE)
        LegacySecureDatabase.getInstance().getDatabase().close()
        var resets = 0
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { resets++ }
        }, IntentFilter("com.brarilia.common.RESET_APP"))

        SecureDatabase.initialize(app, password, SettingsDbCallback())   // as PManagerApplication.onCreate
        assertEquals("kept", SettingsStore.getSetting("settingSample", ""))
        assertEquals(seed, SettingsStore.getSetting(SettingsStore.SETTINGS_REGISTERED_PATH, ""))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, resets)
    }
}
