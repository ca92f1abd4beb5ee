package com.brarilia.passwordmanager.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.text.TextUtils
import autofill.AutofillMonitor
import com.brarilia.passwordmanager.PManagerApplication
import com.brarilia.passwordmanager.activities.LockAppCompatActivity
import com.brarilia.passwordmanager.authentication.activities.LockScreenActivity
import com.brarilia.passwordmanager.backend.models.PMAuthResponse
import com.brarilia.passwordmanager.data.vault.VaultHelper
import com.brarilia.passwordmanager.logout.LogoutUtils
import com.brarilia.passwordmanager.userAccount.user.UserDataManager
import app.crypto.keystore.KeyStoreManager
import app.di.AppComponentHolder
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import settings.SettingsStore

class LockUtils {

    companion object {
        @Suppress("unused") private val TAG: String = LockUtils::class.java.simpleName

        /**
         * True while the app is locked: set by the lock calls and once the grace period has run out
         * since the last activity, cleared once keys are stored on unlock.
         */
        @Volatile
        private var lockTag = true

        @JvmStatic
        fun getTag(): Boolean {
            updateLockState()
            return lockTag
        }

        @JvmStatic
        fun hasTag(): Boolean = getTag()

        @JvmStatic
        fun isLocked(): Boolean = getTag()

        /** Locks when the grace period has run out since the last activity. */
        @JvmStatic
        fun updateLockState() {
            if (isSessionExpired) lockTag = true
        }

        /** Keeps the unlocked keys, marks the app unlocked and starts a new session. */
        @JvmStatic
        fun storeKeys(context: Context, key: String?, fileKey: String?) {
            KeyStoreManager.updateKeys(key, fileKey)
            onUnlocked()
        }

        @JvmStatic
        fun unlockWithKeys(context: Context, key: String?, fileKey: String?) = storeKeys(context, key, fileKey)

        @JvmStatic
        fun onUnlocked() {
            lockTag = false
            touchSession()
        }

        /** When locked or [needsUnlock]: marks the app locked and opens the lock screen unless it is showing. */
        @JvmStatic
        fun lockIfNeeded(context: Context, showKeyboard: Boolean, needsUnlock: Boolean) {
            if (!needsUnlock && !getTag()) return
            lockTag = true
            if (!LockAppCompatActivity.isLockScreenShowing()) launchLockScreen(context, showKeyboard)
        }

        /** Closes the vault and marks the app locked, without opening the lock screen. */
        @JvmStatic
        fun clearAll() {
            logoutAndClear()
            lockTag = true
        }

        @JvmStatic
        fun lockApp(context: Context, showKeyboard: Boolean) {
            clearAll()
            if (!LockAppCompatActivity.isLockScreenShowing()) launchLockScreen(context, showKeyboard)
        }

        @JvmStatic
        fun lockApplication(context: Context) = lock(context)

        @JvmStatic
        fun lock(context: Context) {
            lockTag = true
            logout(context)
        }

        @JvmStatic
        fun resetLockTimer() = touchSession()

        /**
         * After logoutAndClear the timestamp is 0, so the elapsed time equals the current epoch
         * time and the session counts as expired for any realistic grace period.
         */
        val isSessionExpired: Boolean
            get() = System.currentTimeMillis() - SettingsStore.getUnlockLastTimestamp() >= SettingsStore.getUnlockGracePeriod()

        @JvmOverloads
        fun launchLockScreen(context: Context, showKeyboard: Boolean, autoDisplayBiometricPrompt: Boolean = false) {
            // Never started from autofill and never carries a distinct id.
            openLockScreen(context, showKeyboard, false, null, autoDisplayBiometricPrompt)
        }

        @JvmOverloads
        fun openLockScreen(
            context: Context,
            showKeyboard: Boolean,
            startFromAutofill: Boolean = false,
            distinctId: String? = null,
            autoDisplayBiometricPrompt: Boolean = false
        ) {
            val i = Intent(context, LockScreenActivity::class.java)
            i.putExtra("extra_showkeyboard", showKeyboard)
            i.putExtra("start_from_autofill", startFromAutofill)
            i.putExtra("extra_auto_display_biometric_prompt", autoDisplayBiometricPrompt)
            // Null and "" both leave the extra out, so the lock screen sees no distinct id at all.
            if (!TextUtils.isEmpty(distinctId)) {
                i.putExtra("distinct_id", distinctId)
            }
            // NEW_TASK allows starting from a non-activity context; CLEAR_TASK removes the
            // existing task, so back cannot return to screens behind the lock.
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            context.startActivity(i)
        }

        /**
         * Starts the lock screen from an activity and awaits its result.
         */
        fun openLockScreenForResult(activity: Activity, showKeyboard: Boolean, startFromAutofill: Boolean) {
            val i = Intent(activity, LockScreenActivity::class.java)
            i.putExtra("extra_showkeyboard", showKeyboard)
            i.putExtra("start_from_autofill", startFromAutofill)
            // Request code 7643 must match the check in the caller's onActivityResult. No clear
            // flags are set, so the calling activity stays alive to receive the result.
            activity.startActivityForResult(i, 7643)
        }

        /**
         * Clears the login component, closes the vault, dismisses autofill dialogs and resets the last activity.
         */
        fun logoutAndClear() {
            AppComponentHolder.clearLoginComponent()
            VaultHelper.closeVault()
            AutofillMonitor.getInstance().dismissDialogs()
            PManagerApplication.instance.apply {
                // Timestamp 0 makes isSessionExpired true on the next check.
                setLastActivity(0L)
            }
            LockAppCompatActivity.setLockScreenShowing(false)
        }

        /**
         * Lock down the system and switch to lock screen
         *
         * @param context the context
         */
        fun logout(context: Context) {
            logoutAndClear()
            if (!LockAppCompatActivity.isLockScreenShowing()) {
                launchLockScreen(context, false)
            }
        }

        /**
         * Renews the session by setting the last activity timestamp to the current time.
         */
        fun refreshSession(context: Context, encKey: String, authToken: String?) {
            touchSession()
        }


        /**
         * System was interacted with by the user.
         */
        fun touchSession() {
            setLastActivity(System.currentTimeMillis())
        }

        /**
         * Set Preference for timestamp of last successful session activity (unlock/user interaction)
         *
         * @param timeStamp last system activity
         */
        fun setLastActivity(timeStamp: Long) {
            SettingsStore.setUnlockLastTimestamp(timeStamp)
        }

        fun handleKeyChange(context: Context, keyChangeData: String?) {
            if (keyChangeData == null) {
                LogoutUtils.logout(context, LogoutUtils.LogoutType.KEY_CHANGED)
                return
            }

            // Requires "key", "verify_key" and "key2"; a missing field or malformed data throws
            // JSONException to the caller.
            val keyChangedJson = JSONObject(keyChangeData)
            val key = keyChangedJson["key"].toString()
            val verifyKey = keyChangedJson.getString("verify_key")
            val key2 = keyChangedJson.getString("key2")

            //noinspection UnnecessaryLocalVariable
            val previousKey = verifyKey

            val currentKey = SettingsStore.getVerifyKey()
            // The new keys are stored only when the sent verify key equals the stored one. A
            // mismatch, like null data, ends in a key-changed logout.
            if (previousKey == currentKey) {
                SettingsStore.setKey(key)
                SettingsStore.setFileKeyBackend(key2)
                SettingsStore.disableBiometricUnlock()
                // The new keys are already saved before the token request, and any failure in the
                // callback logs out.
                UserDataManager().requestAuthToken(context, KeyChangeCallback(context))
            } else {
                LogoutUtils.logout(context, LogoutUtils.LogoutType.KEY_CHANGED)
            }
        }

        private class KeyChangeCallback(private val context: Context) : Callback<PMAuthResponse> {
            override fun onFailure(call: Call<PMAuthResponse?>, t: Throwable) {
                LogoutUtils.logout(context, LogoutUtils.LogoutType.KEY_CHANGED)
            }

            override fun onResponse(call: Call<PMAuthResponse?>, response: Response<PMAuthResponse?>) {
                val authResponse = response.body()
                val newAuthToken = authResponse?.data?.authToken

                // Retrofit gives a null body on a non-2xx response, so server errors also end in a
                // logout.
                if (newAuthToken.isNullOrEmpty()) {
                    LogoutUtils.logout(context, LogoutUtils.LogoutType.KEY_CHANGED)
                } else {
                    SettingsStore.setAuthToken(newAuthToken)
                }
            }
        }
    }
}
