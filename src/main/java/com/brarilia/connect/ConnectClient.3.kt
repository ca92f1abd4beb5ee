package com.brarilia.connect

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import android.util.Base64
import api.model.AppInstanceArrayDocument
import api.model.AppInstanceDocument
import api.model.AuthResources
import api.model.AuthorizationGrant
import api.model.DeviceAttributesSerializer
import api.model.DocumentBuilders
import api.model.OAuthToken
import model.Result
import api.model.TransactionAttributesSerializer
import api.model.UserResourceDescriptor
import converter.JsonConverterFactory
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import okhttp3.CertificatePinner
import okhttp3.ConnectionSpec
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit

/**
 * Every lateinit field is set in init. Any other member used before init throws
 * UninitializedPropertyAccessException.
 */
@SuppressLint("StaticFieldLeak")
object ConnectClient {
    private lateinit var appContext: Context
    internal lateinit var service: ConnectService
    private lateinit var partnerId: String
    private lateinit var clientId: String
    private lateinit var clientSecret: String
    private lateinit var appId: String
    private lateinit var appService: String
    private lateinit var hwId: String
    internal lateinit var logger: Logger
    internal lateinit var tokenPersist: TokenStore
    private lateinit var userId: String
    private lateinit var deviceId: String

    private val mutex: Mutex = Mutex()
    private val scope = CoroutineScope(Dispatchers.IO)

    @JvmStatic
    internal fun getStoredToken(): OAuthToken? = tokenPersist.load()

    /**
     * Lets callers check whether init has run before touching token storage.
     */
    @JvmStatic
    internal val isTokenPersistInitialized: Boolean
        get() = ::tokenPersist.isInitialized

    @JvmStatic
    internal fun hasStoredToken(): Boolean = tokenPersist.hasValue()

    @JvmStatic
    internal fun clearTokens(): Boolean = tokenPersist.clear()

    private val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)

    /**
     * Lazy values are computed on first use and then fixed. Calling init again with other
     * credentials does not change this header.
     */
    private val basicToken by lazy { buildBasicAuthHeader(appService, clientId, clientSecret) }
    private val appVersion by lazy { appContext.appVersion() }

    fun init(
        appContext: Context,
        baseUrl: String,
        partnerId: String,
        clientId: String,
        clientSecret: String,
        appId: String,
        appService: String,
        hwId: String,
        loggingEnabled: Boolean = false,
        logger: Logger = NoOpLogger(),
        tokenPersist: TokenStore = TokenPersist(appContext),
        sslPins: List<String> = emptyList(),
    ) {
        // The application context is kept instead of the passed one, so a static field does not
        // hold an Activity alive.
        this.appContext = appContext.applicationContext
        this.tokenPersist = tokenPersist
        this.logger = logger
        this.partnerId = partnerId
        this.clientId = clientId
        this.clientSecret = clientSecret
        this.appId = appId
        this.appService = appService
        this.hwId = hwId

        // This is the only connection spec, and it is TLS-only, so plain http base URLs cannot
        // connect. Ciphers and versions are whatever the platform enables.
        val cs = ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
            .allEnabledCipherSuites()
            .allEnabledTlsVersions()
            .supportsTlsExtensions(true)
            .build()
        // Application interceptors run in the order added, so the logging interceptor sees the
        // request after the authorization interceptor has changed it.
        val builder = OkHttpClient.Builder().connectionSpecs(listOf(cs))
            .addInterceptor(ConnectivityInterceptor(appContext))
            .addInterceptor(AuthorizationInterceptor(tokenPersist))
            .addInterceptor(
                HttpLoggingInterceptor().setLevel(
                    if (loggingEnabled) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE
                )
            )

        val host = Uri.parse(baseUrl).host.orEmpty()
        // Pinning is applied only when both the host parses and pins are given. An empty list
        // leaves ordinary certificate validation in place.
        if (host.isNotEmpty() && sslPins.isNotEmpty()) {
            // "sha256/" followed by a 44-character base64 hash
            sslPins.forEach {
                // 51 is "sha256/" (7 characters) plus a 44-character base64 SHA-256 hash. A pin of
                // the wrong length fails init immediately instead of failing later at handshake
                // time.
                if (it.length != 51) throw IllegalArgumentException("Each pin should follow this format: sha256/AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA= ")
            }
            val certificatePinner = CertificatePinner.Builder()
                .add(host, *sslPins.toTypedArray())
                .build()
            builder.certificatePinner(certificatePinner)
        }
        val okHttpClient: OkHttpClient = builder.build()
        val retrofit = Retrofit.Builder()
            .client(okHttpClient)
            .addConverterFactory(JsonConverterFactory.createDefault())
            .baseUrl(baseUrl)
            .build()
        service = retrofit.create(ConnectService::class.java)

        tokenPersist.load()
    }

    /**
     * Each async call returns its Job, which the caller can use to cancel it.
     */
    fun pingBackend(onResult: (Result<String>) -> Unit) =
        scope.launch { pingBackendRequest(onResult) }

    fun ping(onResult: Result<AppInstanceDocument>.() -> Unit) =
        scope.launch { pingRequest(onResult) }

    fun loginWithApple(
        loginToken: String,
        redirectUri: String,
        otpToken: String?,
        otpMethod: String?,
        otpHeaders: Map<String, String>,
        onResult: Result<AuthResources>.() -> Unit
    ) = scope.launch {
        loginWithAppleRequest(
            onResult, otpToken, otpMethod, loginToken, redirectUri, otpHeaders
        )
    }

    fun loginWithEmail(
        email: String,
        pwd: String,
        otpToken: String?,
        otpMethod: String?,
        otpHeaders: Map<String, String>,
        onResult: Result<AuthResources>.() -> Unit
    ) =
        scope.launch { loginWithEmailRequest(onResult, email, pwd, otpToken, otpMethod, otpHeaders) }

    fun loginWithFacebook(
        loginToken: String,
        otpToken: String?,
        otpMethod: String?,
        otpHeaders: Map<String, String>,
        onResult: Result<AuthResources>.() -> Unit
    ) = scope.launch {
        loginWithFacebookRequest(onResult, otpToken, otpMethod, loginToken, otpHeaders)
    }

    fun loginWithGoogle(
        loginToken: String,
        otpToken: String?,
        otpMethod: String?,
        otpHeaders: Map<String, String>,
        onResult: Result<AuthResources>.() -> Unit
    ) =
        scope.launch { loginWithGoogleRequest(onResult, otpToken, otpMethod, loginToken, otpHeaders) }

    suspend fun oeLogout() {
        val accessToken = getStoredToken()?.accessToken
        val refreshToken = getStoredToken()?.refreshToken
        // Logout is skipped unless both tokens are present and non-empty.
        if (accessToken.isNullOrEmpty() || refreshToken.isNullOrEmpty()) return

        // Errors from the server call do not propagate, so logout never throws past this point.
        try {
            deleteTransaction(accessToken, refreshToken)
        } catch (e: Exception) {
            "oeLogout: ${e.message}"
        }
    }

    fun registerAnonymously(onResult: Result<AuthResources>.() -> Unit) =
        scope.launch { registerAnonymouslyRequest(onResult) }

    fun registerWithEmail(
        firstName: String,
        lastName: String,
        country: String,
        emailAddress: String,
        pwd: String,
        onResult: Result<AuthResources>.() -> Unit
    ) =
        scope.launch {
            registerWithEmailRequest(onResult, emailAddress, pwd, firstName, lastName, country)
        }

    fun me(onResult: Result<UserResourceDescriptor>.() -> Unit) =
        scope.launch { meRequest(onResult) }

    /**
     * Blocks the calling thread until the request completes.
     */
    @Throws(InterruptedException::class)
    fun meSync(): Result<UserResourceDescriptor> = runBlocking { meSyncRequest() }

    fun resendEmailVerification(
        email: String?,
        onResult: Result<UserResourceDescriptor>.() -> Unit
    ) =
        scope.launch { resendEmailVerificationRequest(onResult, email) }

    fun updateUser(
        id: String?,
        op: String?,
        path: String?,
        onResult: Result<AuthResources>.() -> Unit
    ) =
        scope.launch {
            updateUserRequest(onResult, id, op, path)
        }

    @Throws(InterruptedException::class)
    fun createTransactionSync(
        transactionId: String?,
        appId: String,
        sku: String,
        orderId: String,
        token: String,
        price: String,
        currency: String,
        quantity: Int,
        subscriptionType: String,
        type: Int,
        purchaseType: String,
    ): Result<TransactionAttributesSerializer> = runBlocking {
        createTransactionSyncRequest(
            transactionId,
            sku,
            token,
            appId,
            orderId,
            price,
            currency,
            quantity,
            subscriptionType,
            type,
            purchaseType
        )
    }

    fun createAppEvent(
        type: String,
        id: String? = null,
        jsonBuilder: JsonObject? = null,
        addon: JsonArray? = null,
        instanceId: String? = null,
        onResult: Result<Any>.() -> Unit
    ) = scope.launch {
        createAppEventRequest(onResult, instanceId, type, id, jsonBuilder, addon)
    }

    fun getAppInstancesSync(filters: List<Pair<String, String>> = listOf()): Result<AppInstanceArrayDocument> =
        runBlocking {
            getAppInstancesSyncRequest(filters)
        }

    /**
     * A new formatter per call, because SimpleDateFormat is not thread-safe and this runs on IO
     * threads. Example: 0 gives "1970-01-01T00:00:00Z".
     */
    private fun formatUtcTimestamp(timestamp: Long): String {
        val formatter =
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        return formatter.format(Date(timestamp))
    }

    /**
     * Synchronized so concurrent 401s trigger a single refresh. If the stored token no longer
     * equals the expired one, another caller already refreshed it, so that token is returned
     * without a network call.
     */
    @Synchronized
    internal fun refreshToken(expiredToken: OAuthToken): Result<OAuthToken> {
        return try {
            val storedToken = tokenPersist.load()
            if (storedToken != null && storedToken != expiredToken) {
                logger.debug(
                    "ConnectClient",
                    "token already refreshed. exit early with result"
                )
                return Result.Success(storedToken)
            }
            logger.debug("ConnectClient", "token refresh started")
            val tokenResponse = service.refreshAccessToken(
                basicToken, AuthorizationGrant(
                    "refresh_token",
                    clientId,
                    expiredToken.refreshToken
                )
            ).execute()
            if (tokenResponse.isSuccessful) {
                tokenResponse.body()?.let {
                    // Carries the grant type of the expired token over to the new one before
                    // saving it.
                    it.grantType = expiredToken.grantType
                    tokenPersist.save(it)
                    logger.debug("ConnectClient", "token refreshed successfully")
                    return Result.Success(it)
                } ?: run {
                    logger.error(
                        "ConnectClient",
                        "failed to refresh token (null response body)"
                    )
                    return Result.Error(
                        tokenResponse.code().toString(),
                        tokenResponse.message()
                    )
                }
            } else {
                logger.error(
                    "ConnectClient",
                    "failed to refresh token (http error)"
                )
                // A 4xx means the refresh token itself was rejected, reported as "602" so the user
                // must log in again. Any other failure, including a null-body success or a thrown
                // exception, becomes "603", where a retry is allowed.
                if (tokenResponse.code() in 400..499) return Result.Error(
                    "602",
                    "invalid auth & refresh token(might be expired). please re-authenticate user"
                )
            }
            Result.Error("603", "refresh of the token failed(server error). retry allowed")
        } catch (e: Exception) {
            logger.error("ConnectClient", "failed to refresh token (exception)", e)
            Result.Error("603", "refresh of the token failed(server error). retry allowed")
        }
    }

    /**
     * The id is cached only after a successful lookup. A failure throws and leaves the field
     * uninitialized, so the next call tries again.
     */
    internal suspend fun getMyDeviceId(): String {
        if (!::deviceId.isInitialized) {
            deviceId = getDevice().data?.id ?: throw IllegalStateException("can't retrieve device id")
        }
        return deviceId
    }

    /**
     * The same caching rule as the device id applies here: cached on success, and looked up again
     * after a failure.
     */
    internal suspend fun getMyUserId(): String {
        if (!::userId.isInitialized) {
            userId = getUser().data?.id ?: throw IllegalStateException("can't retrieve user id")
        }
        return userId
    }

    private fun buildBasicAuthHeader(
        appService: String,
        clientId: String,
        clientSecret: String
    ): String {
        // Example: appService "a", clientId "b", clientSecret "c" gives "a/b:c", which yields
        // "Basic YS9iOmM=". NO_WRAP keeps line breaks out of the header value.
        val simpleCredential = "$appService/$clientId:$clientSecret"
        val encodedCredentials =
            Base64.encodeToString(simpleCredential.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
        return "Basic $encodedCredentials"
    }

    private fun buildDeviceResource(hardwareId: String): DeviceAttributesSerializer {
        return DocumentBuilders.instance.buildDeviceDocument {
            fillDevice(this, hardwareId)
        }
    }

    private fun buildUserResource(
        firstName: String? = null,
        lastName: String? = null,
        country: String? = null,
        email: String? = null,
        password: String? = null,
        isNewsletter: Boolean? = null,
        isAnonymous: Boolean? = null
    ): UserResourceDescriptor {
        return DocumentBuilders.instance.buildUserDocument {
            fillUser(
                this,
                isNewsletter,
                firstName,
                lastName,
                country,
                email,
                password,
                isAnonymous
            )
        }
    }

    private fun buildTransactionResource(
        transactionId: String,
        appId: String,
        sku: String,
        orderId: String,
        token: String,
        price: String,
        currency: String,
        quantity: Int,
        type: String?,
        subType: Int,
        status: String?,
        appInstanceId: String
    ): TransactionAttributesSerializer {
        return DocumentBuilders.instance.buildAppDocument {
            fillTransaction(
                this,
                transactionId,
                appId,
                sku,
                orderId,
                token,
                price,
                currency,
                quantity,
                type,
                subType,
                status,
                appInstanceId
            )
        }
    }

    private fun buildAppInstanceResource(
        me: UserResourceDescriptor,
        device: DeviceAttributesSerializer
    ): AppInstanceDocument {
        return DocumentBuilders.instance.buildAppInstanceDocument {
            fillAppInstance(this, me, device)
        }
    }
}
