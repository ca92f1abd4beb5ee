/*
 * Tears down a signed-in session in two stages: logout clears the vault session right away and
 * queues a LogoutWorker job, while logoutSync does the full teardown under a mutex. logoutSync
 * cancels background jobs and returns early if no login, setup or unfinished logout is recorded.
 * Otherwise it marks the logout as in progress, may end the Oe session remotely, wipes local state
 * through resetLocalState, and tracks and flushes analytics. It then shows a notification or kills
 * the process, depending on the LogoutType. The in-progress flag is set before anything is wiped
 * and is cleared again just before each later return.
 */
package com.brarilia.passwordmanager.logout

import analytics.AnalyticsTracker
import analytics.EventData
import android.content.Context
import android.os.Process
import androidx.work.ListenableWorker
import de.greenrobot.event.EventBus
import com.brarilia.common.backend.LivePingWorker
import com.brarilia.connect.ConnectClient
import com.brarilia.passwordmanager.AppPreferences
import com.brarilia.passwordmanager.PManagerApplication
import com.brarilia.passwordmanager.R
import com.brarilia.passwordmanager.amazoncognito.SyncRecordUtils
import com.brarilia.passwordmanager.authentication.AuthTokenStore
import com.brarilia.passwordmanager.authentication.registerWithConnect
import com.brarilia.passwordmanager.backend.PMRequestHandler
import com.brarilia.passwordmanager.data.filemanager.FileRepository
import com.brarilia.passwordmanager.data.vault.VaultHelper
import com.brarilia.passwordmanager.licensing.LicensingTracking
import com.brarilia.passwordmanager.notifications.NotificationHelper
import com.brarilia.passwordmanager.services.DataFetchingOnChargeWorker
import com.brarilia.passwordmanager.services.LogoutWorker
import com.brarilia.passwordmanager.services.RefreshSecurityStatusCacheOnChargeWorker
import com.brarilia.passwordmanager.services.SendFcmIdWorker
import com.brarilia.passwordmanager.services.mapping.DomainMappingsWorker
import com.brarilia.passwordmanager.tracking.FirebaseEventLogger
import com.brarilia.passwordmanager.tracking.Tracking
import app.di.AppComponentHolder
import app.logout.BooleanState
import app.logout.LogoutEvent
import app.crypto.keystore.KeyStoreManager
import app.crypto.keystore.PidCrypt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject
import prefs.ConnectivityUtil
import settings.SettingsStore
import telemetry.Telemetry
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class LogoutUtils {
    companion object {
        /**
         * Held for the whole body of logoutSync, so two teardowns never interleave; a coroutine
         * Mutex is not reentrant, so nothing inside that block may call logoutSync again.
         */
        private var lock = Mutex()
        private val TAG = LogoutUtils::class.java.simpleName

        /**
         * Event name that trackLogout sends on every logout, with cause and an optional error as
         * properties.
         */
        private val LOGOUT_EVENT = EventData("Logout")

        /**
         * Only the vault session is cleared on the calling thread; the rest is handed to
         * LogoutWorker with the same type and error code.
         */
        fun logout(
            context: Context,
            logoutType: LogoutType,
            errorCode: String? = null
        ) {
            VaultHelper.clearSession()
            LogoutWorker.enqueueLogout(context, logoutType, errorCode)
        }

        @Synchronized
        suspend fun logoutSync(
            context: Context,
            logoutType: LogoutType,
            errorCode: String?
        ): ListenableWorker.Result {
            // Every return inside the locked block, including the early exit, reports success to
            // WorkManager.
            return lock.withLock {
                // Runs before the entry check, so scheduled jobs are cancelled and local files
                // removed even when there is nothing to log out.
                cancelBackgroundWork(context)
                // Proceeds only if a login at Oe, a finished setup or an earlier unfinished logout
                // is recorded; otherwise there is no session to tear down.
                if (!(AppPreferences.isLogoutInProgress(context) || AppPreferences.isUserLoggedInAtOe(
                        context
                    ) || AppPreferences.isSetupComplete(context))
                ) {
                    return@withLock ListenableWorker.Result.success()
                }
                // Marks the teardown as running before anything is wiped; this flag is one of the
                // conditions tested just above.
                AppPreferences.setLogoutInProgress(
                    context,
                    true
                )
                AppComponentHolder.clearSessionComponent()
                // The remote Oe session is left alone for an invalid token, an external command or
                // a deleted account; for example, KEY_CHANGED gives true and UNAUTHORIZED_TOKEN
                // gives false.
                val closeOeSession = !(logoutType == LogoutType.UNAUTHORIZED_TOKEN ||
                            logoutType == LogoutType.EXTERNAL_COMMAND ||
                            logoutType == LogoutType.ACCOUNT_DELETED)
                val eraseAllSyncedData = logoutType == LogoutType.DATASTORAGE_EXCEPTION
                if (logoutType == LogoutType.DATASTORAGE_EXCEPTION) {
                    FirebaseEventLogger.logDataStorageException(context)
                }

                // Read the auth token before the local state is cleared
                val authToken = SettingsStore.getAuthToken()

                // The remote logout runs before resetLocalState, while ConnectClient still holds
                // its tokens.
                if (ConnectivityUtil.isConnected(context)
                    && closeOeSession
                ) {
                    ConnectClient.oeLogout()
                }

                // Reset all local state
                resetLocalState(context)

                // Tracking
                Tracking.identifyPostLogin(context, null)

                if (ConnectivityUtil.isConnected(context) && closeOeSession) {
                    // Uses the token captured earlier, because resetLocalState has already cleared
                    // it from SettingsStore.
                    PMRequestHandler.validateSession(context, authToken)
                }

                trackLogout(logoutType.cause, errorCode)
                // Both trackers are flushed here, before any branch below can end the process.
                AnalyticsTracker.getInstance().flush()
                Telemetry.getInstance().flush()
                when (logoutType) {
                    LogoutType.EXTERNAL_COMMAND -> {
                        NotificationHelper(context).showGenericNotification(
                            R.string.logged_out,
                            R.string.logged_out_notification_msg
                        )
                    }
                    LogoutType.ACCOUNT_DELETED -> {
                        NotificationHelper(context).showGenericNotification(
                            R.string.notification_account_deleted_title,
                            R.string.notification_account_deleted_msg
                        )
                    }
                    // This branch skips the final log line and the BooleanState post, and ends by
                    // killing the process.
                    LogoutType.DATASTORAGE_EXCEPTION -> {
                        // Clear the logout-in-progress flag
                        AppPreferences.setLogoutInProgress(context, false)

                        // Kill the process
                        GlobalScope.launch(Dispatchers.IO) {
                            // The coroutine outlives this call: the success result is returned
                            // first, and the process is killed roughly one second later.
                            delay(1000)
                            android.util.Log.i(
                                TAG,
                                "finished: android.os.Process.myPid: $errorCode"
                            )
                            Process.killProcess(Process.myPid())
                        }

                        return@withLock ListenableWorker.Result.success()
                    }
                    else -> {
                        // No-op to satisfy when statement
                    }
                }

                android.util.Log.i(TAG, "finished $errorCode")
                AppPreferences.setLogoutInProgress(context, false)
                val eraseAllSyncedDataBoolean = eraseAllSyncedData
                // Subscribers learn whether synced data should be erased; the post happens only
                // after the in-progress flag is cleared.
                EventBus.getDefault().post(BooleanState(eraseAllSyncedDataBoolean))

                return@withLock ListenableWorker.Result.success()
            }
        }

        /**
         * Stops the charge-triggered, token-upload, ping, cache-refresh and mapping jobs, and
         * deletes FileRepository's local files, so none of them keeps working on the session being
         * removed.
         */
        fun cancelBackgroundWork(context: Context) {
            DataFetchingOnChargeWorker.cancelChargeWork(context)
            SendFcmIdWorker.cancelTokenUpload(context)
            LivePingWorker.cancelLivePing(context)
            RefreshSecurityStatusCacheOnChargeWorker.cancelCacheRefresh(context)
            DomainMappingsWorker.cancelScheduledWork(context)
            FileRepository.clearLocalFiles(context)
        }

        /**
         * Wipe all local session- and user-scoped state.
         */
        fun resetLocalState(context: Context) {
            AppPreferences.resetPreferences(context)
            PidCrypt.clearCache()
            SettingsStore.clearAuthToken()
            SettingsStore.clearKey()
            SettingsStore.clearVerifyKey()
            SettingsStore.clearFileKeyBackend()
            SettingsStore.disableBiometricUnlock()
            SettingsStore.resetUnlockLastTimestamp()
            SettingsStore.resetUnlockGracePeriod()
            SettingsStore.clearEmbargoStatus()
            KeyStoreManager.resetKeys()
            SyncRecordUtils.clearStores()
            ConnectClient.clearTokens()
            AuthTokenStore.clearAll()
            app.security2.SettingsStore.setUserProfile("")
            // Registration with Connect comes after ConnectClient.clearTokens and
            // AuthTokenStore.clearAll, so it starts from an empty token state.
            registerWithConnect(context)
            // Posted only after every store above is cleared, so LogoutEvent subscribers see the
            // wiped state.
            EventBus.getDefault().post(LogoutEvent())
            Tracking.trackSessionInfo(
                context, false,
                LicensingTracking.LicenseType.FREE
            )
        }

        /**
         * Builds the Logout properties with cause always and error only when it is non-null. If a
         * JSONException is thrown, it is logged and neither the event nor the session info is
         * sent.
         */
        fun trackLogout(cause: String?, error: String?) {
            val properties = JSONObject()
            try {
                properties.put("cause", cause)
                if (error != null) {
                    properties.put("error", error)
                }

                AnalyticsTracker.getInstance()
                    .trackWithProperties(LOGOUT_EVENT, properties)

                // Reports the session as logged out with a free license, the same report that ends
                // resetLocalState.
                Tracking.trackSessionInfo(
                    PManagerApplication.instance, false,
                    LicensingTracking.LicenseType.FREE
                )
                android.util.Log.d(
                    TAG,
                    "Tracked event: " + LOGOUT_EVENT + " - cause = " + cause
                )
            } catch (e: JSONException) {
                android.util.Log.e(TAG, "${e.message}")
            }
        }
    }

    /**
     * Each cause string becomes the cause property of the Logout event through trackLogout. In
     * logoutSync the constant also decides whether the Oe session is closed, which notification is
     * shown and whether the process is killed.
     */
    enum class LogoutType private constructor(val cause: String) {
        USER_REQUESTED("logout"),
        TOO_MANY_UNLOCK_ATTEMPTS("too many unlock attempts"),
        EXTERNAL_COMMAND("logout notification"),
        ACCOUNT_DELETED("deleteUser"),
        DATASTORAGE_EXCEPTION("data storage exception"),
        DECRYPTION_ERROR("decryption error"),
        NO_KEY_RECEIVED_FROM_SERVER("no key received from server"),
        KEY_CHANGED("master password changed"),
        UNAUTHORIZED_TOKEN("invalid token"),
        UNAUTHORIZED_OE_TOKEN("invalid oe token"),
        MISMATCH_AUTH_TOKENS("mismatch tokens"),
        UNKNOWN_TOKEN_EXPIRED("unknown token expired"),
        PARTIAL_LOGOUT("recovering from a partial logout"),
        USER_PROFILE_ERROR("inconsistent user profile"),
        UNKNOWN("other");
    }
}
