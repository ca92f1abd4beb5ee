/*
 * Sets up the OAuth client and supplies the helpers around it. initOauthClient fills in the stored
 * client type and default listeners, then calls initOauthClientWithId, which records app version,
 * package name and client type, initializes NetworkManager and picks one path: report an error,
 * report success, migrate the old token, or create a user and device through OAuthController.
 * parseErrorFields turns a Volley error into [body, status, code], which handleAuthError uses to
 * decide whether to post RefreshTokenExpiredEvent. Token-age helpers read the refresh token's
 * "cat" claim and add a fixed 60-day lifetime.
 */
package app.identity

import android.content.Context
import android.net.Uri
import android.os.SystemClock
import com.android.volley.RequestQueue
import com.android.volley.VolleyError
import com.brarilia.common.backend.BackendEnvironment
import com.brarilia.oauth2.controller.OAuthController
import com.brarilia.oauth2.model.Device
import com.brarilia.oauth2.model.User
import com.brarilia.oauth2.model.listener.DeviceCreationListener
import com.brarilia.oauth2.model.listener.OAuthDataHolder
import com.brarilia.oauth2.model.listener.OAuthMigrationListener
import com.brarilia.oauth2.model.listener.OauthInitListener
import com.brarilia.oauth2.model.listener.RefreshTokenListener
import com.brarilia.oauth2.model.listener.UserCreationListener
import app.oauth.RefreshTokenExpiredEvent
import app.network.PartnerInfo
import network.NetworkManager
import com.brarilia.passwordmanager.backend.VolleyQueue
import com.brarilia.passwordmanager.backend.PMRequestHandler
import prefs.AppVersionUtil
import prefs.ConnectivityUtil
import jwt.JwtUtility
import de.greenrobot.event.EventBus
import org.json.JSONException
import org.json.JSONObject
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit

internal object OAuthHelper {
    private const val createDeviceAction = "create_device"

    /**
     * Used when callers of initOauthClient pass no listener of their own; success callbacks do
     * nothing, and error callbacks only parse the error body.
     */
    private val defaultUserListener = object : UserCreationListener {
        override fun onUserCreationError(error: VolleyError?) {
            error?.also {
                val responseBody = parseErrorFields(it)
            }
        }

        override fun onUserCreationSuccess(response: JSONObject?) {

        }

    }

    private val defaultDeviceListener = object : DeviceCreationListener {
        override fun onDeviceCreationSuccess() {
        }

        override fun onDeviceCreationError(error: VolleyError?) {
            error?.also {
                val responseBody = parseErrorFields(it)
            }
        }
    }

    private val defaultRefreshTokenListener = object : RefreshTokenListener {
        override fun onRefreshTokenSuccess(newData: OAuthDataHolder) {

        }

        override fun onRefreshTokenError(error: VolleyError?) {
            error?.also {
                val responseBody = parseErrorFields(it)
            }
        }
    }

    /**
     * 60 days in milliseconds (60 × 86,400,000 = 5,184,000,000), added to the token's creation
     * time to get its expiry.
     */
    internal val refreshTokenLifetime = TimeUnit.DAYS.toMillis(60)
    /**
     * Stays empty until initOauthClientWithId sets it, and it can be written only from inside this
     * object.
     */
    internal var applicationVersion = ""
        private set
    internal var packageName = ""
        private set
    /**
     * parseErrorFields returns [body, status, code], so index 2 is the error code. The event is
     * posted only for 400 with "invalid_client" or 401 with "invalidated_token". An error without
     * a network response has a null status code and never matches.
     */
    @JvmStatic
    internal fun handleAuthError(error: VolleyError) {
        val responseBody = parseErrorFields(error)
        val errorCode = responseBody[2]
        val errorStatusCode = error.networkResponse?.statusCode
        if ((errorStatusCode == "400".toInt() && errorCode == "invalid_client") || (errorStatusCode == "401".toInt() && errorCode == "invalidated_token")) {
            EventBus.getDefault().post(RefreshTokenExpiredEvent())
        }

    }

    /**
     * Starts as "mobile". initOauthClientWithId overwrites it with its clientId, and
     * initOauthClient passes it back in as the id, so later calls reuse the last id set.
     */
    internal object ClientTypeHolder {
        var type: String = "mobile"
    }

    /**
     * Routes migration results to the init listener, so a migrated user gets the same
     * onInitSuccess and onInitError callbacks as a new user. The migrated token string is not
     * passed on.
     */
    private class MigrationListenerAdapter(private val listener: OauthInitListener) : OAuthMigrationListener {
        override fun oauthMigrationListenerError(error: VolleyError?) {
            listener.onInitError(error)
        }

        override fun oauthMigrationListenerError(error: VolleyError, type: String) {
            listener.onInitError(error, type)
        }

        override fun oauthMigrationListenerSuccess(oAuthToken: String) {
            listener.onInitSuccess()
        }
    }

    /**
     * authorization is used as the full header value, for example the result of bearerToken. Host
     * is the host part of mainUrl, or an empty string when the URL has no host.
     */
    @JvmStatic
    fun buildHeaders(authorization: String, mainUrl: String): HashMap<String, String> {
        val headers = HashMap<String, String>()
        headers["Authorization"] = authorization
        headers["Accept"] = "application/json"
        headers["Content-Type"] = "application/json"
        headers["Host"] = Uri.parse(mainUrl).host ?: ""

        return headers
    }

    /**
     * Formats in UTC with a numeric offset, so 0 ms gives "1970-01-01T00:00:00+0000". A new
     * formatter is made on each call, so no formatter state is shared between callers.
     */
    fun formatIsoDate(timeInMillis: Long = System.currentTimeMillis()): String {
        val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US)
        dateFormat.timeZone = TimeZone.getTimeZone("UTC")
        return dateFormat.format(Date(timeInMillis))
    }

    @JvmStatic
    fun bearerToken(token: String): String {
        return "Bearer $token"
    }

    /**
     * Returns whether wall-clock now is at or past creation time plus 60 days; the string built
     * before let is dropped. Example: "cat" of 1,000,000,000 s gives an expiry of
     * 1,005,184,000,000 ms. If decoding yields null, creation time counts as 0, so the token reads
     * as expired.
     */
    @JvmStatic
    fun isRefreshTokenExpired(refreshToken: String): Boolean {
        val currentTimeMillis = System.currentTimeMillis()
        val refreshTokenExpiryTime = getRefreshTokenExpiryTime(refreshToken)

        return "hasRefreshTokenExpiredLocally? ${currentTimeMillis >= refreshTokenExpiryTime}"
            .let { currentTimeMillis >= refreshTokenExpiryTime }
    }

    private fun getDefaultMigrationListener(listener: OauthInitListener): OAuthMigrationListener =
        MigrationListenerAdapter(listener)

    private fun getRequestQueue(context: Context): RequestQueue = VolleyQueue.get(context)

    /**
     * Reads the creation time ("cat" claim) of the refresh token.
     * The refresh token expires two months after it was created.
     */
    private fun getRefreshTokenCreationTime(refreshToken: String?): Long? {
        // "cat" is read in seconds and converted to milliseconds, so 1,700,000,000 s becomes
        // 1,700,000,000,000 ms. The formatted date is not used, and the block returns that
        // millisecond value as the creation time.
        return JwtUtility.decodeJwtBody(refreshToken.orEmpty())?.run {
            val exp = getDouble("cat").toLong()
            val expiryTimeMillis = TimeUnit.SECONDS.toMillis(exp)

            SimpleDateFormat("MMM dd,yyyy HH:mm", Locale.getDefault()).format(Date(expiryTimeMillis))
                .also {
                    "getRefreshTokenCreationTimeMillis: $it"
                }

            expiryTimeMillis
        }
    }

    /**
     * A null creation time is treated as 0, so this method always returns a number.
     */
    private fun getRefreshTokenExpiryTime(refreshToken: String?): Long {
        val creationTime = getRefreshTokenCreationTime(refreshToken)
        return ((creationTime ?: 0L) + refreshTokenLifetime)
            .also { "getRefreshTokenExpiryTimeMillis: $it" }
    }

    /**
     * gdpr_consent is stamped with the current UTC time each time a User is built.
     */
    fun buildUser(context: Context): User {
        return User().apply {
            partner = buildClientInfo(context)
            country = DeviceInfo.getCountry(context)
            language = DeviceInfo.getLanguage(context)
            gdpr_consent = formatIsoDate()
        }
    }

    /**
     * brand is cut to at most 30 characters, and it stays null when the manufacturer is null.
     * appVersion is the version code as text, not applicationVersion.
     */
    fun buildDevice(context: Context, hardwareId: String): Device {
        return Device().apply {
            partner = buildClientInfo(context)
            this.hardwareId = hardwareId
            name = android.os.Build.MODEL
            os = "android"
            country = DeviceInfo.getCountry(context)
            brand = DeviceInfo.getManufacturer()?.take(30)
            model = DeviceInfo.getModel()
            deviceType = if (DeviceInfo.isTablet(context)) "tablet" else "phone"
            os_type = "mobile"
            os_version = android.os.Build.VERSION.RELEASE
            appVersion = DeviceInfo.getVersionCode(context).toString()
        }
    }

    /**
     * The defaults supply the old token from PMRequestHandler, the shared Volley queue, the no-op
     * listeners and a migration adapter around oauthInitListener. The client id is whatever
     * ClientTypeHolder currently holds.
     */
    @JvmStatic
    fun initOauthClient(
        context: Context,
        isUserAlreadyRegistered: Boolean,
        clientSecret: String,
        partner: String,
        appAcronym: String,
        dataHolder: OAuthDataHolder,
        oldAccessToken: String = PMRequestHandler.getToken(),
        requestQueue: RequestQueue = getRequestQueue(context),
        oauthInitListener: OauthInitListener,
        refreshTokenListener: RefreshTokenListener? = defaultRefreshTokenListener,
        userCreationListener: UserCreationListener? = defaultUserListener,
        deviceCreationListener: DeviceCreationListener? = defaultDeviceListener,
        migrationListener: OAuthMigrationListener? = getDefaultMigrationListener(oauthInitListener)
    ) {
        initOauthClientWithId(
            context,
            isUserAlreadyRegistered,
            clientSecret,
            ClientTypeHolder.type,
            partner,
            appAcronym,
            dataHolder,
            oldAccessToken,
            requestQueue,
            oauthInitListener,
            refreshTokenListener,
            userCreationListener,
            deviceCreationListener,
            migrationListener
        )
    }

    /**
     * @param clientId id of the client type, e.g. "mobile"
     * @param oldAccessToken existing access token from the old system, migrated when the user is already registered
     */
    @JvmStatic
    fun initOauthClientWithId(
        context: Context,
        isUserAlreadyRegistered: Boolean,
        clientSecret: String,
        clientId: String,
        partner: String,
        appAcronym: String,
        dataHolder: OAuthDataHolder,
        oldAccessToken: String,
        requestQueue: RequestQueue,
        oauthInitListener: OauthInitListener,
        refreshTokenListener: RefreshTokenListener?,
        userCreationListener: UserCreationListener?,
        deviceCreationListener: DeviceCreationListener?,
        migrationListener: OAuthMigrationListener?
    ) {
        // These writes and NetworkManager.initialize run before the connectivity check, so they
        // take effect even when init then fails for lack of network.
        applicationVersion = context.run { AppVersionUtil.getApplicationVersion(this) }
        packageName = context.packageName
        ClientTypeHolder.type = clientId

        NetworkManager.initialize(
            requestQueue, BackendEnvironment.sslBaseUrl, clientSecret, partner
        )

        val hardwareId = HardwareIdProvider.getHardwareId(context)

        // Without network the listener gets onInitError(null), with no VolleyError. A stored
        // refresh token gives immediate success with no request, and its 60-day age is not checked
        // here. Otherwise registered users migrate and new users are created.
        if (context.let { ConnectivityUtil.isNetworkAvailable(it) }) {
            // no refresh token stored yet
            if (dataHolder.getRefreshToken().isNullOrEmpty()) {
                if (isUserAlreadyRegistered) {
                    migrateOldToken(
                        oldAccessToken,
                        isUserAlreadyRegistered,
                        hardwareId,
                        dataHolder,
                        refreshTokenListener,
                        migrationListener
                    )
                } else {
                    createUserAndDevice(
                        context,
                        appAcronym,
                        hardwareId,
                        dataHolder,
                        oauthInitListener,
                        refreshTokenListener,
                        userCreationListener,
                        deviceCreationListener
                    )
                }
            } else {
                oauthInitListener.onInitSuccess()
            }
        } else {
            oauthInitListener.onInitError(null)
        }
    }


    /**
     * The partner id comes from saved preferences, or OAuthPrefs' default, not from the partner
     * argument passed to initOauthClient.
     */
    fun buildClientInfo(context: Context): PartnerInfo {
        return PartnerInfo().apply {
            id = OAuthPrefs.getPartner(context)
        }
    }


    /**
     * Returns true when intervalSeconds have passed since the given elapsed-realtime timestamp,
     * or when that timestamp is not in the past.
     */
    fun isTimestampExpired(refreshTokenCreationTimeMillis: Long, intervalSeconds: Long): Boolean {
        val elapsedRealTimeNow = SystemClock.elapsedRealtime()
        val nextAllowedTimestamp = refreshTokenCreationTimeMillis + intervalSeconds * 1000
        return if (elapsedRealTimeNow <= refreshTokenCreationTimeMillis) {
            true
        } else {
            elapsedRealTimeNow >= nextAllowedTimestamp
        }
    }

    /**
     * Migrates an existing access token from the old system to an OAuth token.
     */
    private fun migrateOldToken(
        oldToken: String,
        isUserAlreadyRegistered: Boolean,
        hardwareId: String,
        tokenDataHolder: OAuthDataHolder,
        refreshTokenListener: RefreshTokenListener?,
        migrationListener: OAuthMigrationListener?
    ) {
        // The hardware id from initOauthClientWithId becomes the migration's new hardware id.
        OAuthController(tokenDataHolder, refreshTokenListener).migrateOAuth(
            oldToken, isUserAlreadyRegistered, hardwareId, migrationListener
        )
    }

    /**
     * Builds the user and device locally and sends both in one initOAuth call on a fresh
     * controller over the given token holder.
     */
    private fun createUserAndDevice(
        context: Context,
        appAcronym: String,
        hardwareId: String,
        tokenDataHolder: OAuthDataHolder,
        initListener: OauthInitListener,
        refreshTokenListener: RefreshTokenListener?,
        userListener: UserCreationListener?,
        deviceListener: DeviceCreationListener?
    ) {
        // appAcronym comes from initOauthClientWithId.
        val user = buildUser(context)
        val device = buildDevice(context, hardwareId)
        OAuthController(tokenDataHolder, refreshTokenListener).initOAuth(
            user, device, appAcronym, initListener, userListener, deviceListener
        )
    }

    /**
     * Always returns three strings: [raw body, status, error code]. Without response data, all
     * three are the same placeholder. An "errors" array supplies status and code from its first
     * entry; otherwise "error" is the code and "error_description" the status. On a JSON failure,
     * fields read so far are kept, so a non-JSON body gives [body, "", ""].
     */
    fun parseErrorFields(error: VolleyError): List<String> {
        var responseBody = ""
        var errorCode = ""
        var status = ""

        try {
            if (error.networkResponse != null
                && error.networkResponse.data != null
            ) {
                val charset = Charset.forName("utf-8")
                responseBody = String(error.networkResponse.data, charset)
            } else {
                return listOf("can not parse, empty", "can not parse, empty", "can not parse, empty")
            }

            val content = JSONObject(responseBody)
            if (content.has("errors")) {
                val errorResponseObject = content.getJSONArray("errors")
                // An empty "errors" array throws here and is caught below, which leaves status and
                // code empty.
                errorResponseObject.getJSONObject(0).apply {

                    status = getString("status")

                    try {
                        errorCode = getString("code")
                    } catch (ex: JSONException) {
                        // the "code" field may be missing
                    }
                }
            } else {
                errorCode = content.getString("error")
                try {
                    status = content.getString("error_description")
                } catch (ex: JSONException) {
                    // the description may be missing in the API response
                }
            }
        } catch (ex: JSONException) {
            // fields that could not be parsed stay empty
        } catch (ex: UnsupportedEncodingException) {
            // fields that could not be parsed stay empty
        }

        return listOf(responseBody, status, errorCode)
    }

    /**
     * Returns the phone header only when the OTP header is exactly "required" and a phone header
     * exists. Missing headers, or no OTP demand, give an empty string.
     */
    internal fun getOtpPhoneNumber(error: VolleyError): String? {
        val headers = error.networkResponse?.headers ?: return ""

        if (headers.containsKey("X-Brarilia-Otp") && headers["X-Brarilia-Otp"] == "required"
            && headers.containsKey("X-Brarilia-Phone")
        ) {
            return headers["X-Brarilia-Phone"]
        }

        return ""
    }
}
