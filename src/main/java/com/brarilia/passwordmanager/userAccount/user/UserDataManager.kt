/*
 * Wraps the backend calls for one user account: PIN verification against key material held on the
 * server, storage quota lookups with a cached fallback, reading and updating migration status,
 * fetching auth tokens, dashboard links, account reset and region checks. Every backend call goes
 * through one lazily built Retrofit service and takes the auth token from SettingsStore and the
 * access token from PMRequestHandler. Results are written back to SettingsStore or AppPreferences.
 * Asynchronous calls report through callbacks, blocking ones use execute, and suspend functions
 * switch dispatcher first. The PIN flow starts in verifyPin; LoginResponseCallback then stores the
 * keys and sets this instance's pinVerified flag.
 */
package com.brarilia.passwordmanager.userAccount.user

import android.content.Context
import app.crypto.keystore.CryptoHelper
import app.di.AppComponentHolder
import com.brarilia.passwordmanager.AppPreferences
import com.brarilia.passwordmanager.PManagerApplication
import com.brarilia.passwordmanager.backend.PMRequestHandler
import com.brarilia.passwordmanager.backend.models.PMAuthResponse
import com.brarilia.passwordmanager.backend.models.PMFetchUserDataPayload
import com.brarilia.passwordmanager.backend.models.PMMigrationStatus
import com.brarilia.passwordmanager.backend.models.PMMigrationStatusUpdatePayload
import com.brarilia.passwordmanager.backend.models.ResetAccountPayload
import com.brarilia.passwordmanager.backend.models.StorageUsagePayload
import com.brarilia.passwordmanager.backend.models.auth.TokenRefreshPayload
import com.brarilia.passwordmanager.backend.models.auth.UserLoginPayload
import com.brarilia.passwordmanager.backend.models.isSuccessful
import com.brarilia.passwordmanager.backend.retrofit.DashboardClient
import com.brarilia.passwordmanager.backend.retrofit.HibpApiClient
import com.brarilia.passwordmanager.backend.retrofit.IpPingClient
import com.brarilia.passwordmanager.backend.retrofit.PWMApiService
import com.brarilia.passwordmanager.tracking.TrackingEvents
import com.brarilia.passwordmanager.tracking.logEvent
import com.brarilia.passwordmanager.utils.AppUtils
import com.brarilia.passwordmanager.utils.error.PWMException
import com.brarilia.passwordmanager.utils.migration.MigrationStatus
import com.lanretro.vault.Result
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.ResponseBody
import prefs.ConnectivityUtil
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import settings.SettingsStore
import java.io.IOException

class UserDataManager {

    private val tag = UserDataManager::class.java.simpleName

    /**
     * Each manager instance builds its own service client on first use, not at construction.
     */
    private val pwmApiService: PWMApiService by lazy {
        HibpApiClient.createPWMClient()
    }

    /**
     * Per-instance state that only LoginResponseCallback sets, after a derived key matches;
     * nothing in this class sets it back to false.
     */
    private var pinVerified = false

    /**
     * Sends the PIN nowhere; it fetches the user's key data and hands the PIN to
     * LoginResponseCallback, which reports to networkResponseCallback later on Retrofit's callback
     * thread.
     */
    fun verifyPin(context: Context, pin: String, networkResponseCallback: ResultCallback) {
        // Once an earlier call has verified a PIN, its key is stored and the local check decides, so
        // later calls skip the network and report BadPasswordException straight away.
        if (!pinVerified) {
            val token = generateToken(context)
            val authToken = SettingsStore.getAuthToken()
            val payload = PMFetchUserDataPayload(context, authToken, token)
            pwmApiService.fetchUserData(payload)
                .enqueue(LoginResponseCallback(networkResponseCallback, this, pin))
        } else
            networkResponseCallback.onError(PWMException.BadPasswordException())
    }

    /**
     * Blocks the calling thread, and execute can throw IOException on transport failure; a null
     * result means the HTTP call or the body's own status was not successful.
     */
    @Throws(IOException::class)
    fun getFreeSpaceBytes(): Long? {
        val authToken = SettingsStore.getAuthToken()
        val tokenValue = PMRequestHandler.getToken()
        val storageUsagePayload = StorageUsagePayload(authToken, tokenValue)
        val storageUsageResponse = pwmApiService.fetchFreeSpace(storageUsagePayload).execute()
        // Both the HTTP status and the body's success flag must pass before the data field is
        // read.
        if (storageUsageResponse.isSuccessful && storageUsageResponse.body()?.isSuccessful() == true) {
            val bytesLimit = storageUsageResponse.body()!!.data.bytesLimit
            val bytesUsed = storageUsageResponse.body()!!.data.bytesUsed
            AppPreferences.setStorageLimits(
                PManagerApplication.instance, bytesLimit, bytesUsed
            )
            // The quota is also cached first, so getStorageInfo can fall back to it offline; for
            // example, a limit of 1000 and 250 used returns 750.
            return bytesLimit - bytesUsed
        }
        return null
    }

    /**
     * The first value says whether the numbers are fresh from the server (true) or cached in
     * AppPreferences (false); the other two are limit and used bytes, in that order.
     */
    fun getStorageInfo(): Triple<Boolean, Long?, Long?> {
        val isOnline = ConnectivityUtil.isConnected(PManagerApplication.instance)
        // Only an explicit false skips the network; a null connectivity result still tries the
        // request.
        if (isOnline == false) {
            val totalStorage = AppPreferences.getTotalStorage(PManagerApplication.instance)
            return Triple(false, totalStorage.first, totalStorage.second)
        }

        val authToken = SettingsStore.getAuthToken()
        val tokenValue = PMRequestHandler.getToken()
        val storageUsagePayload = StorageUsagePayload(authToken, tokenValue)
        // A transport failure falls back to the cached pair instead of throwing, unlike
        // getFreeSpaceBytes.
        val storageUsageResponse = try {
            pwmApiService.fetchFreeSpace(storageUsagePayload).execute()
        } catch (e: IOException) {
            val totalStorage = AppPreferences.getTotalStorage(PManagerApplication.instance)
            return Triple(false, totalStorage.first, totalStorage.second)
        }
        if (storageUsageResponse.isSuccessful && storageUsageResponse.body()?.isSuccessful() == true) {
            val bytesLimit = storageUsageResponse.body()!!.data.bytesLimit
            val bytesUsed = storageUsageResponse.body()!!.data.bytesUsed
            AppPreferences.setStorageLimits(
                PManagerApplication.instance, bytesLimit, bytesUsed
            )
            return Triple(true, bytesLimit, bytesUsed)
        } else {
            val totalStorage = AppPreferences.getTotalStorage(PManagerApplication.instance)
            return Triple(false, totalStorage.first, totalStorage.second)
        }
    }

    suspend fun fetchMigrationStatus(context: Context): String? {
        val migrationStatus = fetchMigrationStatusData(context)
        // Any failure, including the 401/403 path that refreshes the token, maps to null, so null
        // means "unknown" rather than "not started".
        return if (migrationStatus.exception != null) {
            null
        } else {
            // A successful response without a status counts as not started.
            migrationStatus.result?.status ?: MigrationStatus.MIGRATION_NOT_STARTED.status
        }
    }

    /**
     * Runs the request on the IO dispatcher; a success wraps a possibly null status, and every
     * failure becomes a Result carrying an exception.
     */
    suspend fun fetchMigrationStatusData(context: Context): Result<PMMigrationStatus> = withContext(Dispatchers.IO) {
        val tokenValue = PMRequestHandler.getToken()
        val authToken = SettingsStore.getAuthToken()
        val payload = PMFetchUserDataPayload(context, authToken, tokenValue)
        val response = pwmApiService.fetchUserDataSync(payload)
        if (response.isSuccessful && response.body() != null) {
            Result(response.body()?.data?.user?.migrationStatus)
        } else if (response.code() != 401 && response.code() != 403) {
            Result(exception = IllegalStateException())
        } else {
            // Authorization failed: store a fresh auth token for the next attempt
            refreshAuthToken(context)?.data?.authToken?.let { authToken ->
                tag
                SettingsStore.setAuthToken(authToken)
            }
            // This call still fails after a refresh; only a later call uses the newly stored
            // token.
            Result(exception = IllegalStateException())
        }
    }

    /**
     * The asynchronous form of refreshAuthToken; if the service returns no Call, the callback is
     * never invoked.
     */
    fun requestAuthToken(context: Context, callback: Callback<PMAuthResponse>) {
        val email = AppComponentHolder.getAppComponent().dataRepo.currentEmail()
        // Logs in with the Connect access token as the password, like refreshAuthToken below.
        val password = generateToken(context)
        val userLoginPayload = UserLoginPayload(email, password)
        val tokenRefreshPayload = TokenRefreshPayload(context, userLoginPayload)
        pwmApiService.fetchAuthToken(tokenRefreshPayload)?.enqueue(callback)
    }

    /* Synchronously get the auth token for usage */
    fun refreshAuthToken(context: Context): PMAuthResponse? {
        val email = AppComponentHolder.getAppComponent().dataRepo.currentEmail()
        val password = PMRequestHandler.getToken()
        val userLoginPayload = UserLoginPayload(email, password)
        val tokenRefreshPayload = TokenRefreshPayload(context, userLoginPayload)
        // Blocks the thread, and runCatching turns any exception, network ones included, into
        // null, as it does a missing body.
        return runCatching {
            pwmApiService.fetchAuthToken(tokenRefreshPayload)?.execute()?.body()
        }.getOrNull()
    }

    /**
     * Runs on the Main dispatcher and prefixes the token as a Bearer credential; the URL is read
     * from data.attributes.url, and a missing step or any exception gives null.
     */
    suspend fun getDashboardLink(oeToken: String, section: String, language: String): String? =
        withContext(Dispatchers.Main) {
            val authToken = "Bearer $oeToken"
            try {
                val response = DashboardClient.getClient().getDashboardLink(
                    bearerToken = authToken, screen = section, language = language
                )
                response.body()?.getAsJsonObject("data")?.getAsJsonObject("attributes")?.get("url")?.asString
            } catch (e: Exception) {
                null
            }
        }

    /**
     * Pins the dashboard section to the profile tab.
     */
    suspend fun getProfileLink(oeToken: String, language: String): String? {
        return getDashboardLink(oeToken, "/dashboard/my-account/tabs/profile", language)
    }

    /**
     * Pins the dashboard section to the plans tab.
     */
    suspend fun getPlansLink(oeToken: String, language: String): String? {
        return getDashboardLink(oeToken, "/dashboard/renewal/tabs/plans", language)
    }

    /**
     * The context is unused; this returns the same access token that refreshAuthToken sends as its
     * password.
     */
    fun generateToken(context: Context): String {
        return PMRequestHandler.getToken()
    }

    /**
     * Sends the access token together with the current environment; the result reaches
     * resetAccountCallback asynchronously.
     */
    fun resetAccount(context: Context, resetAccountCallback: ActionCallback) {
        val accessToken = generateToken(context)
        val environment = AppUtils.getEnvironment()
        val resetAccountPayload = ResetAccountPayload(accessToken, environment)
        pwmApiService.resetAccount(resetAccountPayload)
            ?.enqueue(ResetAccountResponseCallback(resetAccountCallback))
    }

    class ResetAccountResponseCallback(private val actionCallback: ActionCallback) :
        Callback<ResponseBody?> {
        override fun onResponse(
            call: Call<ResponseBody?>, response: Response<ResponseBody?>
        ) {
            // onSuccess signals a successful reset. onError is called both for HTTP errors and for
            // transport failures in onFailure.
            if (response.isSuccessful) actionCallback.onSuccess()
            else actionCallback.onError()
        }

        override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
            actionCallback.onError()
        }
    }

    /**
     * The suspend service call returns a response whose HTTP success is reported back; the
     * tracking event is logged whether or not the update succeeded.
     */
    suspend fun updateMigrationStatus(
        context: Context,
        status: MigrationStatus?,
        reason: String = "",
        httpStatus: Int? = null
    ): Boolean {
        val authToken = SettingsStore.getAuthToken()
        val payload = PMMigrationStatusUpdatePayload(authToken, status, reason, context)
        val isSuccess = pwmApiService.updateMigrationStatus(payload).isSuccessful
        // With a null status no event is logged; with a status and httpStatus 500, the properties
        // are status plus error_code "500".
        status?.run {
            val properties =
                mutableMapOf("status" to this.status).apply { httpStatus?.let { put("error_code", it.toString()) } }
            logEvent(TrackingEvents.migrationStatusChanged, properties)
        }
        return isSuccess
    }

    /**
     * Does the actual PIN check for verifyPin, keeping the PIN only until the response arrives.
     */
    class LoginResponseCallback(
        private val resultCallback: ResultCallback, private val manager: UserDataManager, private val pin: String
    ) : Callback<PMAuthResponse?> {
        override fun onResponse(call: Call<PMAuthResponse?>, response: Response<PMAuthResponse?>) {
            if (response.isSuccessful) {
                val userModel = response.body()?.data?.user
                if (userModel != null) {
                    // The PIN counts as correct when the key derived from it equals the value
                    // deriveVerifyKey gives for the server's verifyKey and that derived key; a
                    // null derivation is treated as a wrong PIN.
                    val derivedKey = CryptoHelper.deriveKey(pin, userModel.key)
                    if (derivedKey != null && derivedKey.contentEquals(
                            CryptoHelper.deriveVerifyKey(
                                userModel.verifyKey, derivedKey
                            )
                        )
                    ) {
                        // Both keys are stored before pinVerified is set and success is reported,
                        // so success callers can read them at once.
                        SettingsStore.setKey(userModel.key)
                        SettingsStore.setFileKeyBackend(userModel.fileKey)
                        manager.pinVerified = true
                        manager.tag
                        resultCallback.onSuccess()
                    } else {
                        manager.tag
                        resultCallback.onError(PWMException.BadPasswordException())
                    }
                }
            } else {
                // HTTP errors and transport failures both map to NetworkException, which keeps
                // them apart from a wrong PIN.
                resultCallback.onError(PWMException.NetworkException())
            }
        }

        override fun onFailure(call: Call<PMAuthResponse?>, t: Throwable) {
            resultCallback.onError(PWMException.NetworkException())
        }

    }

    companion object {

        /**
         * Reads only the stored value and makes no network call.
         */
        fun getEmbargoStatus(): EmbargoStatus {
            val embargoStatus = SettingsStore.getEmbargoStatus()
            return EmbargoStatus.fromValue(embargoStatus)
        }

        /**
         * Only a response whose code equals RESTRICTED_COUNTRY's code gives a restriction; other
         * error codes and any exception give ALLOWED.
         */
        suspend fun getIpPingStatus(): EmbargoStatus = withContext(Dispatchers.IO) {
            return@withContext try {
                val client = IpPingClient.getClient()

                val response = client.ping()

                if (response.isSuccessful) {
                    EmbargoStatus.ALLOWED
                } else {
                    if (response.code() == EmbargoStatus.RESTRICTED_COUNTRY.code) {
                        EmbargoStatus.RESTRICTED_COUNTRY
                    } else {
                        EmbargoStatus.ALLOWED
                    }
                }
            } catch (e: Exception) {
                EmbargoStatus.ALLOWED
            }
        }

        /**
         * Recomputed from storage on each read; it does not run the IP ping.
         */
        val isAllowed: Boolean
            get() {
                val embargoStatus = SettingsStore.getEmbargoStatus()
                return EmbargoStatus.fromValue(embargoStatus) == EmbargoStatus.ALLOWED
            }
    }
}
