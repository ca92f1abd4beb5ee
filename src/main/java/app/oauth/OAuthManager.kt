package app.oauth

import android.content.Context
import app.identity.OAuthHelper
import com.android.volley.VolleyError
import com.brarilia.oauth2.controller.OAuthController
import com.brarilia.oauth2.controller.i_2
import com.brarilia.oauth2.model.ResponseErrorCode
import com.brarilia.oauth2.model.User
import com.brarilia.oauth2.model.listener.AuthenticationListener
import com.brarilia.oauth2.model.listener.OAuthDataHolder
import com.brarilia.oauth2.model.listener.ReCaptchaListener
import com.brarilia.oauth2.model.listener.TrustedTokenListener
import com.brarilia.oauth2.model.listener.UserCreationListener
import org.json.JSONObject
import sd.c_2

/**
 * Passes itself as the authentication, user creation and captcha listener, so request results come
 * back through the overrides below.
 */
class OAuthManager(myDataHolder: OAuthDataHolder) : AuthenticationListener, UserCreationListener, ReCaptchaListener {
    private var email: String? = null
    private var password: String? = null
    /**
     * Updated by onCaptchaSuccess and sent with the next email login.
     */
    private var captchaToken: String? = ""
    private var oAuthController = OAuthController(myDataHolder)

    fun signInWithToken(context: Context, token: String) {
        i_2().d(context, token, this)
    }

    /**
     * The rememberMap flag is forwarded as rememberMe.
     */
    fun loginWithEmail(email: String, password: String, rememberMap: Boolean, trustedTokenListener: TrustedTokenListener) {
        logD("Login with email $email")
        this.email = email
        this.password = password
        oAuthController.j(
            email,
            password,
            captchaToken = captchaToken,
            rememberMe = rememberMap,
            authenticationListener = this,
            userCreationListener = this,
            trustedTokenListener = trustedTokenListener
        )
    }

    fun loginWithGrantToken(token: String, grantType: String, rememberMap: Boolean, trustedTokenListener: TrustedTokenListener) {
        oAuthController.l(
            token = token,
            grantType = grantType,
            rememberMe = rememberMap,
            authenticationListener = this,
            userCreationListener = this,
            trustedTokenListener = trustedTokenListener
        )
    }

    fun registerWithEmail(email: String, password: String, anonymousUser: User, rememberMe: Boolean) {
        logD("Register with email $email")
        this.email = email
        this.password = password
        oAuthController.p(email, password, anonymousUser, rememberMe, this, this)
    }

    override fun onAuthError(error: VolleyError) {
        c_2.b().j(OAuthResult(false, error))
    }

    override fun onAuthSuccess() {
        c_2.b().j(OAuthResult(true))
    }

    override fun onCaptchaError(responseCode: Int) {
        logD("onCaptchaError - $responseCode")
        c_2.b().j(CaptchaError(responseCode))
    }

    override fun onCaptchaSuccess(reCaptchaToken: String?) {
        // The token may be null; it is stored as is and sent on the next loginWithEmail.
        captchaToken = reCaptchaToken
    }

    override fun onUserCreationSuccess(jsonObject: JSONObject?) {}

    override fun onUserCreationError(e: VolleyError?) {
        // A null error skips the checks and falls through to the unknown backend error code.
        if (e != null) {
            // Results are read by position: message at 0, type at 1, code at 2.
            val volleyError = OAuthHelper.ErrorParser.parseErrorFields(e)
            val errorMsg = volleyError[0]
            val errorType = volleyError[1]
            val errorCode = volleyError[2]
            logD("onUserCreationError executeOnError $errorMsg")
            // Only these two exact type and code pairs get their own codes; every other
            // combination falls through to the unknown backend error.
            if (errorType == "409") {
                if (errorCode == "21111") {
                    c_2.b().j(OAuthErrorCode(45))
                    return
                }
            } else if (errorType == "400") {
                if (errorCode == "911") {
                    c_2.b().j(OAuthErrorCode(47))
                    return
                }
            }
        }
        c_2.b().j(OAuthErrorCode(ResponseErrorCode.getUnknownBackendError().c()))
    }

    companion object
}
