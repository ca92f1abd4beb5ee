/*
 * Wraps OAuthController and the captcha check for email, grant-token and registration sign-in.
 * This object acts as the authentication, user-creation and captcha listener for each call.
 * Results are not returned but posted on the default EventBus as OAuthResult, CaptchaError or
 * OAuthErrorCode, so callers must be subscribed. The captcha token is shared state:
 * signInWithToken only stores it once verification succeeds. loginWithEmail sends whatever token
 * is held at that moment, so verification has to finish first.
 */
package app.oauth

import android.content.Context
import android.util.Log
import app.identity.OAuthHelper
import com.android.volley.VolleyError
import com.brarilia.oauth2.controller.OAuthController
import com.brarilia.oauth2.controller.ReCaptchaController
import com.brarilia.oauth2.model.ResponseErrorCode
import com.brarilia.oauth2.model.User
import com.brarilia.oauth2.model.listener.AuthenticationListener
import com.brarilia.oauth2.model.listener.OAuthDataHolder
import com.brarilia.oauth2.model.listener.ReCaptchaListener
import com.brarilia.oauth2.model.listener.TrustedTokenListener
import com.brarilia.oauth2.model.listener.UserCreationListener
import org.json.JSONObject
import de.greenrobot.event.EventBus

class OAuthManager(myDataHolder: OAuthDataHolder) : AuthenticationListener, UserCreationListener, ReCaptchaListener {
    private var email: String? = null
    private var password: String? = null
    /**
     * Only onCaptchaSuccess replaces this, possibly with null, and only loginWithEmail sends it.
     */
    private var captchaToken: String? = ""
    private var oAuthController = OAuthController(myDataHolder)

    fun signInWithToken(context: Context, token: String) {
        ReCaptchaController().verifyCaptcha(context, token, this)
    }

    /**
     * The rememberMe flag is passed on to the controller.
     */
    fun loginWithEmail(email: String, password: String, rememberMe: Boolean, trustedTokenListener: TrustedTokenListener) {
        logD("Login with email $email")
        this.email = email
        this.password = password
        oAuthController.loginEmail(
            email,
            password,
            captchaToken = captchaToken,
            rememberMe = rememberMe,
            authenticationListener = this,
            userCreationListener = this,
            trustedTokenListener = trustedTokenListener
        )
    }

    /**
     * This path sends no captcha token and does not store any credentials.
     */
    fun loginWithGrantToken(token: String, grantType: String, rememberMe: Boolean, trustedTokenListener: TrustedTokenListener) {
        oAuthController.loginWithFbOrGoogle(
            token = token,
            grantType = grantType,
            rememberMe = rememberMe,
            authenticationListener = this,
            userCreationListener = this,
            trustedTokenListener = trustedTokenListener
        )
    }

    /**
     * This passes itself as both the authentication and the user-creation listener, with no
     * trusted-token listener.
     */
    fun registerWithEmail(email: String, password: String, anonymousUser: User, rememberMe: Boolean) {
        logD("Register with email $email")
        this.email = email
        this.password = password
        oAuthController.register(email, password, anonymousUser, rememberMe, this, this)
    }

    /**
     * Subscribers get the raw VolleyError in the result; onAuthSuccess posts the same type with no
     * error.
     */
    override fun onAuthError(error: VolleyError) {
        EventBus.getDefault().post(OAuthResult(false, error))
    }

    override fun onAuthSuccess() {
        EventBus.getDefault().post(OAuthResult(true))
    }

    override fun onCaptchaError(responseCode: Int) {
        logD("onCaptchaError - $responseCode")
        EventBus.getDefault().post(CaptchaError(responseCode))
    }

    /**
     * No event is posted here, so the stored token only takes effect on the next email login.
     */
    override fun onCaptchaSuccess(reCaptchaToken: String?) {
        captchaToken = reCaptchaToken
    }

    /**
     * Success posts nothing; only onAuthSuccess reports the final result.
     */
    override fun onUserCreationSuccess(response: JSONObject?) {}

    /**
     * The parsed fields are used by position: message, then type, then code. Type "409" with code
     * "21111" posts 45, and type "400" with code "911" posts 47. Every other case falls through to
     * the unknown backend error. That includes a null error and, say, type "409" with code "1".
     * The early returns stop a second, generic event from also being posted.
     */
    override fun onUserCreationError(e: VolleyError?) {
        if (e != null) {
            val volleyError = OAuthHelper.parseErrorFields(e)
            val errorMsg = volleyError[0]
            val errorType = volleyError[1]
            val errorCode = volleyError[2]
            logD("onUserCreationError executeOnError $errorMsg")
            if (errorType == "409") {
                if (errorCode == "21111") {
                    EventBus.getDefault().post(OAuthErrorCode(45))
                    return
                }
            } else if (errorType == "400") {
                if (errorCode == "911") {
                    EventBus.getDefault().post(OAuthErrorCode(47))
                    return
                }
            }
        }
        EventBus.getDefault().post(OAuthErrorCode(ResponseErrorCode.unknownBackendError.first))
    }

    companion object
}

private fun logD(message: String) {
    Log.d("OAuthManager", message)
}
