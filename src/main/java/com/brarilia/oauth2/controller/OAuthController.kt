/*
 * Acts as the public entry point for login, registration, app-instance, transaction and token
 * operations. Most operations are wrapped in executeWithValidToken, which refreshes an expired
 * access token before running the action and drops the action when the refresh token itself has
 * expired. The actual work goes to a new per-task controller created on each call. All of these
 * share dataHolder as the token and id store. Refresh errors from the wrapper go to the
 * refreshTokenListener given at construction.
 */
package com.brarilia.oauth2.controller

import android.text.TextUtils
import com.android.volley.VolleyError
import com.brarilia.common.backend.ActivePingWorker
import com.brarilia.oauth2.model.Device
import com.brarilia.oauth2.model.TransactionDataHolder
import com.brarilia.oauth2.model.User
import com.brarilia.oauth2.model.listener.AppInstanceUpdateListener
import com.brarilia.oauth2.model.listener.AuthenticationListener
import com.brarilia.oauth2.model.listener.DeviceCreationListener
import com.brarilia.oauth2.model.listener.NetworkResultListener
import com.brarilia.oauth2.model.listener.OAuthDataHolder
import com.brarilia.oauth2.model.listener.OAuthMigrationListener
import com.brarilia.oauth2.model.listener.OauthInitListener
import com.brarilia.oauth2.model.listener.RefreshTokenListener
import com.brarilia.oauth2.model.listener.TrustedTokenListener
import com.brarilia.oauth2.model.listener.UserCreationListener
import app.identity.OAuthHelper
import app.oauth.RefreshTokenExpiredEvent
import de.greenrobot.event.EventBus

class OAuthController(
    val dataHolder: OAuthDataHolder,
    val refreshTokenListener: RefreshTokenListener?
) {
    private val tag = "OAuthController"

    /**
     * With this constructor, refresh errors raised inside executeWithValidToken are not reported
     * to anyone.
     */
    constructor(dataHolder: OAuthDataHolder) : this(dataHolder, null)

    /**
     * The optional otp, device-trust, captcha and trusted-token arguments are passed through to
     * LoginController unchanged.
     */
    fun loginEmail(
        email: String,
        password: String,
        otp: String? = null,
        isDeviceTrusted: Boolean = false,
        captchaToken: String? = null,
        rememberMe: Boolean,
        authenticationListener: AuthenticationListener,
        userCreationListener: UserCreationListener,
        trustedTokenListener: TrustedTokenListener? = null
    ) {
        executeWithValidToken {
            LoginController(dataHolder, rememberMe).loginWithEmailPassword(
                email,
                password,
                otp,
                isDeviceTrusted,
                captchaToken,
                authenticationListener,
                userCreationListener,
                trustedTokenListener
            )
        }
    }

    fun loginWithFbOrGoogle(
        token: String,
        grantType: String,
        otp: String? = null,
        isDeviceTrusted: Boolean = false,
        rememberMe: Boolean,
        authenticationListener: AuthenticationListener,
        userCreationListener: UserCreationListener,
        trustedTokenListener: TrustedTokenListener? = null
    ) {
        executeWithValidToken {
            LoginController(dataHolder, rememberMe).loginWithFbOrGoogle(
                token,
                grantType,
                otp,
                isDeviceTrusted,
                authenticationListener,
                userCreationListener, trustedTokenListener
            )
        }
    }

    fun register(
        email: String,
        password: String,
        anonymousUser: User,
        rememberMe: Boolean,
        authenticationListener: AuthenticationListener,
        userCreationListener: UserCreationListener
    ) {
        executeWithValidToken {
            OAuthRegisterController(
                anonymousUser,
                email,
                password,
                authenticationListener,
                userCreationListener,
                dataHolder,
                rememberMe
            ).registerUser(anonymousUser)
        }
    }

    fun fetchAppInstances(
        appAcronym: String,
        appService: String,
        deviceId: String,
        networkResultListener: NetworkResultListener?,
        listener: OauthInitListener?
    ) {
        executeWithValidToken {
            // The bearer comes from getFinalToken, so an anonymous session can fetch app instances
            // before any login.
            val accessToken = OAuthHelper.bearerToken(getFinalToken())
            AppInstanceController().fetchAppInstance(
                accessToken, appAcronym, appService, deviceId,
                dataHolder, networkResultListener, listener
            )
        }
    }

    fun createTransaction(
        googleEmail: String?,
        transactionDataHolder: TransactionDataHolder,
        networkResultListener: NetworkResultListener,
    ) {
        executeWithValidToken {
            // The permanent token is passed as stored, without the anonymous fallback or a bearer
            // prefix.
            TransactionController().fetchTransactions(
                dataHolder.permanentAccessToken, googleEmail, dataHolder, transactionDataHolder,
                networkResultListener
            )
        }
    }

    /**
     * The permanent token wins when present: with a permanent token of "" and an anonymous token
     * of "a", the result is "a".
     */
    private fun getFinalToken(): String {
        return if (dataHolder.permanentAccessToken.isEmpty()) {
            dataHolder.anonymousAccessToken
        } else dataHolder.permanentAccessToken
    }

    fun initOAuth(
        anonymousUser: User,
        device: Device,
        appAcronym: String,
        initListener: OauthInitListener,
        userCreationListener: UserCreationListener?,
        deviceCreationListener: DeviceCreationListener?
    ) {
        executeWithValidToken {
            // On first launch both tokens are empty, so executeWithValidToken runs this block at
            // once and the anonymous chain starts. Once an anonymous token exists, init reports
            // success without any network call.
            if (TextUtils.isEmpty(dataHolder.anonymousAccessToken)) {
                AnonymousController(
                    anonymousUser,
                    device,
                    appAcronym,
                    userCreationListener,
                    deviceCreationListener,
                    dataHolder,
                    initListener
                ).createTemporaryToken()
            } else {
                initListener.onInitSuccess()
            }
        }
    }

    /**
     * Not wrapped in executeWithValidToken, so it works even when the access token has expired.
     */
    fun refreshToken(
        refreshToken: String,
        isPermanent: Boolean,
        refreshTokenListener: RefreshTokenListener
    ) {
        MigrationController().refreshAccessToken(
            refreshToken,
            isPermanent,
            dataHolder,
            refreshTokenListener
        )
    }

    /**
     * Also runs without the token check and goes straight to MigrationController.
     */
    fun migrateOAuth(
        refreshToken: String,
        isPermanent: Boolean,
        newHardwareId: String?,
        migrationListener: OAuthMigrationListener?
    ) {
        MigrationController().migrateOldAccount(
            refreshToken, isPermanent, newHardwareId, dataHolder, migrationListener
        )
    }

    /**
     * Runs [listener] right away when no token exists yet; otherwise refreshes
     * an expired access token first and runs [listener] afterwards.
     */
    private fun executeWithValidToken(listener: () -> Unit) {
        val permanentAccessToken = dataHolder.permanentAccessToken
        val anonymousAccessToken = dataHolder.anonymousAccessToken
        // With no session at all there is nothing to refresh, so the action runs unchecked.
        if (permanentAccessToken.isEmpty() && anonymousAccessToken.isEmpty()) {
            listener()
            return
        }

        // On success it broadcasts TokenRefreshedEvent before running the action. On error the
        // action never runs, and a null error is not forwarded at all.
        val localRefresh = object : RefreshTokenListener {
            override fun onRefreshTokenError(error: VolleyError?) {
                error?.let {
                    val (body, status, code) = OAuthHelper.parseErrorFields(error)
                    refreshTokenListener?.onRefreshTokenError(error)
                }
            }

            override fun onRefreshTokenSuccess(dataHolder: OAuthDataHolder) {
                val event = ActivePingWorker.TokenRefreshedEvent(dataHolder)
                EventBus.getDefault().post(event)
                listener()
            }
        }

        val refreshToken = dataHolder.refreshToken
        // An expired refresh token ends here: the event is posted, and the action and any
        // callbacks it would have fired are dropped.
        if (OAuthHelper.isRefreshTokenExpired(refreshToken)) {
            EventBus.getDefault().post(RefreshTokenExpiredEvent())
            return
        }

        val savedDate = dataHolder.savedDate
        val expirationDate = dataHolder.expirationDate
        // Both token kinds share savedDate and expirationDate. The permanent token is checked
        // first, and only the isPermanent flag passed to the refresh differs.
        if (!TextUtils.isEmpty(permanentAccessToken)) {
            if (OAuthHelper.isTimestampExpired(savedDate, expirationDate)) {
                refreshToken(refreshToken, true, localRefresh)
            } else listener()
        } else if (!TextUtils.isEmpty(anonymousAccessToken)) {
            if (OAuthHelper.isTimestampExpired(savedDate, expirationDate)) {
                refreshToken(refreshToken, false, localRefresh)
            } else listener()
        }
    }

    /**
     * Uses the same bearer choice as fetchAppInstances, after any needed refresh.
     */
    fun updateAppInstanceState(appInstanceId: String, listener: AppInstanceUpdateListener) {
        executeWithValidToken {
            val accessToken = OAuthHelper.bearerToken(getFinalToken())
            AppInstanceController().updateAppInstanceState(accessToken, appInstanceId, dataHolder, listener)
        }
    }
}
