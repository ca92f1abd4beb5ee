package com.brarilia.passwordmanager

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.inputmethod.CompletionInfo
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.TextView
import api.model.Result2
import com.brarilia.connect.ConnectClient
import com.brarilia.passwordmanager.activities.SplashActivity
import com.brarilia.passwordmanager.backend.PMRequestHandler
import com.brarilia.passwordmanager.authentication.activities.AuthActivity
import com.brarilia.passwordmanager.authentication.activities.LockScreenActivity
import com.brarilia.passwordmanager.authentication.activities.VerifyAccountActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration
import java.util.UUID

/** Sign-up, sign-in and the way to the vault set-up, through the app's screens. */
@RunWith(StartMain.Runner::class)
class SignInJobTest {

    /**
     * From the launcher a new user signs up (e-mail, password, name, a country picked from the
     * suggestions) and lands on the e-mail confirmation screen; at the sign-in screen a wrong
     * password is refused with the code's message; the right one signs in; once the e-mail is
     * confirmed, "verify" opens the lock screen in set-up mode (creating the vault).
     */
    @Test
    fun newUserSignsUpIsRefusedOnWrongPasswordSignsInAndReachesVaultSetup() {
        val server = TestVault.server()
        ShadowChoreographer.setPaused(true)
        val email = "new-" + UUID.randomUUID().toString().substring(0, 8) + "@example.com"

        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val signUp = Robolectric.buildActivity(AuthActivity::class.java, started(splash, AuthActivity::class.java)).setup().get()
        signUp.click(R.id.registerTab)
        signUp.type(R.id.registerEmailField, email)
        signUp.type(R.id.registerPasswordField, "Right-Pass-1")
        signUp.click(R.id.nextAction)
        signUp.type(R.id.registerFirstNameField, "Ada")
        signUp.type(R.id.registerLastNameField, "Lovelace")
        val country = signUp.findViewById<AutoCompleteTextView>(R.id.registerCountryField)
        country.setText("Germ")
        idleUntil { country.adapter.count == 1 }
        country.showDropDown()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)) // the suggestions are laid out
        country.onCommitCompletion(CompletionInfo(0, 0, "Germany"))
        signUp.click(R.id.registerAction)
        started(signUp, VerifyAccountActivity::class.java)
        assertEquals("DE", server.connect.account(email).attributes["country"].asString)

        val signIn = Robolectric.buildActivity(AuthActivity::class.java).setup().get()
        signIn.type(R.id.loginEmailField, email)
        signIn.type(R.id.loginPasswordField, "Wrong-Pass-1")
        signIn.click(R.id.loginAction)
        val error = signIn.findViewById<TextView>(R.id.loginError)
        idleUntil { error.visibility == View.VISIBLE }
        assertEquals(signIn.getString(R.string.web_error_login_invalid_password), error.text.toString())
        signIn.type(R.id.loginPasswordField, "Right-Pass-1")
        signIn.click(R.id.loginAction)
        val verifyIntent = started(signIn, VerifyAccountActivity::class.java)

        server.connect.confirmEmail(email)
        val verify = Robolectric.buildActivity(VerifyAccountActivity::class.java, verifyIntent).setup().get()
        verify.click(R.id.btnVerify)
        val setup = started(verify, LockScreenActivity::class.java)
        assertEquals("setup_mp", setup.getStringExtra(LockScreenActivity.EXTRA_SETUP_MP_ACTION))
    }

    /**
     * Token refresh (AuthorizationInterceptor, ConnectClient.refreshToken): an expired access token
     * is refreshed and the call goes through with the new one; when the refresh token is refused
     * too, the call ends in "602" and the stored tokens are gone (the user must sign in again).
     */
    @Test
    fun expiredTokenIsRefreshedAndARefusedRefreshClearsTheTokens() {
        val user = TestVault.signedInUser()
        val before = PMRequestHandler.getToken()
        user.server.connect.expireTokens(user.email, false)
        val me = ConnectClient.meSync()
        assertEquals(user.email, (me as Result2.Success).result.data?.attributes?.email)
        assertNotEquals(before, PMRequestHandler.getToken())

        user.server.connect.expireTokens(user.email, true)
        assertEquals("602", (ConnectClient.meSync() as Result2.Error).status)
        assertEquals("", PMRequestHandler.getToken())
    }

    /**
     * "Continue with Google" hands Google's sign-in activity the app's client id; that sign-in
     * fails here (no Play services), and the sign-in screen drops its loading overlay and stays.
     */
    @Test
    fun failedGoogleSignInLeavesTheSignInScreen() {
        val auth = Robolectric.buildActivity(AuthActivity::class.java).setup().get()
        auth.click(R.id.loginGoogleLogin)
        val loading = auth.findViewById<View>(R.id.loading)
        assertEquals(View.VISIBLE, loading.visibility)
        val google = shadowOf(auth).nextStartedActivityForResult.intent
        @Suppress("UNCHECKED_CAST")
        val hubClass = Class.forName(google.component!!.className) as Class<Activity>
        val hub = Robolectric.buildActivity(hubClass, google).setup().get()
        shadowOf(auth).receiveResult(google, shadowOf(hub).resultCode, shadowOf(hub).resultIntent)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.GONE, loading.visibility)
        assertEquals(false, auth.isFinishing)
    }

    companion object {
        fun Activity.click(id: Int) {
            findViewById<View>(id).performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }

        fun Activity.type(id: Int, text: String) {
            findViewById<EditText>(id).setText(text)
            shadowOf(Looper.getMainLooper()).idle()
        }

        /** Idles the main looper (and lets background work run) until done() holds, at most 20 s. */
        fun idleUntil(done: () -> Boolean) {
            val main = shadowOf(Looper.getMainLooper())
            for (i in 0 until 200) {
                main.idleFor(Duration.ofMillis(100))
                if (done()) return
                Thread.sleep(100)
            }
            throw AssertionError("timed out")
        }

        /** The next activity [from] starts, which must be [expected]. */
        fun started(from: Activity, expected: Class<out Activity>): Intent {
            var next: Intent? = null
            idleUntil { next = shadowOf(from).nextStartedActivity; next != null }
            assertEquals(expected.name, next!!.component!!.className)
            return next!!
        }
    }
}
