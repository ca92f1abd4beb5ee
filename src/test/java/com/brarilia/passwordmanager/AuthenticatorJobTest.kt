/*
 * Runs the authenticator features end to end under Robolectric. One test adds an authenticator
 * from a scanned otpauth URI and one from a typed key, checks the listed codes against
 * TotpGenerator, links, edits and deletes them, then reads the result back from the decrypted
 * vault. Other tests check that the scanner refuses malformed URIs, that an approval push shows a
 * notification whose approve action answers the server, that TotpGenerator meets known vectors,
 * and that relinking moves an authenticator between logins.
 */
package com.brarilia.passwordmanager

import android.app.Activity
import com.brarilia.common.backend.BackendEnvironment
import com.brarilia.passwordmanager.backend.AuthCallback
import com.brarilia.passwordmanager.backend.PMRequestHandler
import com.brarilia.passwordmanager.backend.models.PMAuthResponse
import com.brarilia.passwordmanager.services.PMFirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import org.robolectric.RuntimeEnvironment
import stubs.server.HostTunnel
import java.net.URI
import android.content.Intent
import android.os.Looper
import android.util.SparseArray
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import app.account.VaultAccount
import app.authenticator.model.Authenticator2
import app.di.AppComponentHolder
import auth.otp.TotpGenerator
import com.brarilia.passwordmanager.authenticator.activities.EditAuthenticatorActivity
import com.brarilia.passwordmanager.authenticator.activities.NewAuthenticatorActivity
import com.brarilia.passwordmanager.authenticator.fragments.LinkAccountFragment
import com.brarilia.passwordmanager.authenticator.fragments.NewAuthenticatorScanQrFragment
import com.brarilia.passwordmanager.data.vault.VaultHelper
import com.brarilia.passwordmanager.main.MainActivity
import com.brarilia.passwordmanager.ui.textView.TitledEditText
import com.google.android.gms.vision.Detector
import com.google.android.gms.vision.Frame
import com.google.android.gms.vision.barcode.Barcode
import com.lanretro.vault.VaultManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import ui.authenticator.AccountsToAuthFragment

/** Authenticators (TOTP) and OTP approval by push. */
@RunWith(StartMain.Runner::class)
class AuthenticatorJobTest {

    /**
     * A getter, so each use reads the session component afresh and sees the session that unlocking
     * set up, not one captured earlier.
     */
    private val session get() = AppComponentHolder.getSessionComponent()
    /**
     * A null LiveData value becomes an empty map, so size checks read zero instead of failing
     * before the repository has loaded.
     */
    private fun authenticators() = session.authenticatorsDataRepo.recordsLiveData.value.orEmpty()

    private fun until(what: String, cond: () -> Boolean) {
        // Polls cond until it is true. Each round advances the paused main looper by 100 ms of its
        // own clock, running the tasks due by then, and sleeps 20 ms of real time so background
        // threads can post results. After 30 s of real time it throws an AssertionError naming
        // what.
        val end = System.currentTimeMillis() + 30_000
        while (!cond()) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    /** The camera stand-in: hands the fragment's detector one QR code carrying [text]. */
    @Suppress("UNCHECKED_CAST")
    private fun scan(activity: NewAuthenticatorActivity, text: String) {
        val fragment = activity.supportFragmentManager.findFragmentByTag(NewAuthenticatorScanQrFragment.tag)!!
        // Reflection reaches the fragment's private barcodeProcessor field; if that field is
        // renamed, getDeclaredField throws NoSuchFieldException and every scan here fails.
        val field = NewAuthenticatorScanQrFragment::class.java.getDeclaredField("barcodeProcessor").apply { isAccessible = true }
        val processor = field.get(fragment) as Detector.Processor<Barcode>
        // One barcode at key 0 with rawValue and displayValue both set to text, so the processor
        // gets the same string whichever it reads.
        val codes = SparseArray<Barcode>().apply { put(0, Barcode().apply { rawValue = text; displayValue = text }) }
        processor.receiveDetections(Detector.Detections(codes, Frame.Metadata(), true))
        // The processor runs on the test thread; idle then runs whatever it posted to the main
        // thread.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun newAuthenticatorScreen() =
        Robolectric.buildActivity(NewAuthenticatorActivity::class.java).setup().get()

    @Test
    fun addByUriAndByKeyCodesFollowTheClockLinkEditDelete() {
        unlockedWithFileKey()
        val login = VaultAccount(domain = "example.org", label = "Example", username = "alice@example.org", password = "Gl4ss-Harbor-93")
        session.accountsDataRepo.save(login)
        // Waits until the authenticators LiveData has a value and the single login is stored, so
        // later lookups see loaded data.
        until("repos loaded") { session.authenticatorsDataRepo.recordsLiveData.value != null && session.accountsDataRepo.getAllData()?.size == 1 }

        // the authenticator list (home screen, authenticator tab)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().visible().get()
        // Opens the authenticator tab so its RecyclerView exists for the code checks further down.
        main.findViewById<android.view.View>(R.id.navigation_authenticator).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        // add from an otpauth:// URI (scanned)
        val scanScreen = newAuthenticatorScreen()
        scan(scanScreen, "otpauth://totp/Example:alice@example.org?secret=GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ&issuer=Example")
        // A finishing screen means the scan was accepted; the malformed-URI test asserts the
        // opposite for each bad URI.
        assertTrue(scanScreen.isFinishing)
        until("scanned authenticator saved") { authenticators().values.any { it.service == "Example" } }
        val scanned = authenticators().values.single { it.service == "Example" }
        // The issuer Example becomes the service, and the label text after the colon becomes the
        // user name.
        assertEquals("alice@example.org", scanned.username)

        // add by a manual key
        val manualScreen = newAuthenticatorScreen()
        manualScreen.findViewById<android.view.View>(R.id.btnRetryScan).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val form = manualScreen.supportFragmentManager.findFragmentByTag(LinkAccountFragment.tag)!!.requireView()
        form.findViewById<TitledEditText>(R.id.tetService).text = "Forum"
        form.findViewById<TitledEditText>(R.id.tetUsername).text = "bob"
        form.findViewById<TitledEditText>(R.id.tetKey).text = "JBFHX9CSUMMI2IFV"
        shadowOf(manualScreen).clickMenuItem(R.id.action_add_account)
        assertTrue(manualScreen.isFinishing)
        until("manual authenticator saved") { authenticators().size == 2 }
        val manual = authenticators().values.single { it.service == "Forum" }

        // the list shows each code, RFC 6238 (HMAC-SHA1, 30 s steps, 6 digits) for the clock
        until("codes listed") { main.findViewById<RecyclerView?>(R.id.authRecyclerView)?.childCount == 2 }
        val list = main.findViewById<RecyclerView>(R.id.authRecyclerView)
        val shown = (0 until list.childCount).associate { i ->
            val row = list.getChildAt(i)
            // Spaces are removed, so a code shown as "287 082" compares equal to the generator's
            // "287082".
            row.findViewById<TextView>(R.id.tvService).text.toString() to row.findViewById<TextView>(R.id.tvOtpCode).text.toString().replace(" ", "")
        }
        for (auth in listOf(scanned, manual)) {
            val gen = TotpGenerator(auth.key)
            // The step number comes from the wall clock: for example, 95,000 ms gives 95 s, and 95
            // / 30 gives step 3.
            val step = System.currentTimeMillis() / 1000 / 30
            // The previous step is accepted too, because the rows may have been drawn just before
            // the clock crossed a 30-second boundary.
            val expected = setOf(gen.padCode(gen.computeHotp(auth.key, step)), gen.padCode(gen.computeHotp(auth.key, step - 1)))
            assertTrue("${auth.service}: ${shown[auth.service]} not in $expected", shown[auth.service] in expected)
        }

        // link the scanned one to the login, and edit its user name
        val edit = Robolectric.buildActivity(EditAuthenticatorActivity::class.java,
            Intent().putExtra("extra_authenticator_id", scanned.id)).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        // Opens the account picker; onAccountSelected is then called on the fragment directly
        // instead of clicking one of its rows.
        edit.findViewById<android.view.View>(R.id.ivLinkAccount).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        (edit.supportFragmentManager.findFragmentByTag(AccountsToAuthFragment.TAG) as AccountsToAuthFragment)
            .onAccountSelected(login.accountId)
        shadowOf(Looper.getMainLooper()).idle()
        edit.findViewById<TitledEditText>(R.id.tetUsername).text = "alice"
        // The menu item with id duplicate commits the edit here: RESULT_OK follows, and the vault
        // check below finds the new user name.
        shadowOf(edit).clickMenuItem(R.id.duplicate)
        assertEquals(Activity.RESULT_OK, shadowOf(edit).resultCode)

        // delete the other
        val delete = Robolectric.buildActivity(EditAuthenticatorActivity::class.java,
            Intent().putExtra("extra_authenticator_id", manual.id)).setup().get()
        shadowOf(delete).clickMenuItem(R.id.delete)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        until("manual authenticator deleted") { authenticators().size == 1 }

        // what the vault now holds
        until("saved to the vault") {
            // The vault is decrypted again on every poll because saves reach it later. The check
            // wants exactly one authenticator, the edited user name, and the one login linked to
            // the scanned id.
            val vault = VaultManager.getInstance().decryptVaultData()
            vault.authenticators.size == 1 && vault.authenticators[0].userName == "alice" &&
                vault.logins.single().authenticatorId == scanned.id
        }
        assertEquals(scanned.id, VaultManager.getInstance().decryptVaultData().authenticators[0].guid)
    }

    @Test
    fun malformedUrisAreRefusedByTheScanner() {
        TestVault.signedInUser()
        val screen = newAuthenticatorScreen()
        for (uri in listOf(
            "otpauth://totp/?secret=JBFHX9CSUMMI2IFV",              // no label
            "otpauth://totp/Example:?secret=JBFHX9CSUMMI2IFV",      // empty user name after the colon
            "otpauth://totp/Example:alice?issuer=Example",          // no secret
            "otpauth://totp/Example:alice?secret=not-base32!",      // a secret that is not Base32
            "https://example.com"                                   // a plain web address
        )) {
            scan(screen, uri)
            // The same screen takes all five URIs in turn, so one wrongly accepted URI would
            // finish it and fail the remaining checks too.
            assertTrue(uri, !screen.isFinishing)
        }
    }

    /** A push carrying an approval request shows the notification; approving answers the app's server. */
    @Test
    fun approvalRequestByPushShowsNotificationAndApprovingAnswersTheServer() {
        val user = TestVault.signedInUser()
        val application = RuntimeEnvironment.getApplication() as PManagerApplication
        validatedNetwork() // as a device's network (Robolectric's default network is not validated): the approval work needs it
        // PMRequestHandler names a fixed host: the host tunnel carries it to the stand-in.
        HostTunnel.install(user.server.port(), URI(BackendEnvironment.webUrl).port).use {
            // set up as the lock screen does: registered with the app's server, vault created, keys kept
            var registered: Boolean? = null
            TestVault.await {
                // registered stays null until a callback answers: true on success, false on error.
                // The wait below ends on either, and the assert then demands success.
                PMRequestHandler.register(application, user.email, user.masterPassword, "key", "verify-key", "distinct-id", "file-key", object : AuthCallback {
                    override fun onSuccess(response: PMAuthResponse, isLogin: Boolean) { registered = true }
                    override fun onError(code: Int, message: String) { registered = false }
                })
            }
            until("registered") { registered != null }
            assertEquals(true, registered)
            profile.LocalUserProfile().apply { email = user.email; firstName = "Test"; lastName = "User" }.save()
            com.brarilia.passwordmanager.utils.LockUtils.storeKeys(application, user.masterPassword, app.crypto.keystore.CryptoHelper.fileKeyAlias())
            AppPreferences.markSetupComplete(application)
            VaultHelper.updateRepositories()

            val login = linkedLogin()

            // The request id req-1 must come back as callbackId in the answer, and the payload's
            // accountId names the linked login.
            val request = """{"id":"req-1","event":{"name":"otpRequest","payload":{"accountId":"${login.accountId}","domain":"example.org","device":"Laptop","requestApproval":true}}}"""
            // The request JSON travels under the requestApproval data key, with source pwm.
            val push = RemoteMessage.Builder("app@fcm").setData(mapOf("source" to "pwm", "requestApproval" to request)).build()
            Robolectric.setupService(PMFirebaseMessagingService::class.java).onMessageReceived(push)

            val notifications = shadowOf(application.getSystemService(android.app.NotificationManager::class.java))
            until("notification shown") { notifications.getNotification(84022) != null }
            val shown = notifications.getNotification(84022)
            assertEquals("pwm_otp_notification", shown.channelId)
            assertEquals(2, shown.actions.size) // approve, deny

            // Action 0 is approve, per the count checked above; send fires its PendingIntent as a
            // tap would.
            shown.actions[0].actionIntent.send()
            try {
                until("answer sent") { user.server.appApi.otpResponses.isNotEmpty() }
            } catch (e: AssertionError) {
                // On timeout, the unique work's info is attached to the error, showing what state
                // the approval job reached.
                throw AssertionError("approval work: " + androidx.work.WorkManager.getInstance(application)
                    .getWorkInfosForUniqueWork("OtpApproveNotificationWorker:WORKER_TAG").get(), e)
            }
            val answer = user.server.appApi.otpResponses.single().getAsJsonObject("otp_body").getAsJsonObject("event")
            assertEquals("req-1", answer.get("callbackId").asString)
            // The payload must carry an ENC_ marker; only its presence in the JSON text is
            // checked.
            assertTrue(answer.getAsJsonObject("payload").toString().contains("ENC_"))
            assertEquals(user.email, user.server.appApi.otpResponses.single().get("stub_user_email").asString)
            assertNull(notifications.getNotification(84022))
        }
    }

    /** RFC 6238 appendix B (SHA-1), cut to six digits: leading zeros kept. */
    @Test
    fun totpCodesMatchRfc6238Vectors() {
        val secret = "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ" // "12345678901234567890"
        val gen = TotpGenerator(secret)
        // Each time becomes a step by dividing by 30, as 59 / 30 = 1 and 1111111109 / 30 =
        // 37037036. padCode keeps leading zeros, so "081804" and "005924" stay six characters.
        val vectors = mapOf(59L to "287082", 1111111109L to "081804", 1234567890L to "005924", 2000000000L to "279037")
        for ((time, code) in vectors) assertEquals("T=$time", code, gen.padCode(gen.computeHotp(secret, time / 30)))
    }

    /** Linking an authenticator to another login takes the link from the first one. */
    @Test
    fun relinkingMovesTheAuthenticatorToTheOtherLogin() {
        unlockedWithFileKey()
        val authenticator = Authenticator2("Example", "alice", "JBFHX9CSUMMI2IFV")
        val first = VaultAccount(domain = "a.example", label = "A", username = "alice", password = "Gl4ss-Harbor-93")
        val second = VaultAccount(domain = "b.example", label = "B", username = "alice", password = "Gl4ss-Harbor-94")
        session.authenticatorsDataRepo.save(authenticator)
        session.accountsDataRepo.save(first)
        session.accountsDataRepo.save(second)
        until("repos loaded") { authenticators().size == 1 && session.accountsDataRepo.getAllData()?.size == 2 }
        // The view model is driven directly: displayAccountsList first, then selectAssignee for
        // each login.
        val model = com.brarilia.passwordmanager.authenticator.accToAuth.viewModels.AccountsToAuthViewModel()
        model.displayAccountsList(authenticator.id, "alice", "Example", null)
        model.selectAssignee(first.accountId)
        assertEquals(authenticator.id, session.accountsDataRepo.getAccountById(first.accountId)!!.authenticatorId)
        model.selectAssignee(second.accountId)
        assertEquals(authenticator.id, session.accountsDataRepo.getAccountById(second.accountId)!!.authenticatorId)
        // Relinking leaves the first login's authenticatorId as an empty string, not null.
        assertEquals("", session.accountsDataRepo.getAccountById(first.accountId)!!.authenticatorId)
    }
}
