/*
 * Drives the master password's life cycle through the real screens under Robolectric, against
 * TestVault's server: creating the vault on the lock screen's set-up mode, locking and unlocking,
 * changing the password, requesting an account reset, the auto-lock grace period and the
 * keystore's keys. The `start` helper builds any activity from an intent's component class.
 * `submit` types into `password_input`, presses continue and runs the main looper. Work that
 * finishes off the main thread is awaited with `waitUntil`, which keeps idling the looper between
 * checks. `lockApp` first empties the record of started activities, so the start it reads is the
 * lock screen.
 */
package com.brarilia.passwordmanager

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.brarilia.common.backend.BackendEnvironment
import com.brarilia.passwordmanager.authentication.activities.LockScreenActivity
import com.brarilia.passwordmanager.authentication.changePass.ChangeMPActivity
import com.brarilia.passwordmanager.data.vault.VaultHelper
import com.brarilia.passwordmanager.resetAccount.ResetAccountActivity
import com.brarilia.passwordmanager.utils.LockUtils
import com.brarilia.passwordmanager.settings.LockOptions
import app.crypto.keystore.KeyStoreManager
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import profile.LocalUserProfile
import stubs.server.HostTunnel
import java.net.URI

/** Create the vault under a master password, lock and unlock, change it, reset the account. */
@RunWith(StartMain.Runner::class)
class MasterPasswordJobTest {

    /**
     * A getter, so each use reads the application of the test now running rather than one captured
     * when the instance was built.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Runs before every test, but the tunnel is installed only on the first run, because `tunnel`
     * lives in the companion object and outlives each test instance.
     */
    @Before
    fun routeAppApi() {
        val server = TestVault.server()
        // The app's own API is reached under the host names its code gives (license.*.example).
        // One tunnel for the class: the app's Retrofit clients, kept in statics, hold the selector.
        if (tunnel == null) tunnel = HostTunnel.install(server.port(), URI(BackendEnvironment.apiV2Url).port)
        // A device has an ANDROID_ID (sent with every app API call); Robolectric starts without one.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "5e7c0a1d2b3f4e60")
    }

    /**
     * JUnit makes a new instance for each test, so state that must last across the class's tests
     * is kept here.
     */
    companion object {
        private var tunnel: HostTunnel? = null
    }

    /**
     * TestVault's signed-in user, with what the sign-in screen keeps once Connect answers
     * (SsoAuthViewModel.onUserAuthenticated): the signed-in flag and the user's profile.
     */
    private fun signedInUser(): TestVault.User = TestVault.signedInUser().also { user ->
        AppPreferences.setUserLoggedInAtOe(app, true)
        // The saved profile carries the same e-mail that the later vault calls and server checks
        // use.
        LocalUserProfile().apply { email = user.email; firstName = "Test"; lastName = "User" }.save()
    }

    @Test
    fun createVaultThenLockedAppUnlocksOnlyWithTheRightPassword() {
        val user = signedInUser()
        // The `setup_mp` extra opens the lock screen in set-up mode, where the first submission
        // chooses the password and the second confirms it.
        val setup: LockScreenActivity = start(Intent(app, LockScreenActivity::class.java).putExtra("setup_mp", "setup_mp"))
        submit(setup, "password1")
        // "password1" is refused at the choosing step; the error is already set once the looper
        // has idled, so no wait is needed.
        assertEquals(app.getString(R.string.password_form_weak_password), error(setup))
        val next = createVault(setup, user.masterPassword)
        // Either screen may follow set-up, and both are accepted.
        assertTrue(next.component!!.className.endsWith("MainActivity") || next.component!!.className.endsWith("FtuAttachmentsActivity"))
        assertTrue(user.server.appApi.user(user.email) != null && VaultHelper.isVaultOpen() && !LockUtils.isLocked())

        val lock = lockApp()
        assertFalse(VaultHelper.isVaultOpen())
        submit(lock, "Wrong-Pass-77!")
        // The wrong password is checked off the main thread, so the error is polled for instead of
        // read at once.
        assertTrue(waitUntil { error(lock) == app.getString(R.string.wrong_master_password) })
        submit(lock, user.masterPassword)
        assertTrue(waitUntil { lock.isFinishing })
        assertTrue(VaultHelper.isVaultOpen() && !LockUtils.isLocked())
    }

    @Test
    fun changedMasterPasswordUnlocksAndTheOldOneNoLonger() {
        val user = signedInUser()
        createVault(start(Intent(app, LockScreenActivity::class.java).putExtra("setup_mp", "setup_mp")), user.masterPassword)
        val change: ChangeMPActivity = start(ChangeMPActivity.createIntent(app))
        // The change screen reuses the lock screen's `password_input` and `continue_button`; once
        // the current password is verified, the new-password fragment's view appears.
        submit(change, user.masterPassword)
        assertTrue(waitUntil { change.supportFragmentManager.findFragmentByTag("CreateNewMasterPasswordFragment")?.view != null })
        val newPassword = "Quiet-Lantern-58#Fjord"
        change.findViewById<EditText>(R.id.newPassEd).setText(newPassword)
        change.findViewById<EditText>(R.id.confirmNewPassEd).setText(newPassword)
        change.findViewById<View>(R.id.changeMP).performClick()
        // Allows 60 seconds instead of the default 20 for the change to finish.
        assertTrue("password change did not finish", waitUntil(60) { change.isFinishing })
        assertEquals(Activity.RESULT_OK, shadowOf(change).resultCode)

        val lock = lockApp()
        submit(lock, user.masterPassword)
        // After the change, the old password is refused just as a wrong one is.
        assertTrue(waitUntil { error(lock) == app.getString(R.string.wrong_master_password) })
        submit(lock, newPassword)
        assertTrue(waitUntil { lock.isFinishing })
        assertTrue(VaultHelper.isVaultOpen() && !LockUtils.isLocked())
    }

    @Test
    fun resetRequestedFromTheLockScreenIsRecorded() {
        val user = signedInUser()
        createVault(start(Intent(app, LockScreenActivity::class.java).putExtra("setup_mp", "setup_mp")), user.masterPassword)
        val lock = lockApp()
        // The lock screen's skip button starts the reset screen, and that start is recorded on the
        // lock screen's shadow.
        lock.findViewById<TextView>(R.id.skip_button).performClick()
        val started = shadowOf(lock).nextStartedActivity
        assertEquals(ResetAccountActivity::class.java.name, started.component!!.className)
        val reset: ResetAccountActivity = start(started)
        // "No" on the first question leads to the reset button, and its confirmation dialog sends
        // the request.
        reset.findViewById<TextView>(R.id.btnNo).performClick()
        idle()
        reset.findViewById<TextView>(R.id.btnStartResetting).performClick()
        idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(waitUntil { user.server.appApi.resets.isNotEmpty() })
        // The stub server keeps each reset request as JSON, so the first one names the user it was
        // sent for.
        assertEquals(user.email, user.server.appApi.resets[0].get("stub_user_email").asString)
        assertTrue(waitUntil { reset.supportFragmentManager.findFragmentByTag("ResetEmailSentFragment")?.view != null })
        // the e-mail-sent screen names the user's e-mail, and its button reads
        val sent = reset.supportFragmentManager.findFragmentByTag("ResetEmailSentFragment")!!.requireView()
        assertTrue(waitUntil { sent.findViewById<TextView>(R.id.title).text.contains(user.email) })
        assertTrue(sent.findViewById<TextView>(R.id.btnResetAccount).text.isNotBlank())

        // asked again, and left (Back) before the answer comes: the answer finds no screen
        val again = Robolectric.buildActivity(ResetAccountActivity::class.java, started).setup()
        // A second reset screen is built from the same intent, so it starts the same flow again.
        again.get().findViewById<TextView>(R.id.btnNo).performClick()
        idle()
        again.get().findViewById<TextView>(R.id.btnStartResetting).performClick()
        idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Only the next queued main-looper task runs, so the request is sent but its answer is not
        // handled before Back and destroy.
        shadowOf(Looper.getMainLooper()).runOneTask()   // the Yes: the request goes out
        again.get().onBackPressed()
        again.pause().stop().destroy()
        // The server still receives the second request after the screen is gone.
        assertTrue(waitUntil { user.server.appApi.resets.size == 2 })
        // The sleep and idle let the late answer reach the destroyed screen; the test passes as
        // long as nothing throws.
        Thread.sleep(500)
        idle()
    }

    @Test
    fun setUpRefusesEmptyWeakAndMismatchedPasswords() {
        // No signed-in user is set up, because the set-up screen's checks run before any vault
        // work.
        val setup: LockScreenActivity = start(Intent(app, LockScreenActivity::class.java).putExtra("setup_mp", "setup_mp"))
        submit(setup, "")
        assertEquals(app.getString(R.string.password_form_empty_password), error(setup))
        submit(setup, "password1")
        assertEquals(app.getString(R.string.password_form_weak_password), error(setup))
        // A strong password is accepted and moves the screen to its confirmation step, shown by
        // the title.
        submit(setup, "Tr0ub4dour&3-horse-Battery")
        assertEquals(app.getString(R.string.confirm_your_password), setup.findViewById<TextView>(R.id.title).text.toString())
        // A confirmation that differs by one character is refused with a toast, and the screen
        // stays open.
        submit(setup, "Tr0ub4dour&3-horse-Battery!")
        assertEquals(app.getString(R.string.password_mismatch), org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
        assertFalse(setup.isFinishing)
    }

    @Test
    fun autoLockFollowsTheChosenGracePeriod() {
        val manager = LockOptions.manager
        // A five-minute grace: right after `onUnlocked`, `updateLockState` leaves the app
        // unlocked.
        manager.select(app, LockOptions.LockOptionsEnum.MIN5.index)
        LockUtils.onUnlocked()
        LockUtils.updateLockState()
        assertFalse(LockUtils.isLocked())
        // Last activity 360,000 ms (6 minutes) ago passes the 5-minute grace, so the next update
        // locks.
        LockUtils.setLastActivity(System.currentTimeMillis() - 6 * 60_000)
        LockUtils.updateLockState()
        assertTrue(LockUtils.isLocked())
        manager.select(app, LockOptions.LockOptionsEnum.OFF.index)
        LockUtils.onUnlocked()
        // With OFF, even a last activity at 1 ms after the epoch does not lock.
        LockUtils.setLastActivity(1)
        LockUtils.updateLockState()
        assertFalse(LockUtils.isLocked())
        manager.select(app, LockOptions.LockOptionsEnum.ALWAYS.index)
        LockUtils.onUnlocked()
        // ALWAYS locks on the first update after unlocking.
        LockUtils.updateLockState()
        assertTrue(LockUtils.isLocked())
    }

    @Test
    fun keystoreKeepsKeysEncryptedAndDropsThemOnReset() {
        KeyStoreManager.updateKeys("vault-key-1", "file-key-1")
        // The stored value is neither empty nor the plain key, while decrypting by alias gives
        // back both originals.
        assertNotEquals("", settings.SettingsStore.getFingerprintVerifyKey())
        assertFalse(settings.SettingsStore.getFingerprintVerifyKey().contains("vault-key-1"))
        assertEquals("vault-key-1", KeyStoreManager.decrypt(null, "BrariliaPwmEncryptKeyAlias"))
        assertEquals("file-key-1", KeyStoreManager.decrypt(null, "BrariliaPwmEncryptFileKeyAlias"))
        KeyStoreManager.resetKeys()
        // After `resetKeys`, neither the vault key nor the file key can be read.
        assertEquals(null, KeyStoreManager.getKey())
        assertEquals(null, KeyStoreManager.getFileKey())
    }

    /** Chooses [password] on the set-up screen and confirms it; returns the screen it opens. */
    private fun createVault(setup: LockScreenActivity, password: String): Intent {
        // Called twice: the first submission chooses the password, the second confirms it.
        submit(setup, password)
        submit(setup, password)
        assertTrue("vault set-up did not finish", waitUntil(60) { setup.isFinishing })
        // The screen set-up opens is read from the set-up activity's own record of starts.
        return shadowOf(setup).nextStartedActivity
    }

    /** Locks the app as its Lock menu item does and opens the lock screen it starts. */
    private fun lockApp(): LockScreenActivity {
        // Empties the application's record of starts, so the next one read is the lock screen that
        // `lockApp` opens.
        while (shadowOf(app).nextStartedActivity != null) Unit
        LockUtils.lockApp(app, false)
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(LockScreenActivity::class.java.name, intent.component!!.className)
        return start(intent)
    }

    /**
     * The class is loaded by name, so the caller's `T` must match the intent's component, or the
     * cast fails where the result is used.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T : Activity> start(intent: Intent): T =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<T>, intent).setup().get()

    private fun submit(activity: Activity, password: String) {
        activity.findViewById<EditText>(R.id.password_input).setText(password)
        activity.findViewById<TextView>(R.id.continue_button).performClick()
        // Runs the main-looper tasks posted by the click, so validation errors and screen changes
        // are visible when this returns.
        idle()
    }

    /**
     * Null when the layout shows no error.
     */
    private fun error(activity: Activity): String? =
        activity.findViewById<TextInputLayout>(R.id.choose_password_password_layout).error?.toString()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Checks every 50 ms or so until `seconds` pass (about 400 checks at the default 20), idling
     * the looper each time so posted results arrive; it returns false instead of throwing, and
     * callers assert on it.
     */
    private fun waitUntil(seconds: Int = 20, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < end) {
            idle()
            if (done()) return true
            Thread.sleep(50)
        }
        return false
    }
}
