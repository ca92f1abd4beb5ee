/*
 * Sends this app's account, license, session, push and sync calls to one backend through the
 * Volley queue that VolleyQueue returns for a context, with AuthRetryPolicy on every request. Most
 * calls block the calling thread on a RequestFuture for a fixed timeout and turn the outcome into
 * a Boolean, a nullable response or a listener call. login, updateUserProfile and updateSettings
 * only queue the request and report later through AuthResponseListener. register suspends through
 * awaitRequest, which adapts Volley listeners to a coroutine. Two tokens are in play: the Connect
 * access token read fresh by token(), and the auth token in SettingsStore, which register saves
 * and later calls send.
 */
package com.brarilia.passwordmanager.backend

import android.content.Context
import android.os.Build
import android.provider.Settings
import android.text.TextUtils
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.RequestFuture
import com.brarilia.connect.ConnectClient
import com.brarilia.passwordmanager.AppPreferences
import com.brarilia.passwordmanager.backend.ErrorHandler.handleExecutionFailure
import com.brarilia.passwordmanager.backend.ErrorHandler.handleVolleyError
import com.brarilia.passwordmanager.PManagerApplication
import com.brarilia.passwordmanager.amazoncognito.functionalityTracking.MergeEvent
import com.brarilia.passwordmanager.backend.models.BaseResponse
import com.brarilia.passwordmanager.backend.models.PMAuthResponse
import com.brarilia.passwordmanager.backend.models.PMDistinctIdResponse
import com.brarilia.passwordmanager.backend.models.PMUpdateUserPayload
import com.brarilia.passwordmanager.backend.models.SyncStoreResponse
import com.brarilia.passwordmanager.backend.models.UserGetLicensePayload
import com.brarilia.passwordmanager.backend.models.UserUpdatePayload
import com.brarilia.passwordmanager.backend.models.UserUpdatesBreachChecks
import com.brarilia.passwordmanager.backend.models.createOTPApprovalResponse
import com.brarilia.passwordmanager.backend.models.auth.PMLoginPayload
import com.brarilia.passwordmanager.backend.models.auth.PMRegisterPayload
import com.brarilia.passwordmanager.backend.models.auth.PWMSettingsPayload
import com.brarilia.passwordmanager.backend.models.auth.UserDistinctIdPayload
import com.brarilia.passwordmanager.backend.models.auth.UserLoginPayload
import com.brarilia.passwordmanager.backend.models.auth.UserRegisterPayload
import com.brarilia.passwordmanager.data.vault.VaultHelper
import com.brarilia.passwordmanager.userAccount.user.UserDataManager
import com.brarilia.passwordmanager.utils.AppUtils
import com.brarilia.passwordmanager.utils.migration.MigrationStatus
import com.brarilia.passwordmanager.licensing.LicenseListResponseListener
import com.brarilia.common.licensing.models.restful.LicenseListResponse
import com.lanretro.vault.NAInterface
import com.lanretro.vault.Result
import licensing.LicensesListener
import prefs.AppVersionUtil
import crash.CrashReporter
import settings.SettingsStore
import sync.SyncStoreRequest
import java.net.HttpURLConnection
import java.util.Locale
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

object PMRequestHandler {

	// Access token of the stored Connect session, or an empty string if there is none.
	private fun token(): String {
		val token = ConnectClient.getStoredToken()
		if (token != null) {
			val accessToken = token.accessToken
			if (accessToken.isNotEmpty()) {
				return accessToken
			}
		}
		// A missing token while preferences still mark the user as logged in is sent to the crash
		// reporter. The method still returns the empty string, which requestLicense treats as no
		// session.
		if (AppPreferences.isUserLoggedInAtOe(PManagerApplication.instance)) {

			CrashReporter.getInstance()
				.report(RuntimeException("Oe token unavailable"))

		}
		return ""
	}

	/**
	 * Nothing is cached, so each read of oeToken or getToken() queries ConnectClient again and may
	 * file another crash report.
	 */
	val oeToken: String
		get() = token()

	fun getToken() = token()

	val baseUrl: String
		get() = "https://license.passwords.example/api/"
	val platform: String
		get() = "android"
	val osVersion: String
		get() = AppVersionUtil.getOperatingSystemVersion()

	val deviceName: String
		get() {
			val manufacturer = Build.MANUFACTURER
			val model = Build.MODEL

			// Only space characters are replaced, so trim() can strip just other leading or
			// trailing whitespace; for example "Acme Corp" and "X 1" give "Acme_Corp_X_1".
			val maybeDeviceName = "${manufacturer}_$model".replace(Regex(" "), "_")
			return maybeDeviceName.trim()
		}

	private val tag = PMRequestHandler::class.java.simpleName

	/**
	 * Applies the shared retry policy and also retries on 5xx server errors. requestDistinctId,
	 * validateSession and fetchSyncStore set the policy themselves and do not enable server-error
	 * retries.
	 */
	private fun addToQueue(context: Context, request: Request<*>) {
		request.setRetryPolicy(AuthRetryPolicy())
		request.setShouldRetryServerErrors(true)
		VolleyQueue.get(context).add(request)
	}

	fun getAndroidId(context: Context): String {
		return Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
	}

	fun requestDistinctId(
		context: Context,
		authToken: String,
		distinctId: String
	): PMDistinctIdResponse? {
		// Waits up to 4000 ms and returns the response only for HTTP 200 with a successCode equal
		// to "successful", ignoring case. Any other status, an interrupt or a timeout yields null.
		// Only ExecutionException is passed on to ErrorHandler.
		val future = RequestFuture.newFuture<PMDistinctIdResponse>()

		val jsonRequest = DistinctIdJsonRequest(
			baseUrl + "v2/distinctid",
			UserDistinctIdPayload(authToken, distinctId),
			PMDistinctIdResponse::class.java,
			future,
			future
		)

		jsonRequest.setRetryPolicy(AuthRetryPolicy())
		VolleyQueue.get(context).add(jsonRequest)

		try {
			val pmDistinctIdResponse = future.get(4000, TimeUnit.MILLISECONDS)

			val statusCode = pmDistinctIdResponse.statusCode
			val successCode = pmDistinctIdResponse.successCode
			if (statusCode == 200 && successCode.equals("successful", ignoreCase = true)) {
				val distinctId = pmDistinctIdResponse.data!!.distinctId
				IconLoggers.d(tag, "resp (distinct id): $distinctId")
				return pmDistinctIdResponse
			}
		} catch (e: InterruptedException) {
		} catch (e: TimeoutException) {
		} catch (e: ExecutionException) {
			// The cause should be either VolleyError or an exception from parseNetworkResponse().
			handleExecutionFailure(e)
			return null
		}
		return null
	}

	/**
	 * Returns true only when the license list arrives within AuthRetryPolicy.timeoutMs and has
	 * been handed to LicenseListResponseListener. With no Connect token it returns false at once
	 * and never calls the callback. An interrupt or timeout is reported to the callback as 408.
	 */
	fun requestLicense(
		context: Context,
		email: String,
		maxRetryCount: Int = 1,
		callback: LicensesListener
	): Boolean {
		val jsonRequestListener = LicenseListResponseListener(callback)

		// token() is called again for the payload, so the session is read twice.
		if (token().isEmpty()) {
			return false
		}

		val userLoginPayload = UserLoginPayload(email, token())

		val url = "${baseUrl}v5/licenses"

		val pmLoginPayload = UserGetLicensePayload(context, userLoginPayload)
		val future: RequestFuture<LicenseListResponse> = RequestFuture.newFuture()
		val jsonRequest =
			JsonRequest(url, pmLoginPayload, LicenseListResponse::class.java, future,
				future)
		addToQueue(context, jsonRequest)

		try {
			val response =
				future[AuthRetryPolicy.timeoutMs.toLong(), TimeUnit.MILLISECONDS]
			jsonRequestListener.onResponse(response)
			return true
		} catch (e: InterruptedException) {
			callback.onError(408, e.message)
		} catch (e: TimeoutException) {
			callback.onError(408, e.message)
		} catch (e: ExecutionException) {
			// The cause should be either VolleyError or an exception from parseNetworkResponse().
			val cause = e.cause
			if (cause is VolleyError) {
				val volleyError = cause
				val networkResponse = volleyError.networkResponse
				// A 401 clears the stored Connect tokens and retries with one fewer attempt. With
				// the default maxRetryCount of 1, a first 401 leads to one retry at 0, and a
				// second 401 goes to onErrorResponse. Other failures return false without calling
				// the callback.
				if (networkResponse != null &&
					networkResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED
				) {
					ConnectClient.clearTokens()
					if (maxRetryCount > 0) {
						return requestLicense(context, email, maxRetryCount - 1, callback)
					} else {
						jsonRequestListener.onErrorResponse(volleyError)
					}
				}
			}
		}
		return false
	}

	/**
	 * Only VolleyError instances reach ErrorHandler; any other exception is dropped here.
	 */
	private fun handleError(exception: Exception) {
		if (exception is VolleyError) {
			handleVolleyError(exception)
		}
	}

	/**
	 * Suspends until the success or error listener resumes the continuation. A failure resumes
	 * with the VolleyError itself, so callers catch VolleyError rather than ExecutionException.
	 * Cancelling the coroutine also cancels the Volley request.
	 */
	private suspend fun <S, T> awaitRequest(context: Context?, url: String, body: S, classRef: Class<T>): T {
		return suspendCancellableCoroutine { continuation ->
			val successCallback = ResponseListener(continuation)
			val errorListener = ErrorListener(continuation)
			val request = JsonRequest(url, body, classRef, successCallback, errorListener)
			request.setRetryPolicy(AuthRetryPolicy())
			request.setShouldRetryServerErrors(true)
			VolleyQueue.get(context).add(request)

			continuation.invokeOnCancellation {
				request.cancel()
			}
		}
	}

	/**
	 * The isActive check keeps a response that arrives after cancellation from resuming the
	 * continuation a second time.
	 */
	private class ResponseListener<T>(
		private val continuation: CancellableContinuation<T>
	) : Response.Listener<T> {
		override fun onResponse(response: T) {
			if (continuation.isActive) {
				continuation.resume(response)
			}
		}
	}

	private class ErrorListener<T>(
		private val continuation: CancellableContinuation<T>
	) : Response.ErrorListener {
		/**
		 * The same guard as ResponseListener, for errors.
		 */
		override fun onErrorResponse(error: VolleyError) {
			if (continuation.isActive) {
				continuation.resumeWithException(error)
			}
		}
	}

	/**
	 * Runs the network call and vault creation on Dispatchers.IO, then switches to Main for every
	 * callback. The vault is built as soon as the request returns a parsed response, before its
	 * status code is checked. A vault failure is reported as onError(401) whatever the HTTP status
	 * was. Only VolleyError is caught, so other exceptions reach the caller of register.
	 */
	suspend fun register(
		context: Context,
		email: String,
		masterPassword: String,
		encryptedKey: String,
		verifyKey: String,
		encryptedDistinctId: String,
		encryptedFileKey: String,
		responseCallback: AuthCallback
	) = withContext(Dispatchers.IO) {

		IconLoggers.d(tag, "register [ $email,$encryptedKey ]")

		val jsonRequestListener = AuthResponseListener(responseCallback, false)

		val userRegisterPayload = UserRegisterPayload(
			email,
			token(),
			encryptedKey,
			verifyKey,
			encryptedDistinctId,
			encryptedFileKey
		)

		try {
			IconLoggers.d(tag, "register 1 ")

			val pmRegisterPayload = PMRegisterPayload(context, userRegisterPayload)
			val response = awaitRequest(
				context,
				baseUrl + "v2/users",
				pmRegisterPayload,
				PMAuthResponse::class.java
			)

			val createVaultResult: Result<NAInterface> = VaultHelper.createVault(token(), email, masterPassword)

			withContext(Dispatchers.Main) {
				if (createVaultResult.exception != null) {
					responseCallback.onError(401, "Vault creating exception")
				} else {

					val statusCode = response.statusCode
					// On 200 or 201 the auth token is saved and migration is marked completed
					// before onResponse runs, so listeners already see the stored token.
					if (statusCode == 200 || statusCode == 201) {
						SettingsStore.setAuthToken(response.data?.authToken)
						val userDataManager = UserDataManager()
						userDataManager.updateMigrationStatus(
							context, MigrationStatus.MIGRATION_COMPLETED
						)
					}

					jsonRequestListener.onResponse(response)
				}
			}
		} catch (e: VolleyError) {
			withContext(Dispatchers.Main) {
				IconLoggers.d(tag, "register onErrorResponse")
				jsonRequestListener.onErrorResponse(e)
			}
		}
	}

	/**
	 * Queues the session request and returns at once; the result arrives only through the
	 * AuthResponseListener callbacks.
	 */
	fun login(context: Context, email: String, responseCallback: AuthCallback) {
		IconLoggers.d(tag, "login [ $email ]")

		val jsonRequestListener = AuthResponseListener(responseCallback, true)

		val userLoginPayload = UserLoginPayload(email, token())

		val pmLoginPayload = PMLoginPayload(context, userLoginPayload)
		val jsonRequest = JsonRequest(
			baseUrl + "v2/sessions",
			pmLoginPayload,
			PMAuthResponse::class.java,
			jsonRequestListener,
			jsonRequestListener
		)
		addToQueue(context, jsonRequest)
	}

	/**
	 * Sends a PUT to the same users endpoint that register posts to. It authenticates with the
	 * auth token already saved in SettingsStore, not the Connect token.
	 */
	fun updateUserProfile(
		context: Context,
		encryptedKey: String,
		verifyKey: String,
		encryptedFileKey: String?,
		responseCallback: AuthCallback
	) {

		IconLoggers.d(tag, "updateUserProfile [ $encryptedKey ]")

		val jsonRequestListener = AuthResponseListener(responseCallback, false)
		val userUpdatePayload =
			UserUpdatePayload(encryptedKey, verifyKey, encryptedFileKey)
		val pmUpdateUserPayload = PMUpdateUserPayload(
			context,
			SettingsStore.getAuthToken(),
			userUpdatePayload
		)

		val jsonRequest = JsonRequest(
			Request.Method.PUT,
			baseUrl + "v2/users",
			pmUpdateUserPayload,
			PMAuthResponse::class.java,
			jsonRequestListener,
			jsonRequestListener
		)
		addToQueue(context, jsonRequest)


	}

	/**
	 * Returns true only when a response arrives within 4000 ms and its successCode is exactly
	 * "successful". Unlike requestDistinctId, this comparison is case-sensitive. Timeouts and
	 * interrupts simply leave postResponse null.
	 */
	fun sendDataMergeLogs(context: Context, payload: MergeEvent): Boolean {

		IconLoggers.d(tag, "sendDataMergeLogs: $payload")

		val url = baseUrl + "v5/logs"

		val classRef = BaseResponse::class.java
		var postResponse: BaseResponse? = null

		val future = RequestFuture.newFuture<BaseResponse>()

		val jsonRequest = JsonRequest(
			Request.Method.PUT,
			url,
			payload,
			classRef,
			future,
			future
		)

		addToQueue(context, jsonRequest)

		try {
			postResponse = future[4000, TimeUnit.MILLISECONDS]
		} catch (e: InterruptedException) {
		} catch (e: TimeoutException) {
		} catch (e: ExecutionException) {
			handleExecutionFailure(e)
		}

		return postResponse != null && postResponse.successCode == "successful"
	}

	fun validateSession(context: Context, authToken: String): Boolean {
		// The auth token goes into the path and again as the auth_token parameter. The user_agent
		// field joins deviceName, platform and osVersion with semicolons, and %b renders true as
		// "true". Locale.US keeps the formatting independent of the device language.
		val urlTemplate = "%s%s?" +
				"application=%s" +
				"&auth_token=%s" +
				"&client_application[browser]=%s" +
				"&client_application[version]=%s" +
				"&client_application[tag]=%s" +
				"&client_application[platform]=%s" +
				"&client_application[device]=%s" +
				"&client_application[uuid]=%s" +
				"&client_application[product]=%s" +
				"&client_application[user_agent]=%s;%s;%s" +
				"&client_application[isMobile]=%b"

		val url = String.format(
			Locale.US,
			urlTemplate,
			baseUrl + "v2/sessions/",
			authToken,
			"manageme",
			authToken,
			"mobile",
			"2.12",
			"playstore",
			platform,
			AppUtils.getManufacturer(),
			getAndroidId(context),
			"App",
			deviceName,
			platform,
			osVersion,
			true
		)


		val baseResponseClassType = BaseResponse::class.java

		val future = RequestFuture.newFuture<BaseResponse>()

		val baseRequest = BaseGetRequest(url, baseResponseClassType, future, future)
		baseRequest.setRetryPolicy(AuthRetryPolicy())
		VolleyQueue.get(context).add(baseRequest)

		var isValid = false
		// The session counts as valid only for HTTP 200 with status "ok", ignoring case. Every
		// exception leaves isValid false.
		try {
			val baseResponse = future[AuthRetryPolicy.timeoutMs.toLong(), TimeUnit.MILLISECONDS]
			val statusCode = baseResponse.statusCode
			val baseResponseStatus = baseResponse.status
			if (statusCode == 200 && baseResponseStatus.equals("ok", ignoreCase = true)) {
				isValid = true
			}
		} catch (e: Exception) {
			handleError(e)
		}

		return isValid
	}

	/**
	 * Uses the same PUT users endpoint as updateUserProfile; only the payload class differs.
	 */
	fun updateSettings(
		context: Context,
		needUpdateBreachChecks: Boolean,
		responseCallback: AuthCallback
	) {
		val jsonRequestListener = AuthResponseListener(responseCallback)
		val userUpdatesBreachChecks = UserUpdatesBreachChecks(needUpdateBreachChecks)
		val pmSettingsPayload = PWMSettingsPayload(
			context,
			SettingsStore.getAuthToken(), userUpdatesBreachChecks
		)
		val jsonRequest = JsonRequest(
			Request.Method.PUT,
			baseUrl + "v2/users",
			pmSettingsPayload,
			PMAuthResponse::class.java,
			jsonRequestListener,
			jsonRequestListener
		)
		addToQueue(context, jsonRequest)
	}

	fun registerPushToken(context: Context, deviceToken: String): Boolean {
		// TextUtils.isEmpty treats null and "" alike, so there is no request without a saved auth
		// token. The token is then read from SettingsStore a second time for the payload.
		if (TextUtils.isEmpty(SettingsStore.getAuthToken())) {
			return false
		}

		val url = "${baseUrl}v4/push/register"
		val payload = PushTokenPayload(SettingsStore.getAuthToken(), deviceToken)

		val classRef = BaseResponse::class.java
		val future = RequestFuture.newFuture<BaseResponse>()

		val jsonRequest = JsonRequest(url, payload, classRef, future, future)
		addToQueue(context, jsonRequest)

		try {
			val postResponse = future[4000, TimeUnit.MILLISECONDS]
			return postResponse.successCode == "successful"
		} catch (e: InterruptedException) {
		} catch (e: TimeoutException) {
		} catch (e: ExecutionException) {
			// The cause should be either VolleyError or an exception from parseNetworkResponse().
			handleExecutionFailure(e)
		}
		return false
	}

	fun sendOtpResponse(
		context: Context,
		requestId: String,
		otpCode: String,
		otpTimestamp: String,
		otpExpirationTimestamp: String
	): Boolean {
		val url = baseUrl + "v4/push/otp_response"
		val authToken = SettingsStore.getAuthToken()
		// A null approval payload returns false before anything is queued.
		val otpRequest =
			createOTPApprovalResponse(
				context,
				authToken,
				requestId,
				otpCode,
				otpTimestamp,
				otpExpirationTimestamp
			) ?: return false
		val classRef = BaseResponse::class.java
		val future = RequestFuture.newFuture<BaseResponse>()
		val jsonRequest = JsonRequest(url, otpRequest, classRef, future, future)
		addToQueue(context, jsonRequest)
		// Needs both HTTP 200 and a case-insensitive "successful". Any exception, timeout
		// included, becomes false with no error reporting.
		return try {
			val baseResponse = future[4000, TimeUnit.MILLISECONDS]
			baseResponse.statusCode == 200 &&
					baseResponse.successCode.equals("successful", ignoreCase = true)
		} catch (e: Exception) {
			false
		}
	}

	fun fetchSyncStore(context: Context): SyncStoreResponse? {
		// Every call files a report with the crash reporter before the request is built.
		CrashReporter.getInstance().report(RuntimeException("PWM backend called"))

		val future = RequestFuture.newFuture<SyncStoreResponse>()
		val urlTemplate = "%s%s?" +
				"client_application[browser]=%s" +
				"&client_application[version]=%s" +
				"&client_application[tag]=%s" +
				"&client_application[platform]=%s" +
				"&client_application[device]=%s" +
				"&client_application[uuid]=%s" +
				"&client_application[product]=%s" +
				"&client_application[user_agent]=%s;%s;%s" +
				"&client_application[isMobile]=%b" +
				"&auth_token=%s"

		// baseUrl and the path fill the first two %s slots separately. The auth token fills the
		// final slot, after the client_application fields.
		val url = String.format(
			Locale.US,
			urlTemplate,
			baseUrl,
			"v3/syncstore",
			"mobile",
			"2.12",
			"playstore",
			platform,
			AppUtils.getManufacturer(),
			getAndroidId(context),
			"App",
			deviceName,
			platform,
			osVersion,
			true,
			SettingsStore.getAuthToken(),
		)

		val jsonRequest =
			SyncStoreRequest(url, SyncStoreResponse::class.java, future, future)
		jsonRequest.setRetryPolicy(AuthRetryPolicy())
		VolleyQueue.get(context).add(jsonRequest)

		// The ExecutionException branch must come before the general Exception branch because it
		// is a subclass; only that branch goes to ErrorHandler. Timeouts and interrupts are only
		// logged, and every failure path returns null.
		return try {
			val response = future.get(4000, TimeUnit.MILLISECONDS)

			if (response.statusCode == 200 &&
				response.successCode.equals("successful", ignoreCase = true)
			) {
				response

			} else {
				IconLoggers.d(
					tag,
					"syncStoreSync request , ${response.data}"
				)
				null
			}

		} catch (e: ExecutionException) {
			// The cause should be either VolleyError or an exception from parseNetworkResponse().
			handleExecutionFailure(e)
			null
		} catch (e: Exception) {
			IconLoggers.d(tag, "syncStoreSync request , ${e.message}")
			null
		}
	}
}
