package com.brarilia.passwordmanager

import android.os.Looper
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.work.impl.constraints.trackers.Trackers
import org.robolectric.shadows.ShadowNetworkCapabilities
import android.app.Notification
import android.app.NotificationManager
import app.crypto.keystore.KeyStoreManager
import com.brarilia.common.id.HardwareIdentifiers
import com.brarilia.passwordmanager.services.InitAppWorker
import com.brarilia.passwordmanager.services.TapjackHelperWorker
import com.brarilia.passwordmanager.services.UserStatsWorker
import com.brarilia.passwordmanager.data.vault.VaultHelper
import app.account.VaultAccount
import analytics.AnalyticsTracker
import org.json.JSONObject
import com.brarilia.passwordmanager.services.migration.StatusMigrationWorker
import com.brarilia.passwordmanager.utils.migration.MigrationStatus
import prefs.PrefsUtils
import app.crypto.keystore.PidCrypt
import com.amazonaws.regions.RegionUtils
import com.brarilia.passwordmanager.services.migration.DataMigrationWorker
import com.google.gson.JsonObject
import com.lanretro.vault.VaultManager
import app.security2.SettingsStore as DeviceSettings
import profile.LocalUserProfile
import android.provider.Settings
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.os.Messenger
import android.util.Base64
import com.google.gson.JsonParser
import com.lanretro.crossappsso.AccountApiService
import com.lanretro.crossappsso.SsoFactory
import org.junit.Assert.assertNull
import org.robolectric.shadows.ShadowBinder
import stubs.server.StubServer
import java.io.File
import java.security.KeyStore
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkRequest
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.brarilia.passwordmanager.activities.AppDisabledActivity
import app.di.AppComponentHolder
import com.brarilia.common.backend.BackendEnvironment
import com.brarilia.passwordmanager.backend.AuthCallback
import com.brarilia.passwordmanager.backend.PMRequestHandler
import com.brarilia.passwordmanager.backend.models.PMAuthResponse
import com.brarilia.passwordmanager.services.PMFirebaseMessagingService
import com.brarilia.passwordmanager.services.SendFcmIdWorker
import stubs.server.HostTunnel
import java.net.URI
import app.di.DaggerAppComponent
import com.brarilia.passwordmanager.data.dataRepos.DomainMappingRepo
import javax.inject.Provider
import com.brarilia.common.backend.LivePingWorker
import com.brarilia.passwordmanager.backend.retrofit.DomainMappingApiService
import com.brarilia.passwordmanager.backend.retrofit.DomainMappingClient
import com.brarilia.passwordmanager.services.HeartbeatWorker
import com.brarilia.passwordmanager.services.mapping.DomainMappingsWorker
import com.brarilia.passwordmanager.services.TradeComplianceValidationWorker
import com.brarilia.passwordmanager.settings.SettingsActivity
import com.brarilia.passwordmanager.userAccount.user.EmbargoStatus
import com.brarilia.passwordmanager.userAccount.user.UserDataManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.UUID
import android.view.View
import android.widget.Button
import android.widget.RatingBar
import app.dialog.RateMeDialogFragment
import app.rateme.RateMeManager
import com.brarilia.passwordmanager.authenticator.activities.OtpRequestActivity
import com.brarilia.passwordmanager.main.MainActivity
import com.google.firebase.messaging.RemoteMessage
import org.robolectric.util.ReflectionHelpers

/**
 * A WorkManager of this test's Application (the sandbox keeps WorkManager's singleton across tests),
 * configured as PManagerApplication configures it.
 */
internal fun freshWorkManager() {
    val app = RuntimeEnvironment.getApplication() as PManagerApplication
    val config = app.workManagerConfiguration
    WorkManagerImpl.setDelegate(WorkManagerImpl(app, config, WorkManagerTaskExecutor(config.taskExecutor)))
}

/**
 * A validated network, seen by the constraint trackers and a WorkManager of this test's Application
 * (the sandbox keeps both singletons of an earlier test, whose network tracking Robolectric reset).
 */
internal fun validatedNetwork() {
    val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
    val caps = ShadowNetworkCapabilities.newInstance()
    shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    Trackers::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
    freshWorkManager()
}

/** Idles the main looper, moving its clock on, until [done] holds (at most about 60 s). */
internal fun idleUntil(done: () -> Boolean) {
    val main = shadowOf(Looper.getMainLooper())
    for (i in 0 until 3000) {
        if (done()) return
        main.idleFor(Duration.ofMillis(500))
        Thread.sleep(20)
    }
    throw AssertionError("timed out")
}

/** The first work of [infos] (not in [skip]) that has run: finished, or queued again for a retry. */
internal fun awaitWork(skip: Set<UUID> = emptySet(), infos: () -> List<WorkInfo>): WorkInfo {
    var ran: WorkInfo? = null
    idleUntil {
        ran = infos().firstOrNull {
            it.id !in skip && (it.state.isFinished || it.state == WorkInfo.State.ENQUEUED && it.runAttemptCount > 0)
        }
        ran != null
    }
    return ran!!
}

/** Runs a request through the app's WorkManager and returns how it ended. */
internal fun runWork(request: WorkRequest): WorkInfo {
    val work = WorkManager.getInstance(RuntimeEnvironment.getApplication())
    work.enqueue(request)
    return awaitWork { listOfNotNull(work.getWorkInfoById(request.id).get()) }
}

/** Background workers against the stand-in servers, trade compliance, cross-app sign-in, migration. */
@RunWith(StartMain.Runner::class)
class BackgroundJobTest {

    @Before
    fun setUp() = freshWorkManager()

    /** The IP check answers "restricted country": the next screen routes to AppDisabledActivity. */
    @Test
    fun embargoedAnswerRoutesToAppDisabledActivity() {
        val server = TestVault.server()
        server.connect.restrictedCountry = true
        AppPreferences.setTradeComplianceWorker(RuntimeEnvironment.getApplication(), 0L) // never checked yet
        try {
            val info = runWork(OneTimeWorkRequest.from(TradeComplianceValidationWorker::class.java))
            assertEquals(WorkInfo.State.SUCCEEDED, info.state)
        } finally {
            server.connect.restrictedCountry = false
        }
        assertEquals(EmbargoStatus.RESTRICTED_COUNTRY, UserDataManager.getEmbargoStatus())

        val screen = Robolectric.buildActivity(SettingsActivity::class.java).create().get()
        assertEquals(AppDisabledActivity::class.java.name, shadowOf(screen).nextStartedActivity?.component?.className)
        assertTrue(screen.isFinishing)
    }

    /** The heartbeat is sent as an app event; the live ping marks this app instance active. */
    @Test
    fun telemetryWorkersReportToConnect() {
        val connect = TestVault.signedInUser().server.connect
        connect.appInstances.values.forEach { it.getAsJsonObject("attributes")?.addProperty("state", "inactive") }

        assertEquals(WorkInfo.State.SUCCEEDED, runWork(OneTimeWorkRequest.from(HeartbeatWorker::class.java)).state)
        assertEquals(WorkInfo.State.SUCCEEDED, runWork(OneTimeWorkRequest.from(LivePingWorker::class.java)).state)

        idleUntil { connect.appEvents.any { it.toString().contains("Heartbeat") } }
        assertTrue(connect.appInstances.values.any { it.getAsJsonObject("attributes")?.get("state")?.asString == "active" })
    }

    /** The domain-mapping worker fetches the mappings and keeps them for autofill lookups. */
    @Test
    fun domainMappingWorkerKeepsTheServersMappings() {
        val server = TestVault.server()
        // DomainMappingClient names a fixed host: its service is pointed at the stand-in here, and
        // the app's mapping repository (made at start with the fixed host) is made again.
        DomainMappingClient::class.java.getDeclaredField("client").apply { isAccessible = true }
            .set(null, DomainMappingClient.getRetrofitClient(server.baseUrl() + "domain-mappings/").create(DomainMappingApiService::class.java))
        val component = AppComponentHolder.getAppComponent() as DaggerAppComponent
        val repo = DomainMappingRepo(component.domainMappingDaoProvider.get())
        component.domainMappingRepoProvider = Provider { repo }

        assertEquals(WorkInfo.State.SUCCEEDED, runWork(OneTimeWorkRequest.from(DomainMappingsWorker::class.java)).state)

        var domains: List<String>? = null
        repo.findDomainMappingsInLocalDb("com.example.mail", "stub-signature-example-mail") { domains = it }
        idleUntil { domains != null }
        assertTrue(domains!!.contains("mail.example.com"))
    }

    /** A new push token is sent by SendFcmIdWorker to v4/push/register for the signed-in user. */
    @Test
    fun pushTokenIsRegisteredWithTheAppServer() {
        val user = TestVault.signedInUser()
        val app = RuntimeEnvironment.getApplication()
        hostTunnel(user).use {
            registerWithAppServer(user)

            Robolectric.buildService(PMFirebaseMessagingService::class.java).get().onNewToken("fcm-token-1")
            assertEquals(WorkInfo.State.SUCCEEDED, runWork(OneTimeWorkRequest.from(SendFcmIdWorker::class.java)).state)
        }
        assertTrue(user.server.appApi.pushRegistrations.any { it.toString().contains("fcm-token-1") })
        assertTrue(AppPreferences.isGcmRegistered(app))
    }

    /**
     * An app bound to AccountApiService is answered with the signed-in account when its
     * signing key is trusted; another
     * app, even naming the trusted package in its request, is refused (-6).
     */
    @Test
    fun boundAppIsAnsweredOnlyWhenTrusted() {
        val user = TestVault.unlockedVault()
        val app = RuntimeEnvironment.getApplication()
        val cert = KeyStore.getInstance("PKCS12").run {
            File("stubs/data", StubServer.KEYSTORE).inputStream().use { load(it, StubServer.KEYSTORE_PASSWORD) }
            getCertificate(aliases().nextElement())
        }
        SsoFactory.getInstance().getPreferences(app).edit()
            .putStringSet("TrustedKeys", setOf(Base64.encodeToString(cert.publicKey.encoded, Base64.NO_WRAP))).commit()
        fun install(name: String, uid: Int, signature: Signature?) {
            shadowOf(app.packageManager).installPackage(PackageInfo().apply {
                packageName = name
                applicationInfo = ApplicationInfo().also { it.packageName = name; it.uid = uid }
                signatures = signature?.let { arrayOf(it) }
            })
            shadowOf(app.packageManager).setPackagesForUid(uid, name)
        }
        install("com.example.trusted", 20001, Signature(cert.encoded))
        install("com.example.other", 20002, null)
        val service = Messenger(Robolectric.buildService(AccountApiService::class.java).create().get().onBind(Intent()))

        fun call(uid: Int): Bundle {
            var reply: Bundle? = null
            val request = Message.obtain(null, 1).apply {
                data = Bundle().apply { putString("api", "getSSOAccount"); putString("args", "[]"); putString("package", "com.example.trusted") }
                replyTo = Messenger(Handler(Looper.getMainLooper()) { reply = Bundle(it.data); true })
            }
            ShadowBinder.setCallingUid(uid)
            try { service.send(request) } finally { ShadowBinder.reset() }
            idleUntil { reply != null }
            return reply!!
        }

        val other = call(20002)
        assertEquals(-6, other.getInt("status"))
        assertNull(other.getString("payload"))
        val trusted = call(20001)
        assertEquals(0, trusted.getInt("status"))
        val account = JsonParser.parseString(trusted.getString("payload")).asJsonObject.getAsJsonObject("account")
        assertEquals(user.email, account?.get("username")?.asString)
    }

    /** PMRequestHandler names a fixed host: it is carried to the stand-in by the host tunnel. */
    private fun hostTunnel(user: TestVault.User): HostTunnel {
        val app = RuntimeEnvironment.getApplication()
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "5f3c2a1b9d8e7f60") // a device has one
        return HostTunnel.install(user.server.port(), URI(BackendEnvironment.webUrl).port)
    }

    /** The signed-in user sets up the app account and vault (PMRequestHandler.register). */
    private fun registerWithAppServer(user: TestVault.User) {
        var registered: Boolean? = null
        TestVault.await {
            PMRequestHandler.register(RuntimeEnvironment.getApplication(), user.email, user.masterPassword, "key", "verify-key", "distinct-id", "file-key", object : AuthCallback {
                override fun onSuccess(response: PMAuthResponse, isLogin: Boolean) { registered = true }
                override fun onError(code: Int, message: String) { registered = false }
            })
        }
        idleUntil { registered != null }
        assertEquals(true, registered)
    }

    /**
     * A user of the old cloud (Cognito Sync, records encrypted under the user's key) is
     * asked by StatusMigrationWorker to enter the master password; DataMigrationWorker then brings
     * the records into the vault and reports each step (PUT v5/migration_status) up to all migrated.
     * The AWS SDK reaches the stand-in: Cognito Sync through its regions file (setting
     * RegionUtils.fileOverride), STS (a fixed host) through the host tunnel.
     */
    @Test
    fun legacyCloudUsersRecordsArriveInTheVault() {
        val user = TestVault.signedInUser()
        val app = RuntimeEnvironment.getApplication()
        val key = "legacy-key-0123456789"
        fun enc(value: String) = Base64.encodeToString(PidCrypt.encryptWithMasterPassword(value.toByteArray(), key, null), Base64.NO_WRAP)
        user.server.cognito.addUser(user.email).datasets["BlurData"] = mapOf("Account:3f2b8c1e-5a6d-4e7f-9a0b-1c2d3e4f5a6b" to JsonObject().apply {
            addProperty("id", "3f2b8c1e-5a6d-4e7f-9a0b-1c2d3e4f5a6b")
            addProperty("domain", enc("old.example.com"))
            addProperty("label", enc("Old Cloud Mail"))
            addProperty("username", enc("legacy-ann"))
            addProperty("email", enc("ann@old.example.com"))
            addProperty("password", enc("Legacy-Pass-1"))
        }.toString())
        val regions = File.createTempFile("regions", ".xml").apply { deleteOnExit() }
        val https = "127.0.0.1:" + URI(BackendEnvironment.webUrl).port
        regions.writeText("<XmlFile><Regions><Region><Name>us-east-1</Name><Domain>amazonaws.com</Domain>" +
            listOf("cognito-sync", "cognito-identity").joinToString("") {
                "<Endpoint><ServiceName>$it</ServiceName><Http>false</Http><Https>true</Https><Hostname>$https</Hostname></Endpoint>"
            } + "</Region></Regions></XmlFile>")
        val record = hostTunnel(user).use {
            registerWithAppServer(user) // the app account and the vault, as a first start sets them up
            val record = user.server.appApi.user(user.email)!!
            record.remove("migration_status") // nothing of the old cloud migrated yet
            LocalUserProfile().apply { email = user.email; firstName = "Test"; lastName = "User" }.save()
            assertEquals(WorkInfo.State.SUCCEEDED, runWork(OneTimeWorkRequest.from(StatusMigrationWorker::class.java)).state)
            val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
            assertEquals(app.getString(R.string.enter_mp_notification_title),
                notifications.getNotification(84023)?.extras?.getCharSequence(Notification.EXTRA_TITLE)?.toString())

            KeyStoreManager.updateKeys(key, "legacy-file-key") // as the master password entered gives them
            System.setProperty("com.amazonaws.regions.RegionUtils.fileOverride", regions.path)
            try {
                RegionUtils.init()
                assertEquals(WorkInfo.State.SUCCEEDED, runWork(OneTimeWorkRequest.from(DataMigrationWorker::class.java)).state)
            } finally {
                System.clearProperty("com.amazonaws.regions.RegionUtils.fileOverride")
                RegionUtils.init()
            }
            record
        }
        assertEquals(MigrationStatus.MIGRATION_COMPLETED.status, record.getAsJsonObject("migration_status")["status"].asString)
        assertEquals(MigrationStatus.MIGRATION_COMPLETED.status, AppPreferences.getDataMigrationStatus(app))
        val logins = VaultManager.getInstance().decryptVaultData().logins
        assertEquals(listOf("old.example.com" to "Legacy-Pass-1"), logins.filter { it.userName == "legacy-ann" }.map { it.domain to it.password })
    }

    /**
     * The small workers: a legacy device id is replaced at Connect (UpdateUIDWorker, PUT
     * v2/devices/{id}) and then dropped; the tapjacking check sees an overlay app on the list;
     * start-up records autofill as off; the user-stats worker keeps the most used username (offered
     * on a new login's form) and gives analytics the account totals.
     */
    @Test
    fun smallWorkersActOnWhatTheyFind() {
        val user = TestVault.unlockedVault()
        val app = RuntimeEnvironment.getApplication()
        val work = WorkManager.getInstance(app)
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "5f3c2a1b9d8e7f60")

        validatedNetwork() // the update waits for a network
        val deviceId = DeviceSettings.getRegisteredServerDeviceId()
        PrefsUtils.putString(app, "pref_hardware_id", "legacy-hardware-id")
        assertEquals("legacy-hardware-id", HardwareIdentifiers.getHardwareIdOfType(app, HardwareIdentifiers.ID_TYPE.BRARILIA))
        val newId = PrefsUtils.getString(app, "brariliaId", "")
        assertEquals(WorkInfo.State.SUCCEEDED, awaitWork { work.getWorkInfosForUniqueWork("update_uid_service_tag").get() }.state)
        assertEquals(newId, user.server.connect.devices[deviceId]!!.getAsJsonObject("attributes")["hardware_id"].asString)
        assertEquals(newId, HardwareIdentifiers.getHardwareIdOfType(app, HardwareIdentifiers.ID_TYPE.BRARILIA))

        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.urbandroid.lux"
            applicationInfo = ApplicationInfo().also { it.packageName = "com.urbandroid.lux" }
        })
        AppPreferences.setTapjackingPrevent(app, true)
        assertEquals(WorkInfo.State.SUCCEEDED, runWork(OneTimeWorkRequest.from(TapjackHelperWorker::class.java)).state)
        assertEquals(false, AppPreferences.isTapjackingPrevent(app))

        AppPreferences.setAutofillOn(app, true)
        assertEquals(WorkInfo.State.SUCCEEDED, runWork(OneTimeWorkRequest.from(InitAppWorker::class.java)).state)
        assertEquals(false, PrefsUtils.getBoolean(app, "is_autofill_on"))

        AppPreferences.markSetupComplete(app) // as the first start after sign-in marks it
        KeyStoreManager.updateKeys(user.masterPassword, null) // as the lock screen keeps it
        val repo = AppComponentHolder.getSessionComponent().accountsDataRepo
        fun vaultLogins() = VaultManager.getInstance().decryptVaultData().logins.size
        repo.save(VaultAccount(null, "alpha.example.com", "Alpha", "ann", "", "Pass-1"))
        idleUntil { vaultLogins() == 1 }
        repo.save(VaultAccount(null, "zeta.example.org", "Zeta", "zed", "ann", "Pass-2"))
        idleUntil { vaultLogins() == 2 }
        VaultHelper.updateRepositories()
        idleUntil { repo.getAllData().orEmpty().size == 2 }
        assertEquals(WorkInfo.State.SUCCEEDED, runWork(OneTimeWorkRequest.from(UserStatsWorker::class.java)).state)
        assertEquals("ann", UserStatsWorker.getMostUsedUsername(app))
        val totals = AnalyticsTracker::class.java.getDeclaredField("superProperties").apply { isAccessible = true }.get(AnalyticsTracker.instance) as JSONObject
        assertEquals(2, totals.getInt("totalAccounts"))
    }

    /**
     * What the user sees: the approval notification names the site and the device; tapped,
     * it opens OtpRequestActivity with labelled Approve and Deny; a code request's opens it with Close alone.
     */
    @Test
    fun otpRequestNamesTheSiteAndOffersItsChoice() {
        unlockedWithFileKey()
        val app = RuntimeEnvironment.getApplication()
        AppPreferences.markSetupComplete(app) // pushes are read once set up
        val login = linkedLogin()
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))

        fun push(approval: Boolean): Pair<Notification, OtpRequestActivity> {
            val request = """{"id":"req-$approval","event":{"name":"otpRequest","payload":{"accountId":"${login.accountId}","domain":"example.org","device":"Laptop","requestApproval":$approval}}}"""
            Robolectric.setupService(PMFirebaseMessagingService::class.java)
                .onMessageReceived(RemoteMessage.Builder("app@fcm").setData(mapOf("source" to "pwm", "requestApproval" to request)).build())
            until("notification shown") { notifications.getNotification(84022) != null }
            val shown = notifications.getNotification(84022)
            shown.contentIntent.send() // tapped: OTPNotificationReceiver opens the request screen
            idle()
            return shown to next(OtpRequestActivity::class.java).also { idle() }
        }
        /** The buttons shown, each with whether it reads a label. */
        fun OtpRequestActivity.choice() = listOf(R.id.btn_approve, R.id.btn_deny, R.id.btn_close)
            .map { findViewById<Button>(it) }.filter { it.isShown }.map { it.id to it.text.isNotBlank() }

        val (shown, approval) = push(true)
        assertTrue(shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString().contains("example.org"))
        assertTrue(shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("Laptop"))
        assertEquals(listOf(R.id.btn_approve to true, R.id.btn_deny to true), approval.choice())
        assertEquals(listOf(R.id.btn_close to true), push(false).second.choice())
    }

    /**
     * Rate the app: after ten saved passwords and a week of use MainActivity asks for a
     * rating; four stars and Submit keep it and open the app's web listing (no Play Store app here).
     */
    @Test
    fun ratingTheAppOpensItsWebListing() {
        unlocked()
        val app = RuntimeEnvironment.getApplication()
        // RateMeManager keeps the Application it first met: on a device the process's, here maybe an
        // earlier test's (the sandbox keeps statics); that one is given this test's context.
        ReflectionHelpers.setField(ReflectionHelpers.getStaticField<Any>(RateMeManager::class.java, "appContext"), "mBase", app.baseContext)
        RateMeManager.reset() // as a new install
        PrefsUtils.putLong(app, "rateme_time_of_first_run_ms", System.currentTimeMillis() - Duration.ofDays(8).toMillis()) // first start (SplashActivity) a week ago
        repeat(10) { RateMeManager.incrementDelightfulActions() } // as each saved password counts

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().visible().windowFocusChanged(true).get()
        fun dialog() = main.supportFragmentManager.findFragmentByTag("rateMe") as RateMeDialogFragment?
        until("rating asked") { dialog()?.view != null }
        val view = dialog()!!.requireView()
        view.findViewById<RatingBar>(R.id.scaleRatingBar).rating = 4f
        while (shadowOf(app).nextStartedActivity != null) Unit
        view.findViewById<View>(R.id.submitBtn).performClick()

        assertEquals(4, PrefsUtils.getInt(app, "rateme_last_rating", 0))
        val listing = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, listing?.action)
        assertEquals("https", listing.data!!.scheme)
        assertEquals(app.packageName, listing.data!!.getQueryParameter("id"))
    }
}
