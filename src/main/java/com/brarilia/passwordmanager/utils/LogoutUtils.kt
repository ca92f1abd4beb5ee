/*
 * Tears down a user's session at logout. It clears local credentials, keys, caches, preferences,
 * scheduled background work and the tracking identity, then posts a LogoutEvent. Depending on the
 * cause, it may also notify the backend, show a notification or restart the app, and it ends by
 * reporting the cause to tracking. LogoutType travels as a Serializable Intent extra: the Intent
 * overload reads it back, and startLogoutService picks a service class by API level to run the
 * synchronous logout off the main thread.
 */
package com.brarilia.passwordmanager.utils

import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.annotation.WorkerThread
import com.brarilia.common.tracking.TrackingEvent
import com.brarilia.common.tracking.TrackingManager
import com.brarilia.common.utils.NetworkUtils
import com.brarilia.passwordmanager.AccountDataManager
import com.brarilia.passwordmanager.AppReset
import com.brarilia.passwordmanager.CacheManager
import com.brarilia.passwordmanager.R
import com.brarilia.passwordmanager.Tracking
import com.brarilia.passwordmanager.amazoncognito.CognitoSession
import com.brarilia.passwordmanager.authentication.Authenticator
import com.brarilia.passwordmanager.backend.BackendClient
import com.brarilia.passwordmanager.data.AccountDataStore
import com.brarilia.passwordmanager.encryption.EncryptionHelper
import com.brarilia.passwordmanager.encryption.KeyManager
import com.brarilia.passwordmanager.events.LogoutEvent
import com.brarilia.passwordmanager.notification.NotificationBuilder
import com.brarilia.passwordmanager.amazoncognito.services.DataFetchingOnChargeTaskService
import com.brarilia.passwordmanager.services.LogoutIntentService
import com.brarilia.passwordmanager.services.LogoutJobIntentService
import com.brarilia.passwordmanager.services.MappingManifestService
import com.brarilia.passwordmanager.session.SessionManager
import com.google.android.gms.gcm.GcmNetworkManager
import de.greenrobot.event.EventBus
import org.json.JSONException
import org.json.JSONObject
import java.io.Serializable

/**
 * Helper class to manage user logout.
 */
class LogoutUtils {

    /**
     * Types of logout causes
     */
    enum class LogoutType constructor(val cause: String) {
        /**
         * Each cause string becomes the "cause" value of the Logout tracking event sent at the end
         * of logoutSync.
         */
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
        UNKNOWN("other")
    }

    companion object {
        private val TAG = LogoutUtils::class.java.simpleName
        private const val CAUSE = "cause"
        /**
         * Key under which a LogoutType is stored as a Serializable extra; the Intent overload of
         * logoutSync reads it back with this same key.
         */
        const val LOGOUT_TYPE_EXTRA = "LogoutType"
        private val EVENT_LOGOUT = TrackingEvent("Logout")

        /**
         * Synchronized logout. Must to be called from a background thread!
         */
        @WorkerThread
        fun logoutSync(context: Context, logoutType: LogoutType) {
            // Only UNAUTHORIZED_TOKEN, EXTERNAL_COMMAND and ACCOUNT_DELETED skip the backend call,
            // and only DATASTORAGE_EXCEPTION deletes the database and flags a rebuild in the
            // posted LogoutEvent.
            var shouldCallBackend = true
            var needDatabaseRebuild = false
            if (logoutType == LogoutType.UNAUTHORIZED_TOKEN ||
                    logoutType == LogoutType.EXTERNAL_COMMAND ||
                    logoutType == LogoutType.ACCOUNT_DELETED) {
                shouldCallBackend = false
            } else if (logoutType == LogoutType.DATASTORAGE_EXCEPTION) {
                needDatabaseRebuild = true
                AccountDataManager.deleteDatabase(context)
            }
            // The email is read before clearEmail runs so it can still be passed to
            // BackendClient.logout further down.
            val email = SessionManager.getEmail()
            EncryptionHelper.reset()
            SessionManager.clearEmail()
            SessionManager.clearToken()
            SessionManager.clearUserData()
            AppReset.clearPreferences(context)
            KeyManager.clearKeys()
            Authenticator.clearSession()
            CognitoSession.clear()
            Authenticator.signOut()
            CacheManager.clear(context)
            AccountDataStore.clear()
            Tracking.setUserId(context, null)
            MappingManifestService.cancel(context)
            GcmNetworkManager.getInstance(context)
                    .cancelTask(DataFetchingOnChargeTaskService.getTaskTag(), DataFetchingOnChargeTaskService::class.java)
            // Posted only after all local state is cleared, so subscribers already see a
            // signed-out session; the flag is true only for DATASTORAGE_EXCEPTION.
            EventBus.getDefault().post(LogoutEvent(needDatabaseRebuild))

            // For example, USER_REQUESTED while offline clears local state but sends nothing to
            // the backend, and ACCOUNT_DELETED never calls it even when online.
            if (NetworkUtils.isNetworkAvailable(context) && shouldCallBackend) {
                BackendClient.logout(context, email)
            }
            when (logoutType) {
                LogoutType.EXTERNAL_COMMAND -> {
                    NotificationBuilder(context).show(R.string.logout_notif_title, R.string.logout_notif_desc)
                }
                LogoutType.ACCOUNT_DELETED -> {
                    NotificationBuilder(context).show(R.string.account_deleted_notif_title,
                            R.string.account_deleted_notif_desc)
                }
                LogoutType.DATASTORAGE_EXCEPTION -> {
                    // The current process is killed right after the restart is requested, so for
                    // this type the tracking code below is never reached.
                    AppReset.restartApp(context)
                    android.os.Process.killProcess(android.os.Process.myPid())
                }
                else -> {
                }
            }

            val logoutValue = logoutType.cause

            // If building the JSON payload throws, the Logout event is skipped and the logout
            // still counts as complete.
            val data = JSONObject()
            try {
                data.put(CAUSE, logoutValue)
                TrackingManager.getInstance().trackEvent(EVENT_LOGOUT, data)
            } catch (e: JSONException) {
                // the logout event is simply not reported
            }
        }

        fun logoutSync(
                context: Context,
                intent: Intent
        ) {
            // Falls back to UNKNOWN when the extra is missing or holds anything other than a
            // LogoutType, so logout always proceeds.
            var logoutType = LogoutType.UNKNOWN
            val extra: Serializable? = intent.getSerializableExtra(LOGOUT_TYPE_EXTRA)
            if (extra is LogoutType) {
                logoutType = extra
            }
            logoutSync(context, logoutType)
        }

        fun startLogoutService(context: Context, logoutType: LogoutType) {
            // On API 26 and above, work is enqueued through the job-based service; older versions
            // start the plain intent service directly.
            if (Build.VERSION.SDK_INT >= 26) {
                LogoutJobIntentService.enqueueWork(context, logoutType)
            } else {
                LogoutIntentService.start(context, logoutType)
            }
        }
    }
}
