/*
 * Builds Volley JSON requests against one configured base URL, for OAuth token grants and for
 * user, device, app-instance and transaction resources, and queues them with a shared retry
 * policy. initialize must run before any request or getter, because the queue, base URL, secret
 * and Basic credential are lateinit and reading them earlier throws
 * UninitializedPropertyAccessException. Most public calls build a body and hand it to request,
 * which adds app identity fields and wraps everything in an OeApiRequest; the email-login and
 * token-grant calls build an OeAuthJsonRequest instead. Both kinds pass through addToQueue, and
 * their replies reach small private handlers that forward success or error to the caller's
 * NetworkResultListener. All configuration lives in this singleton and is shared by every caller.
 */
package network

import android.text.TextUtils
import android.util.Base64
import app.identity.OAuthHelper
import app.network.PartnerInfo
import app.network2.OeAuthJsonRequest
import com.android.volley.NetworkResponse
import com.android.volley.ParseError
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.HttpHeaderParser
import com.android.volley.toolbox.JsonObjectRequest
import com.brarilia.oauth2.model.Device
import com.brarilia.oauth2.model.DeviceEvent
import com.brarilia.oauth2.model.User
import com.brarilia.oauth2.model.listener.NetworkResultListener
import com.google.gson.JsonSyntaxException
import com.gustavofao.jsonapi.Models.Resource
import org.json.JSONException
import org.json.JSONObject
import retry.RetryPolicyConfig
import serialization.JsonApiConverter
import timber.log.Timber
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import java.nio.charset.IllegalCharsetNameException
import java.util.HashMap

object NetworkManager : NetworkApi {
    private val TAG = "NetworkManager"
    
    /**
     * Holds the queue that addToQueue adds to; set by initialize or setRequestQueue.
     */
    private lateinit var requestQueue : RequestQueue
    
    /**
     * Joined to each apiMethod by plain string concatenation with no separator, so a base ending
     * in "/" plus "me" gives ".../me", while a base without the slash runs the two together.
     */
    private lateinit var oeBaseUrl: String
    /**
     * Used as the first part of basicValue when initialize derives the Basic credential.
     */
    private lateinit var partnerId: String
    
    private lateinit var clientSecret: String
    /**
     * Holds the unencoded "partnerId/clientType:secret" text; authorizationBasic holds its Base64
     * form.
     */
    private lateinit var basicValue: String
    /**
     * Passed as the authorization value for the client-credentials and refresh-token grants.
     */
    private lateinit var authorizationBasic: String 
    /**
     * Converter registered with the four model types; request uses it to turn a Resource model
     * into the JSON request body.
     */
    private val modelClasses = JsonApiConverter(
        User::class.java,
        Device::class.java,
        DeviceEvent::class.java,
        PartnerInfo::class.java
    )
    
    /**
     * Volley request used by request for every non-login call; path serves only for logging, and
     * the full url is passed in separately.
     */
    class OeApiRequest(
        private val path: String, private val authorization: String, body: JSONObject?,
        private val method : Int,
        private val listener: Response.Listener<JSONObject>,
        private val errorListener: Response.ErrorListener,
        url: String
    ) :
        JsonObjectRequest(method, url, body, listener, errorListener) {
        
        // Replaces Volley's default headers entirely with the map from OAuthHelper.buildHeaders;
        // only header names are logged, so the authorization value stays out of the log.
        override fun getHeaders(): MutableMap<String, String> {
            Timber.tag(TAG).d("Url " + oeBaseUrl + path)
            val header: HashMap<String, String> =
                OAuthHelper.buildHeaders(authorization, oeBaseUrl)
            Timber.tag(TAG).d("Header ${header.keys}")
            return header
        }
        // Decodes the body with the charset from the response headers, falling back to utf-8, then
        // adds the HTTP status so callers can read it from the JSON.
        override fun parseNetworkResponse(response: NetworkResponse): Response<JSONObject> {
            try {
                val jsonString = String(
                    response.data,
                    Charset.forName(HttpHeaderParser.parseCharset(response.headers, "utf-8"))
                )
                // An empty body, as in a 204 reply, becomes an empty object instead of a
                // JSONException, so it is still delivered as a success.
                val jsonObject: JSONObject = if (jsonString.isNotEmpty()) {
                    JSONObject(jsonString)
                } else JSONObject()
                
                // A statusCode already present in the server's JSON is kept; otherwise a 204 with
                // no body is delivered as {"statusCode":204}.
                if (!jsonObject.has("statusCode")) jsonObject.put("statusCode", response.statusCode)
                // Re-parses the serialized object, so the listener receives a separate JSONObject
                // instance.
                val clonedObject = JSONObject(jsonObject.toString())
                // The cache entry comes from the response headers, so Volley's caching follows
                // what the server sends.
                return Response.success(clonedObject, HttpHeaderParser.parseCacheHeaders(response))
            } catch (e: UnsupportedEncodingException) {
                // Each parse failure is wrapped in a ParseError, which Volley delivers to the
                // request's error listener instead of the success listener.
                return Response.error(ParseError(e))
            } catch (je: JsonSyntaxException) {
                return Response.error(ParseError(je))
            } catch (je: JSONException) {
                return Response.error(ParseError(je))
            } catch (ice: IllegalCharsetNameException) {
                // Thrown by Charset.forName when the response names a charset with an illegal
                // name.
                return Response.error(ParseError(ice))
            }
        }
        
    }


    /**
     * Changing the secret here does not rebuild basicValue or authorizationBasic; only initialize
     * derives those.
     */
    fun setClientSecret(clientSecret: String) {
        this.clientSecret = clientSecret
    }


    fun setOeBaseUrl(oeBaseUrl: String) {
        this.oeBaseUrl = oeBaseUrl
    }


    fun setPartnerId(partnerId: String) {
        this.partnerId = partnerId
    }


    /**
     * Does not start the queue; initialize calls start after setting it.
     */
    fun setRequestQueue(requestQueue: RequestQueue) {
        this.requestQueue = requestQueue
    }

    /**
     * Every request gets its own RetryPolicyConfig built from 4000, MAX_RETRY and a multiplier of
     * 1.5, including the OeAuthJsonRequest instances built outside request.
     */
    fun addToQueue(request: JsonObjectRequest) {
        request.retryPolicy = RetryPolicyConfig(
            4000,
            RetryPolicyConfig.MAX_RETRY,
            1.5f
        )
        // Server errors are retried as well, except for POST requests, which are not idempotent.
        request.setShouldRetryServerErrors(request.method != Request.Method.POST)
        // Throws if initialize or setRequestQueue has not run.
        getRequestQueue().add(request)
    }
    
    /**
     * Sends a PUT to app-instances/{id}; request adds package_name and app_version to the caller's
     * own body object, so the caller sees those keys afterwards.
     */
    fun updateAppInstance(
        authorisation: String,
        id: String,
        body: JSONObject,
        networkResultListener: NetworkResultListener
    ) {
        request(
            authorisation,
            body = body,
            apiMethod = "app-instances/$id",
            httpMethod = Request.Method.PUT,
            listener = { onAppInstanceUpdated(networkResultListener, it) },
            errorListener = { onAppInstanceUpdateFailed(networkResultListener, it) }
        )
    }
    
    /**
     * Posts a refresh_token grant to oauth, authorized with the Basic credential rather than a
     * caller-supplied value.
     */
    override fun fetchRefreshAccessToken(
        refreshToken: String,
        clientId: String,
        networkResultListener: NetworkResultListener
    ) {
        val body = JSONObject()
        try {
            body.put("grant_type", "refresh_token")
            body.put("client_id", clientId)
            body.put("refresh_token", refreshToken)
        } catch (e: JSONException) {
            // A failure while building the body is reported synchronously through the listener,
            // and nothing is queued.
            networkResultListener.executeOnError(
                VolleyError("Json Exception", e)
            )
            return
        }
        
        request(
            getAuthorizationBasic(),
            apiMethod = "oauth",
            body = body,
            httpMethod = Request.Method.POST,
            listener = { onRefreshSuccess(networkResultListener, it) },
            errorListener = { onRefreshFailed(networkResultListener, it) }
        )
    }
    
    /**
     * Sends the user as a model, so request converts it through modelClasses before the app
     * identity fields are added.
     */
    fun createAnonymousUser(
        authorisation: String,
        anonymousUser: User,
        networkResultListener: NetworkResultListener
    ) {
        
        request(
            authorisation,
            model = anonymousUser,
            apiMethod = "users",
            httpMethod = Request.Method.POST,
            listener = { onAnonymousUserCreated(networkResultListener, it) },
            errorListener = { onAnonymousUserCreateFailed(networkResultListener, it) }
        )
    }
    
    /**
     * Sends a PUT to devices/{deviceId}; only the id is logged, not the body.
     */
    fun updateDevice(
        authorisation: String,
        deviceId: String,
        body: JSONObject,
        networkResultListener: NetworkResultListener
    ) {
        Timber.tag(TAG).d("updateDevice deviceId $deviceId")
        request(
            authorisation,
            body = body,
            apiMethod = "devices/$deviceId",
            httpMethod = Request.Method.PUT,
            listener = { onDeviceUpdated(networkResultListener, it) },
            errorListener = { onDeviceUpdateFailed(networkResultListener, it) }
        )
    }
    
    /**
     * Sends a POST to app-instances; because it is a POST, addToQueue turns off retries on server
     * errors.
     */
    fun createAppInstance(
        authorisation: String,
        body: JSONObject,
        networkResultListener: NetworkResultListener
    ) {
        request(
            authorisation,
            body = body,
            apiMethod = "app-instances",
            httpMethod = Request.Method.POST,
            listener = { onAppInstanceCreated(networkResultListener, it) },
            errorListener = { onAppInstanceCreateFailed(networkResultListener, it) }
        )
    }
    
    /**
     * Sends the device as a model, so any conversion JSONException reaches the error handler and
     * the listener without a network call.
     */
    fun registerDevice(
        authorisation: String,
        device: Device,
        networkResultListener: NetworkResultListener
    ) {
        request(
            authorisation,
            model = device,
            apiMethod = "devices",
            httpMethod = Request.Method.POST,
            listener = { onDeviceRegistered(networkResultListener, it) },
            errorListener = { onDeviceRegisterFailed(networkResultListener, it) }
        )
    }
    
    /**
     * Posts the transaction JSON as is, apart from the package_name and app_version keys that
     * request adds.
     */
    fun createTransaction(
        authorisation: String,
        transactionJson: JSONObject,
        networkResultListener: NetworkResultListener
    ) {
        request(
            authorisation,
            body = transactionJson,
            apiMethod = "transactions",
            httpMethod = Request.Method.POST,
            listener = { onTransactionCreated(networkResultListener, it) },
            errorListener = { onTransactionCreateFailed(networkResultListener, it) }
        )
    }
    
    /**
     * Builds and queues an OeApiRequest to oeBaseUrl + apiMethod; when a model is given, its
     * converted JSON replaces any body, and a call with neither sends no body.
     */
    fun request
                (
                authorisation: String,
                model: Resource? = null,
                body: JSONObject? = null,
                apiMethod: String,
                httpMethod: Int,
                listener: Response.Listener<JSONObject>,
                errorListener: Response.ErrorListener
    ) {
        var requestBody = body
        model?.let {
            try {
                // The model takes precedence, so a body passed alongside a model is ignored.
                requestBody = convertToJsonObject(model, modelClasses)
            } catch (e: JSONException) {
                // The error listener is called directly and the method returns, so nothing is
                // queued for a model that fails to convert.
                errorListener.onErrorResponse(
                    VolleyError("Json Exception", e)
                )
                return
            }
        }

        // Only an existing body gets the app identity fields; GET calls with no body send none.
        requestBody?.apply {
            put("package_name", OAuthHelper.packageName)
            put("app_version",  OAuthHelper.applicationVersion)
        }

        val request =OeApiRequest(apiMethod, authorisation, requestBody, httpMethod,listener, errorListener, oeBaseUrl + apiMethod)
        addToQueue(request)
    }
    
    /**
     * Sends a GET, since 0 is Volley's Request.Method.GET; filter is appended after "?" without
     * any encoding, so the caller must supply an already encoded query.
     */
    fun fetchAppInstances(
        authorisation: String,
        filter: String,
        networkResultListener: NetworkResultListener
    ) {
        request(
            authorisation,
            apiMethod = "app-instances?$filter",
            httpMethod = 0,
            listener = { onAppInstancesFetched(networkResultListener, it) },
            errorListener = { onAppInstancesFetchFailed(networkResultListener, it) }
        )
    }
    
    /**
     * Sends a GET to my-device with no body.
     */
    fun fetchMyDevice(authorisation: String, networkResultListener: NetworkResultListener) {
        request(
            authorisation,
            apiMethod = "my-device",
            httpMethod = 0,
            listener = { onMyDeviceFetched(networkResultListener, it) },
            errorListener = { onMyDeviceFetchFailed(networkResultListener, it) }
        )
    }
    
    /**
     * Posts an authorization_code grant whose body carries only grant_type and client_id; the
     * caller's authorization value becomes the header through OeApiRequest.
     */
    fun exchangeAuthorizationCode(
        authorization: String,
        networkResultListener: NetworkResultListener
    ) {
        
        val clientId = OAuthHelper.ClientTypeHolder.type
        val body = JSONObject()
        try {
            body.put("grant_type", "authorization_code")
            body.put("client_id", clientId)
        } catch (e: JSONException) {
            networkResultListener.executeOnError(
                VolleyError("Json Exception", e)
            )
            return
        }
        request(
            authorization,
            body = body,
            apiMethod = "oauth",
            httpMethod = Request.Method.POST,
            listener = { onAuthCodeTokenReceived(networkResultListener, it) },
            errorListener = { onAuthCodeTokenFailed(networkResultListener, it) }
        )
    }
    
    /**
     * Posts a password grant through OeAuthJsonRequest, which receives otp, token and trusted
     * separately from the body; this path skips request, so no package_name or app_version is
     * added.
     */
    fun fetchEmailLoginToken(
        authorization: String,
        userName: String,
        password: String,
        otp: String?,
        token: String?,
        trusted: Boolean,
        captcha: String?,
        networkResultListener: NetworkResultListener
    ) {
        // Logs the user name but not the password.
        Timber.tag(TAG).d("fetchEmailLoginToken, userName $userName")
        val body = JSONObject()
        try {
            body.put("username", userName)
            body.put("password", password)
            body.put("grant_type", "password")
            // TextUtils.isEmpty is true for both null and "", so the captcha key is left out in
            // either case.
            if (!TextUtils.isEmpty(captcha)) {
                body.put("captcha", captcha)
            }
        } catch (e: JSONException) {
            networkResultListener.executeOnError(
                VolleyError("Json Exception", e)
            )
            return
        }
        
        // Arguments are positional and must follow OeAuthJsonRequest's constructor order.
        val request = OeAuthJsonRequest(
            authorization,
            otp,
            trusted,
            token,
            oeBaseUrl,
            "oauth",
            body,
            { onEmailLoginSuccess(networkResultListener, it) },
            { onEmailLoginFailed(networkResultListener, it) }
        )
        addToQueue(request)
    }
    
    
    /**
     * Lets the caller choose the grant type; authToken goes into the body as "token", while the
     * token parameter goes to OeAuthJsonRequest along with otp and trusted.
     */
    fun fetchAccessTokenWithGrant(
        authorisation: String, authToken: String, token: String?, grantType: String,
        otp: String?,
        trusted: Boolean,
        networkResultListener: NetworkResultListener
    ) {
        val body = JSONObject()
        try {
            body.put("grant_type", grantType)
            body.put("token", authToken)
        } catch (e: JSONException) {
            
            networkResultListener.executeOnError(
                VolleyError("Json Exception", e)
            )
            return
        }
        
        
        // Like the email login, this path skips request's app identity fields and OeApiRequest's
        // response parsing.
        val request = OeAuthJsonRequest(
            authorisation,
            otp,
            trusted,
            token,
            oeBaseUrl,
            "oauth",
            body,
            { onTokenGrantSuccess(networkResultListener, it) },
            { onTokenGrantFailed(networkResultListener, it) }
        )
        addToQueue(request)
    }
    
    
    /**
     * Sends a GET to me with no body.
     */
    fun fetchMe(authorisation: String, networkResultListener: NetworkResultListener) {
        request(
            authorisation,
            apiMethod = "me",
            httpMethod = 0,
            listener = { onMeFetched(networkResultListener, it) },
            errorListener = { onMeFetchFailed(networkResultListener, it) }
        )
    }
    
    /**
     * Posts a client_credentials grant with only grant_type in the body, authorized with the Basic
     * credential built by initialize.
     */
    fun fetchClientCredentialsToken(networkResultListener: NetworkResultListener) {
        val body = JSONObject()
        try {
            body.put("grant_type", "client_credentials")
        } catch (e: JSONException) {
            
            networkResultListener.executeOnError(
                VolleyError("Json Exception", e)
            )
            return
        }
        
        request(
            getAuthorizationBasic(),
            body = body,
            apiMethod = "oauth",
            httpMethod = Request.Method.POST,
            listener = { onClientCredentialsSuccess(networkResultListener, it) },
            errorListener = { onClientCredentialsFailed(networkResultListener, it) }
        )
    }
    
    

    /**
     * This function is used whenever the Application Instance update is successful.
     */
    private fun onAppInstanceUpdated(
        networkResultListener: NetworkResultListener,
        response: JSONObject
    ) {
        // The response passes through unchanged, including the statusCode that OeApiRequest adds.
        networkResultListener.executeOnSuccess(response)
    }

    /**
     * This function is used whenever the anonymous user creation is successful.
     */
    private fun onAnonymousUserCreated(
        networkResultListener: NetworkResultListener,
        response: JSONObject
    ) {
        networkResultListener.executeOnSuccess(response)
    }

    /**
     * This function is used whenever the Application Instance update fails.
     */
    private fun onAppInstanceUpdateFailed(
        networkResultListener: NetworkResultListener,
        error: VolleyError
    ) {
        // The VolleyError is forwarded as is; for a failed parse it is the ParseError from
        // parseNetworkResponse.
        networkResultListener.executeOnError(error)
    }

    /**
     * This function is used whenever the anonymous user creation fails.
     */
    private fun onAnonymousUserCreateFailed(
        networkResultListener: NetworkResultListener,
        error: VolleyError
    ) {
        networkResultListener.executeOnError(error)
    }

    /**
     * This function is used whenever the device update is successful.
     */
    private fun onDeviceUpdated(networkResultListener: NetworkResultListener, response: JSONObject) {
        networkResultListener.executeOnSuccess(response)
    }

    /**
     * This function is used whenever the Application Instance creation is successful.
     */
    private fun onAppInstanceCreated(
        networkResultListener: NetworkResultListener,
        response: JSONObject
    ) {
        networkResultListener.executeOnSuccess(response)
    }

    /**
     * This function is used whenever the device update fails.
     */
    private fun onDeviceUpdateFailed(
        networkResultListener: NetworkResultListener,
        error: VolleyError
    ) {
        networkResultListener.executeOnError(error)
    }

    /**
     * This function is used whenever the Application Instance creation fails.
     */
    private fun onAppInstanceCreateFailed(
        networkResultListener: NetworkResultListener,
        error: VolleyError
    ) {
        networkResultListener.executeOnError(error)
    }

    /**
     * This function is used whenever the device registration is successful.
     */
    private fun onDeviceRegistered(
        networkResultListener: NetworkResultListener,
        response: JSONObject
    ) {
        networkResultListener.executeOnSuccess(response)
    }

    /**
     * This function is used whenever the device registration fails.
     */
    private fun onDeviceRegisterFailed(
        networkResultListener: NetworkResultListener,
        error: VolleyError
    ) {
        // Also receives the synchronous "Json Exception" error when the device model fails to
        // convert.
        networkResultListener.executeOnError(error)
    }

    /**
     * This function is used whenever the transaction is created.
     */
    private fun onTransactionCreated(
        networkResultListener: NetworkResultListener,
        response: JSONObject
    ) {
        networkResultListener.executeOnSuccess(response)
    }

    /**
     * This function is used whenever the transaction creation fails.
     */
    private fun onTransactionCreateFailed(
        networkResultListener: NetworkResultListener,
        error: VolleyError
    ) {
        networkResultListener.executeOnError(error)
    }

    /**
     * This function is used whenever the app instances are fetched.
     */
    private fun onAppInstancesFetched(
        networkResultListener: NetworkResultListener,
        response: JSONObject
    ) {
        networkResultListener.executeOnSuccess(response)
    }

    /**
     * This function is used whenever the app instances fetching fails.
     */
    private fun onAppInstancesFetchFailed(
        networkResultListener: NetworkResultListener,
        error: VolleyError
    ) {
        networkResultListener.executeOnError(error)
    }

    /**
     * This function is used whenever my device detail is fetched.
     */
    private fun onMyDeviceFetched(
        networkResultListener: NetworkResultListener,
        response: JSONObject
    ) {
        networkResultListener.executeOnSuccess(response)
    }

    /**
     * This function is used whenever my device detail fetching fails.
     */
    private fun onMyDeviceFetchFailed(
        networkResultListener: NetworkResultListener,
        error: VolleyError
    ) {
        networkResultListener.executeOnError(error)
    }

    /**
     * This function is used whenever the authentication using email succeeds.
     */
    private fun onEmailLoginSuccess(
        networkResultListener: NetworkResultListener,
        response: JSONObject
    ) {
        // This response is parsed by OeAuthJsonRequest rather than OeApiRequest.
        networkResultListener.executeOnSuccess(response)
    }

    /**
     * This function is used whenever the authentication using email fails.
     */
    private fun onEmailLoginFailed(networkResultListener: NetworkResultListener, error: VolleyError) {
        networkResultListener.executeOnError(error)
    }
    
    /**
     * This function is used whenever the token grant call is successful.
     */
    private fun onTokenGrantSuccess(
        networkResultListener: NetworkResultListener,
        response: JSONObject
    ) {
        // Like the email login, this response comes from OeAuthJsonRequest's parsing.
        networkResultListener.executeOnSuccess(response)
    }

    /**
     * This function is used whenever the token grant call fails.
     */
    private fun onTokenGrantFailed(networkResultListener: NetworkResultListener, error: VolleyError) {
        networkResultListener.executeOnError(error)
    }

    /**
     * This function is used whenever the fetch me call is successful.
     */
    private fun onMeFetched(networkResultListener: NetworkResultListener, response: JSONObject) {
        networkResultListener.executeOnSuccess(response)
    }

    /**
     * This function is used whenever the fetch me call fails.
     */
    private fun onMeFetchFailed(networkResultListener: NetworkResultListener, error: VolleyError) {
        networkResultListener.executeOnError(error)
    }
    
    /**
     * This function is used whenever fetching token using refresh token is successful.
     */
    private fun onRefreshSuccess(networkResultListener: NetworkResultListener, response: JSONObject) {
        // Receives the parsed reply to the refresh_token grant posted with the Basic credential.
        networkResultListener.executeOnSuccess(response)
    }

    /**
     * This function is used whenever fetching token using refresh token fails.
     */
    private fun onRefreshFailed(networkResultListener: NetworkResultListener, error: VolleyError) {
        networkResultListener.executeOnError(error)
    }

    /**
     * This function is used whenever fetching token using client credentials is successful.
     */
    private fun onClientCredentialsSuccess(
        networkResultListener: NetworkResultListener,
        response: JSONObject
    ) {
        networkResultListener.executeOnSuccess(response)
    }

    /**
     * This function is used whenever fetching token using client credentials fails.
     */
    private fun onClientCredentialsFailed(
        networkResultListener: NetworkResultListener,
        error: VolleyError
    ) {
        networkResultListener.executeOnError(error)
    }

    /**
     * This function is used whenever fetching token using authorization code is successful.
     */
    private fun onAuthCodeTokenReceived(
        networkResultListener: NetworkResultListener,
        response: JSONObject
    ) {
        networkResultListener.executeOnSuccess(response)
    }

    /**
     * This function is used whenever fetching token using authorization code fails.
     */
    private fun onAuthCodeTokenFailed(
        networkResultListener: NetworkResultListener,
        error: VolleyError
    ) {
        networkResultListener.executeOnError(error)
    }

    /**
     * This is a kotlin getter for the authorisation of the basic
     *
     * @return authorizationBasic
     */
    fun getAuthorizationBasic(): String {
        // Throws if neither initialize nor setAuthorizationBasic has run.
        return authorizationBasic
    }

    /**
     * This is a kotlin getter for the basic Value
     *
     * @return basicValue
     */
    fun getBasicValue(): String {
        return basicValue
    }


    fun getClientSecret(): String {
        return clientSecret
    }


    fun getOeBaseUrl(): String {
        return oeBaseUrl
    }


    fun getPartnerId(): String {
        return partnerId
    }

    /**
     * Helper function for converting [Resource] instance into [JSONObject].
     *
     * @param item    Model object to be converted.
     * @param adapter Marshalling adapter to convert Model class into JSON String.
     * @return Returns JSONObject converted from `item`.
     * @throws JSONException
     */
    @Throws(JSONException::class)
    fun convertToJsonObject(item: Resource, adapter: JsonApiConverter): JSONObject {
        // Serializes through the adapter and re-parses; a malformed string raises JSONException,
        // which request catches and reports.
        val jsonString = adapter.toJsonString(item)
        return JSONObject(jsonString)
    }

    /**
     * This is a kotlin getter for the Network Request Queue
     *
     * @return requestQueue
     */
    fun getRequestQueue(): RequestQueue {
        return requestQueue
    }

    /**
     * This function initialises the kotlin NetworkManager SingleTon object
     *
     * @param requestQueue Network Request Queue (RequestQueue)
     * @param oeBaseUrl    Base url of the Operation Engine (String)
     * @param clientSecret Client Secret (String)
     * @param partnerId    Partner Id (String)
     */
    fun initialize(
        requestQueue: RequestQueue,
        oeBaseUrl: String,
        clientSecret: String,
        partnerId: String
    ) {
        // The setters run first because basicValue reads this.clientSecret just below.
        setRequestQueue(requestQueue)
        setOeBaseUrl(oeBaseUrl)
        setClientSecret(clientSecret)
        setPartnerId(partnerId)
        // For example, partner "p1", client type "web" and secret "s" give "p1/web:s".
        basicValue = (partnerId + "/" + OAuthHelper.ClientTypeHolder.type
                + ":" + this.clientSecret)
        // Encodes the credential text as UTF-8 bytes before Base64.
        val auth = basicValue.toByteArray(Charset.forName("UTF-8"))
        // NO_WRAP keeps Base64 from adding line breaks, which would break a header value; the
        // stored value begins with a space before "Basic".
        authorizationBasic = " Basic " + Base64.encodeToString(auth, Base64.NO_WRAP)
        // Starts the queue on every call, so dispatch begins as soon as initialize returns.
        requestQueue.start()
    }

    /**
     * This function sets the value of authorization basic
     *
     * @param authorizationBasic basic authorization header value (String)
     */
    fun setAuthorizationBasic(authorizationBasic: String) {
        // Overrides the derived value without touching basicValue, so the two can stop matching.
        NetworkManager.authorizationBasic = authorizationBasic
    }
    

    /**
     * This function sets the basic credentials value
     *
     * @param basicValue basic credentials value (String)
     */
    fun setBasicValue(basicValue: String) {
        // Does not re-encode authorizationBasic; only initialize keeps the two in step.
        NetworkManager.basicValue = basicValue
    }
}
