/*
 * Keeps one process-wide SDK configuration, set by init, and builds a single Retrofit service over
 * an OkHttp client with optional certificate pinning. The public callback methods launch
 * coroutines on an IO scope and hand results to suspend request functions, while the Sync variants
 * block the caller with runBlocking. Tokens live in tokenPersist. refreshToken is synchronized and
 * rechecks the stored token so a refresh already done by another caller is reused. init must run
 * before anything else, because every lateinit field and both lazy values read what it sets.
 * Failures come back as a Result: HTTP errors are parsed by HttpErrorParser and other exceptions
 * become code "-1".
 */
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
import api.model.Result2
import api.model.Result2 as Result
import api.model.TransactionAttributesSerializer
import api.model.UserResourceDescriptor
import api.model.AppEventDocument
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
import kotlinx.coroutines.sync.withLock
import okhttp3.CertificatePinner
import okhttp3.ConnectionSpec
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import kotlin.reflect.KClass

/**
 * A singleton, so every field below is shared by all callers in the process and init overwrites
 * the fields for everyone.
 */
@SuppressLint("StaticFieldLeak")
object ConnectClient {
    /**
     * Holds the application context assigned in init, never the context object the caller passed.
     */
    internal lateinit var appContext: Context
    internal lateinit var service: ConnectApi
    internal lateinit var partnerId: String
    internal lateinit var clientId: String
    internal lateinit var clientSecret: String
    internal lateinit var appId: String
    internal lateinit var appService: String
    internal lateinit var hwId: String
    internal lateinit var logger: Logger2
    internal lateinit var tokenPersist: TokenStore
    /**
     * Cached by getMyUserId and also assigned during Apple login. Once it is assigned, even to an
     * empty string, later calls return it without fetching again.
     */
    internal lateinit var userId: String
    /**
     * Cached and assigned the same way as userId, through getMyDeviceId and Apple login.
     */
    internal lateinit var deviceId: String

    /**
     * Held for the whole of loginWithAppleRequest, so concurrent logins run one after another.
     */
    internal val mutex: Mutex = Mutex()
    /**
     * Every callback-style method launches here, so the shown request functions call onResult on a
     * Dispatchers.IO thread, not the main thread.
     */
    private val scope = CoroutineScope(Dispatchers.IO)

    @JvmStatic
    internal fun getStoredToken(): OAuthToken? = tokenPersist.load()

    /**
     * Lets callers check that init has run before touching tokenPersist, since reading an unset
     * lateinit property throws UninitializedPropertyAccessException.
     */
    @JvmStatic
    internal val isTokenPersistInitialized: Boolean
        get() = ::tokenPersist.isInitialized

    @JvmStatic
    internal fun hasStoredToken(): Boolean = tokenPersist.hasValue()

    @JvmStatic
    internal fun clearTokens(): Boolean = tokenPersist.clear()

    /**
     * Formats dates only and keeps the device's default time zone. Its one use is the transaction
     * date in createTransactionSyncRequest.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)

    /**
     * Computed on first access and then cached for good, so a later init with other credentials
     * keeps the first header. Reading it before init throws, because the lateinit fields are still
     * unset.
     */
    internal val basicToken by lazy { buildBasicAuthHeader(appService, clientId, clientSecret) }
    /**
     * Read lazily from appContext, so it needs init to have run first and is computed only once.
     */
    internal val appVersion by lazy { appContext.appVersion() }

    /**
     * Must be called before any other member. It fills the lateinit fields, then builds the HTTP
     * stack, then creates service.
     */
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
        logger: Logger2 = NoOpLogger(),
        tokenPersist: TokenStore = TokenPersist(appContext),
        sslPins: List<String> = emptyList(),
    ) {
        // Stores only the application context, so the singleton holds no reference to an Activity.
        this.appContext = appContext.applicationContext
        this.tokenPersist = tokenPersist
        this.logger = logger
        this.partnerId = partnerId
        this.clientId = clientId
        this.clientSecret = clientSecret
        this.appId = appId
        this.appService = appService
        this.hwId = hwId

        // Starts from MODERN_TLS but enables every cipher suite and TLS version the platform
        // offers.
        val cs = ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
            .allEnabledCipherSuites()
            .allEnabledTlsVersions()
            .supportsTlsExtensions(true)
            .build()
        // Application interceptors run in the order added, so the logging interceptor sees the
        // request after the connectivity and authorization interceptors have handled it.
        val builder = OkHttpClient.Builder().connectionSpecs(listOf(cs))
            .addInterceptor(ConnectivityInterceptor(appContext))
            .addInterceptor(AuthorizationInterceptor(tokenPersist))
            .addInterceptor(
                HttpLoggingInterceptor().setLevel(
                    if (loggingEnabled) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE
                )
            )

        // Gives an empty string when baseUrl has no host. In that case the pinning block below is
        // skipped.
        val host = Uri.parse(baseUrl).host.orEmpty()
        // Pinning is applied only when there is a host and at least one pin. With an empty list
        // the client uses ordinary certificate validation.
        if (host.isNotEmpty() && sslPins.isNotEmpty()) {
            // "sha256/" followed by a 44-character base64 hash
            sslPins.forEach {
                // 51 is the 7 characters of "sha256/" plus a 44-character base64 hash. Any other
                // length throws before the client is built.
                if (it.length != 51) throw IllegalArgumentException("Each pin should follow this format: sha256/AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA= ")
            }
            // All pins are attached to the single host taken from baseUrl.
            val certificatePinner = CertificatePinner.Builder()
                .add(host, *sslPins.toTypedArray())
                .build()
            builder.certificatePinner(certificatePinner)
        }
        val okHttpClient: OkHttpClient = builder.build()
        val retrofit = Retrofit.Builder()
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .baseUrl(baseUrl)
            .build()
        // Every request made elsewhere through ConnectClient goes through this instance.
        service = retrofit.create(ConnectApi::class.java)

        tokenPersist.load()
    }

    /**
     * Each callback method returns the Job from launch, so the caller can cancel the work.
     */
    fun pingBackend(onResult: (Result<String>) -> Unit) =
        scope.launch { pingBackendRequest(onResult) }

    fun ping(onResult: (Result<AppInstanceDocument>) -> Unit) =
        scope.launch { pingRequest(onResult) }

    fun loginWithApple(
        loginToken: String,
        redirectUri: String,
        otpToken: String?,
        otpMethod: String?,
        otpHeaders: Map<String, String>,
        onResult: (Result<AuthResources>) -> Unit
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
        onResult: (Result<AuthResources>) -> Unit
    ) =
        scope.launch { loginWithEmailRequest(onResult, email, pwd, otpToken, otpMethod, otpHeaders) }

    fun loginWithFacebook(
        loginToken: String,
        otpToken: String?,
        otpMethod: String?,
        otpHeaders: Map<String, String>,
        onResult: (Result<AuthResources>) -> Unit
    ) = scope.launch {
        loginWithFacebookRequest(onResult, otpToken, otpMethod, loginToken, otpHeaders)
    }

    fun loginWithGoogle(
        loginToken: String,
        otpToken: String?,
        otpMethod: String?,
        otpHeaders: Map<String, String>,
        onResult: (Result<AuthResources>) -> Unit
    ) =
        scope.launch { loginWithGoogleRequest(onResult, otpToken, otpMethod, loginToken, otpHeaders) }

    /**
     * Reads the stored token twice. It returns without a network call when either token is null or
     * empty.
     */
    suspend fun oeLogout() {
        val accessToken = getStoredToken()?.accessToken
        val refreshToken = getStoredToken()?.refreshToken
        if (accessToken.isNullOrEmpty() || refreshToken.isNullOrEmpty()) return

        // It ends the same way whether logout returns or throws an Exception, so the caller gets
        // no result either way.
        try {
            logout(accessToken, refreshToken)
        } catch (e: Exception) {
        }
    }

    fun registerAnonymously(onResult: (Result<AuthResources>) -> Unit) =
        scope.launch { registerAnonymouslyRequest(onResult) }

    fun registerWithEmail(
        firstName: String,
        lastName: String,
        country: String,
        emailAddress: String,
        pwd: String,
        onResult: (Result<AuthResources>) -> Unit
    ) =
        scope.launch {
            registerWithEmailRequest(onResult, emailAddress, pwd, firstName, lastName, country)
        }

    fun me(onResult: (Result<UserResourceDescriptor>) -> Unit) =
        scope.launch { meRequest(onResult) }

    /**
     * Blocks the calling thread until meSyncRequest finishes. runBlocking can throw
     * InterruptedException if the thread is interrupted.
     */
    @Throws(InterruptedException::class)
    fun meSync(): Result<UserResourceDescriptor> = runBlocking { meSyncRequest() }

    fun resendEmailVerification(
        recaptchaToken: String?,
        onResult: (Result<UserResourceDescriptor>) -> Unit
    ) =
        scope.launch { resendEmailVerificationRequest(onResult, recaptchaToken) }

    fun updateUser(
        id: String?,
        firstName: String?,
        lastName: String?,
        onResult: (Result<AuthResources>) -> Unit
    ) =
        scope.launch {
            updateUserRequest(onResult, firstName, lastName, null)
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

    /**
     * Every argument but type and onResult may be left null. On success the callback gets a
     * Success that carries a plain Any.
     */
    fun createAppEvent(
        type: String,
        eventName: String? = null,
        params: JsonObject? = null,
        experiments: JsonArray? = null,
        instanceId: String? = null,
        onResult: (Result<Any>) -> Unit
    ) = scope.launch {
        createAppEventRequest(onResult, instanceId, type, eventName, params, experiments)
    }

    /**
     * Each Pair is sent as a filter. The default empty list asks for app instances with no
     * filters.
     */
    fun getAppInstancesSync(filters: List<Pair<String, String>> = listOf()): Result<AppInstanceArrayDocument> =
        runBlocking {
            getAppInstancesSyncRequest(filters)
        }

    /**
     * Builds a new formatter on each call, so no formatter state is shared between threads.
     * Milliseconds are dropped: 1500 gives "1970-01-01T00:00:01Z".
     */
    internal fun formatUtcTimestamp(timestamp: Long): String {
        val formatter =
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        return formatter.format(Date(timestamp))
    }

    @Synchronized
    internal fun refreshToken(expiredToken: OAuthToken): Result<OAuthToken> {
        return try {
            // Tokens are compared with equals. A null stored token always goes on to a network
            // refresh.
            val storedToken = tokenPersist.load()
            if (storedToken != null && storedToken != expiredToken) {
                logger.debug(
                    "ConnectClient",
                    "token already refreshed. exit early with result"
                )
                return Result.Success(storedToken)
            }
            logger.debug("ConnectClient", "token refresh started")
            // Sends a refresh_token grant with the basic header and calls execute(), which blocks
            // this thread until the response arrives.
            val tokenResponse = service.refreshAccessToken(
                basicToken, AuthorizationGrant(
                    "refresh_token",
                    clientId,
                    expiredToken.refreshToken
                )
            ).execute()
            if (tokenResponse.isSuccessful) {
                tokenResponse.body()?.let {
                    // Copies grantType from the expired token onto the new one before saving, so
                    // the saved token keeps its original grant type.
                    it.grantType = expiredToken.grantType
                    tokenPersist.save(it)
                    logger.debug("ConnectClient", "token refreshed successfully")
                    return Result.Success(it)
                } ?: run {
                    logger.error(
                        "ConnectClient",
                        "failed to refresh token (null response body)"
                    )
                    // A success status with no body is still an error, and the code is the HTTP
                    // status as text, for example "200".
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
                // Any 4xx status, for example 401, maps to "602", which tells the caller to
                // authenticate the user again. Other statuses fall through to "603".
                if (tokenResponse.code() in 400..499) return Result.Error(
                    "602",
                    "invalid auth & refresh token(might be expired). please re-authenticate user"
                )
            }
            // Reached only for non-2xx responses outside 400..499, such as 500 or 302.
            Result.Error("603", "refresh of the token failed(server error). retry allowed")
        } catch (e: Exception) {
            logger.error("ConnectClient", "failed to refresh token (exception)", e)
            // An exception, for example a network failure, is logged and treated like a server
            // error, "603", which permits a retry.
            Result.Error("603", "refresh of the token failed(server error). retry allowed")
        }
    }

    /**
     * Fetches the device once and caches its id. It throws IllegalStateException when the response
     * has no data or no id.
     */
    internal suspend fun getMyDeviceId(): String {
        if (!::deviceId.isInitialized) {
            deviceId = getDevice().data?.id ?: throw IllegalStateException("can't retrieve device id")
        }
        return deviceId
    }

    /**
     * Does the same as getMyDeviceId but for the user, through getUser.
     */
    internal suspend fun getMyUserId(): String {
        if (!::userId.isInitialized) {
            userId = getUser().data?.id ?: throw IllegalStateException("can't retrieve user id")
        }
        return userId
    }

    /**
     * Joins appService, clientId and clientSecret as "svc/c:s" and base64-encodes it. For example
     * "svc", "c", "s" give "Basic c3ZjL2M6cw==". NO_WRAP keeps the header on a single line.
     */
    internal fun buildBasicAuthHeader(
        appService: String,
        clientId: String,
        clientSecret: String
    ): String {
        val simpleCredential = "$appService/$clientId:$clientSecret"
        val encodedCredentials =
            Base64.encodeToString(simpleCredential.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
        return "Basic $encodedCredentials"
    }

    /**
     * Applies DeviceResourceConfigurer for the given hardware id to a fresh device document.
     */
    internal fun buildDeviceResource(hardwareId: String): DeviceAttributesSerializer {
        return DocumentBuilders.buildDeviceDocument {
            DeviceResourceConfigurer(hardwareId).invoke(this)
        }
    }

    /**
     * Every field defaults to null. Apple login calls it with no arguments.
     */
    internal fun buildUserResource(
        email: String? = null,
        password: String? = null,
        firstName: String? = null,
        lastName: String? = null,
        country: String? = null,
        checkUstc: Boolean? = null,
        checkUstcSync: Boolean? = null
    ): UserResourceDescriptor {
        return DocumentBuilders.buildUserDocument {
            UserResourceConfigurer(
                checkUstc,
                email,
                password,
                firstName,
                lastName,
                country,
                checkUstcSync
            ).invoke(this)
        }
    }

    private fun buildTransactionResource(
        email: String?,
        sku: String,
        token: String,
        appId: String,
        orderId: String,
        price: String,
        currency: String,
        runtime: Int,
        subscriptionType: String,
        subscription: Int,
        purchaseType: String,
        date: String
    ): TransactionAttributesSerializer {
        return DocumentBuilders.buildAppDocument {
            TransactionResourceConfigurer(
                email,
                sku,
                token,
                appId,
                orderId,
                price,
                currency,
                runtime,
                subscriptionType,
                subscription,
                purchaseType,
                date
            ).invoke(this)
        }
    }

    internal fun buildAppInstanceResource(
        me: UserResourceDescriptor,
        device: DeviceAttributesSerializer
    ): AppInstanceDocument {
        return DocumentBuilders.buildAppInstanceDocument {
            AppInstanceDocumentConfigurer(me, device).invoke(this)
        }
    }

    /**
     * Resolves the user and device ids first, which may fetch them once, and then builds and sends
     * the event.
     */
    internal suspend fun createAppEventRequest(
        onResult: (Result<Any>) -> Unit,
        appInstanceId: String?,
        type: String,
        eventName: String?,
        params: JsonObject?,
        exp: JsonArray?
    ) {
        // Evaluates to "createAppEvent", which is used in the log and error text.
        val label = ::createAppEvent.name
        try {
            val userId = getMyUserId()
            val deviceId = getMyDeviceId()
            // One timestamp is shared by the attributes and the meta block, so both carry the same
            // instant.
            val timestamp = formatUtcTimestamp(Date().time)
            val event = DocumentBuilders.buildAppEventDocument {
                configureData {
                    configureRelationships {
                        AppEventRelationshipsConfigurer(appInstanceId, userId, deviceId).invoke(this)
                    }
                    applyAttributes {
                        eventType = type
                        service = appService
                        name = eventName
                        parameters = params
                        experiments = exp
                        this.timestamp = timestamp
                    }
                }
                configureMeta {
                    this.timestamp = timestamp
                }
            }.also {
                // onResult receives Success only after sendAppEvent returns without throwing.
                sendAppEvent(it)
            }
            onResult(Result.Success(Any()))
        } catch (http: HttpException) {
            onResult(
                HttpErrorParser.parseHttpError(http)
            )
        } catch (ex: Exception) {
            // Any non-HTTP failure, including the IllegalStateException from a missing id, is
            // logged and reported as "-1".
            val error = toConnectException(ex, Any::class)
            logger.error("guardExceptions", "fatal exception executing '$label'", error)
            onResult(
                Result.Error("-1", detail = "fatal exception executing '$label' $error")
            )
        }
    }

    internal suspend fun createTransactionSyncRequest(
        email: String?,
        sku: String,
        token: String,
        appId: String,
        orderId: String,
        price: String,
        currency: String,
        runtime: Int,
        subscriptionType: String,
        subscription: Int,
        purchaseType: String
    ): Result<TransactionAttributesSerializer> {
        // A fixed label, unlike the other requests, which take the name from a function reference.
        val label = "createTransaction"
        try {
            // A date-only string in the device's time zone, for example "2024-05-01", not the UTC
            // timestamp used for events.
            val timestamp = dateFormat.format(Date())
            val transaction = buildTransactionResource(
                email,
                sku,
                token,
                appId,
                orderId,
                price,
                currency,
                runtime,
                subscriptionType,
                subscription,
                purchaseType,
                timestamp
            )
            val data = createTransaction(transaction)
            return Result.Success(data)
        } catch (http: HttpException) {
            return HttpErrorParser.parseHttpError(http)
        } catch (ex: Exception) {
            val error = toConnectException(ex, TransactionAttributesSerializer::class)
            logger.error("guardExceptionsSync", "fatal exception executing '$label'", error)
            return Result.Error("-1", "fatal exception executing '$label' $error")
        }
    }

    internal suspend fun getAppInstancesSyncRequest(filters: List<Pair<String, String>>): Result<AppInstanceArrayDocument> {
        val label = ::getAppInstancesSync.name
        try {
            // Spreads the pairs into createTransaction's sibling getAppInstances as a vararg list
            // of filters.
            val data = getAppInstances(* filters.toTypedArray())
            return Result.Success(data)
        } catch (http: HttpException) {
            return HttpErrorParser.parseHttpError(http)
        } catch (ex: Exception) {
            val error = toConnectException(ex, AppInstanceArrayDocument::class)
            logger.error("guardExceptionsSync", "fatal exception executing '$label'", error)
            return Result.Error("-1", "fatal exception executing '$label' $error")
        }
    }

    /**
     * The whole flow runs under mutex. Without it, two concurrent logins with no stored token
     * could both register the device.
     */
    internal suspend fun loginWithAppleRequest(
        onResult: (Result<AuthResources>) -> Unit,
        captcha: String?,
        captchaID: String?,
        loginToken: String?,
        redirectUri: String?,
        otpHeaders: Map<String, String>
    ) {
        mutex.withLock {
            try {
                // A stored token is used as is; otherwise the device is registered first to obtain one.
                val token: String = tokenPersist.load()?.accessToken?.let { "Bearer $it" } ?: run {
                    val basicToken = basicToken
                    val grant = AuthorizationGrant("client_credentials")

                    // The bearer from the client_credentials grant authorizes the next three
                    // calls, which run in order: createUser, then patchLicense, then
                    // getPermanentToken.
                    val bearerToken = refreshLicense(basicToken, grant).accessToken.let { "Bearer $it" }
                    createUser(bearerToken, buildUserResource())
                    patchLicense(bearerToken, buildDeviceResource(hwId))

                    // The authorization_code token is saved before it is used, so it stays stored
                    // even if a later step fails.
                    getPermanentToken(
                        bearerToken,
                        AuthorizationGrant(
                            "authorization_code",
                            clientId = clientId
                        ))
                        .also { tokenPersist.save(it) }
                        .accessToken
                        .let { "Bearer $it" }
                }

                // Returns a pair: the token to store and an OTP token that is passed to the caller
                // inside AuthResources.
                val (licenseToken, otpToken) = getPermanentTokenWithHeaders(
                    token,
                    AuthorizationGrant(
                        "apl_auth",
                        captcha = captcha,
                        partner = captchaID,
                        token = loginToken,
                        redirectUri = redirectUri
                    ),
                    otpHeaders)

                // Overwrites any token saved earlier, so the apl_auth token is the one used from
                // here on.
                tokenPersist.save(licenseToken)

                val user  = getUser()
                val device = getDevice()

                // A missing id is stored as an empty string, and getMyUserId then returns that
                // empty string instead of fetching.
                userId = user.data?.id.orEmpty()

                deviceId = device.data?.id.orEmpty()
                // Looks up instances for this service and device. The first match is reused, and
                // only when there is none is a new instance posted.
                val appInstance = with (getAppInstances("app.service" to appService, "device" to deviceId)) {
                    if (data.size != 0) AppInstanceDocument().also { it.data = data.first() } else postDevice(buildAppInstanceResource(user, device))
                }
                onResult.invoke(Result.Success(AuthResources(user, device, appInstance, otpToken)))
            } catch (e: HttpException) {
                onResult.invoke(HttpErrorParser.parseHttpError(e))
            } catch (e: Exception) {
                val exception = toConnectException(e, AuthResources::class)
                logger.error(
                    "guardExceptions",
                    "fatal exception executing '${::loginWithApple.name}'",
                    exception
                )
                onResult.invoke(
                    Result.Error(
                        "-1",
                        detail = "fatal exception executing '${::loginWithApple.name}' $exception"
                    )
                )
            }
        }
    }
}

/**
 * Runs block and hands its result to onResult; an HttpException is parsed, any other exception is
 * logged and reported with code "-1".
 */
internal suspend inline fun <T : Any> ConnectClient.guardExceptions(
    clazz: KClass<T>,
    op: String,
    onResult: (Result<T>) -> Unit,
    block: () -> Result<T>
) {
    val result = try {
        // Because the function is inline and block is not crossinline, block may call suspend
        // functions of the enclosing coroutine.
        block()
    } catch (e: HttpException) {
        HttpErrorParser.parseHttpError(e)
    } catch (e: Exception) {
        val exception = toConnectException(e, clazz)
        logger.error("guardExceptions", "fatal exception executing '$op'", exception)
        // Takes the same "-1" path as the hand-written catch blocks in ConnectClient, so the error
        // text matches theirs.
        Result.Error("-1", detail = "fatal exception executing '$op' $exception")
    }
    // Called outside the try, so an exception thrown by onResult itself reaches the caller without
    // being converted.
    onResult(result)
}
