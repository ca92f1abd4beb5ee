/*
 * Runs the lock screen's unlock flow: it takes a PIN or a fingerprint-backed Cipher, turns it into
 * vault keys, and reports the outcome to the UnlockView passed in. On the PIN path the key is
 * checked locally or through UserDataManager, and then MigrationUtils' status decides the next
 * step: unlock directly, poll a running migration, offer a retry dialog, or schedule
 * DataMigrationWorker before opening the vault. Work runs in the activity's lifecycleScope, with
 * key reads on IO and vault and view steps on Main. The presenter also keeps a failed-attempt
 * counter and the time the lock screen mode was last set, which feeds unlock tracking.
 */
package com.brarilia.passwordmanager.presenters

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.text.TextUtils
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.work.WorkInfo
import androidx.work.WorkManager
import app.crypto.keystore.KeyStoreManager
import app.crypto.keystore.CryptoHelper
import com.brarilia.passwordmanager.backend.PMRequestHandler
import com.brarilia.passwordmanager.PManagerApplication
import com.brarilia.passwordmanager.AppPreferences
import com.brarilia.passwordmanager.R
import com.brarilia.passwordmanager.authentication.activities.LockScreenActivity
import com.brarilia.passwordmanager.authentication.trackUnlockEvent
import com.brarilia.passwordmanager.authentication.trackUnlockFailed
import com.brarilia.passwordmanager.data.filemanager.FileKeyCipher
import com.brarilia.passwordmanager.data.vault.VaultHelper
import com.brarilia.passwordmanager.data.vault.awaitWorkState
import com.brarilia.passwordmanager.licensing.LicensingHelper
import com.brarilia.passwordmanager.logout.LogoutUtils
import com.brarilia.passwordmanager.services.DistinctIdService
import com.brarilia.passwordmanager.services.migration.DataMigrationWorker
import com.brarilia.passwordmanager.tracking.Tracking
import com.brarilia.passwordmanager.tracking.TrackingEvents
import com.brarilia.passwordmanager.tracking.trackEvent
import com.brarilia.passwordmanager.ui.LoadingDialog
import com.brarilia.passwordmanager.backend.AuthCallback
import com.brarilia.passwordmanager.userAccount.user.ResultCallback
import com.brarilia.passwordmanager.userAccount.user.UserDataManager
import com.brarilia.passwordmanager.utils.showToast
import com.brarilia.passwordmanager.utils.showToastOnMainThread
import com.brarilia.passwordmanager.utils.showCustomViewDialog
import com.brarilia.passwordmanager.utils.error.PWMException
import com.brarilia.passwordmanager.utils.LockUtils
import com.brarilia.passwordmanager.utils.UrlLauncher
import com.brarilia.passwordmanager.utils.migration.MigrationStatus
import com.brarilia.passwordmanager.utils.migration.MigrationUtils
import com.lanretro.vault.NAInterface
import com.lanretro.vault.Result
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import settings.SettingsStore
import app.di.AppComponentHolder
import crash.CrashReporter
import javax.crypto.Cipher

/**
 * Holds one UnlockView, whose context must be an AppCompatActivity because every activity() call
 * casts it.
 */
class LockScreenActivityPresenter(
    private val lockScreenNavigator: UnlockView
) {
    /**
     * Stays 0 until showChangePassScreen or showEnterPinScreen stamps it; both unlock paths pass
     * it to Tracking.secondsSince.
     */
    private var lastUnlockTime: Long = 0
    /**
     * Read once at construction from the navigator and reused for toasts, strings, scopes and
     * preference lookups.
     */
    private val context: Context = lockScreenNavigator.getContext()

    /**
     * Wrong PIN count kept for the life of this presenter; onWrongPassword increments it and
     * checks the logout threshold.
     */
    private var failedAttempts = 0

    /**
     * Launcher home Intent; the NEW_TASK flag lets it start from the stored context, used by
     * openHomeScreen and onActivityResult.
     */
    private val homeIntent = Intent(Intent.ACTION_MAIN)
        .addCategory(Intent.CATEGORY_HOME)
        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    /**
     * Runs once the PIN is accepted: derives the vault key, decrypts the optional file key, loads
     * both into KeyStoreManager, then branches on the migration status. It starts on IO, so UI
     * work below either switches to Main or goes through the navigator; the returned Job is
     * ignored by callers here.
     */
    private fun onCorrectMasterPassEntered(pin: String, encDistinctId: String?): Job =

        context.activity().lifecycleScope.launch(Dispatchers.IO) {

            lockScreenNavigator.showButtonProgress()

            val encryptionKey = deriveKey(pin)
            // The file key is null when SettingsStore holds no encrypted file key.
            val fileKey = decryptFileKey(pin)

            // An empty derived key ends the flow here, before anything is written to
            // KeyStoreManager.
            if (encryptionKey.isNullOrEmpty()) throw IllegalStateException("User's encryptionKey is empty. Can't open vault")

            // Every branch below starts with both keys already in KeyStoreManager; completeUnlock
            // writes them again on success.
            KeyStoreManager.updateKeys(encryptionKey, fileKey)

            when (MigrationUtils.checkMigrationStatus(context)) {
                MigrationStatus.MIGRATION_COMPLETED -> unlockVault(pin, encryptionKey, fileKey, encDistinctId, null)
                // In-progress statuses swap the button spinner for a preparing dialog while
                // waitForMigration polls; the dialog stays open only for MIGRATION_COMPLETED, so
                // unlockVault can dismiss it afterwards.
                MigrationStatus.DATA_MIGRATED,
                MigrationStatus.FILES_MIGRATED,
                MigrationStatus.DATA_STARTED,
                MigrationStatus.FILES_STARTED ->
                    withContext(Dispatchers.Main) {

                        lockScreenNavigator.hideButtonProgress()
                        val progress = LoadingDialog(context).showPreparingDialog(context)
                        val migrationStatus = waitForMigration()
                        if (migrationStatus != MigrationStatus.MIGRATION_COMPLETED) progress.dismissDialog()

                        if (MigrationUtils.needsMigration(migrationStatus)) {
                            onMigrationFailed(
                                context.activity(),
                                pin,
                                encryptionKey,
                                fileKey,
                                encDistinctId
                            )
                        } else if (migrationStatus == MigrationStatus.MIGRATION_COMPLETED) {
                            unlockVault(pin, encryptionKey, fileKey, encDistinctId, progress)
                        }
                    }
                // Failed, aborted or non-migratable statuses skip polling and go straight to the
                // retry or support dialog.
                MigrationStatus.DATA_FAILED,
                MigrationStatus.DATA_ABORTED,
                MigrationStatus.FILES_FAILED,
                MigrationStatus.FILES_ABORTED,
                MigrationStatus.NON_MIGRATABLE ->
                    onMigrationFailed(
                        context.activity(),
                        pin,
                        encryptionKey,
                        fileKey,
                        encDistinctId
                    )
                // A migration that has not begun is started here with the same keys and PIN.
                MigrationStatus.MIGRATION_NOT_STARTED ->
                    startMigration(context.activity(), pin, encryptionKey, fileKey, encDistinctId)
                // A null status stops the unlock with an error toast; the keys stay loaded in
                // KeyStoreManager.
                null -> {
                    lockScreenNavigator.hideButtonProgress()
                    context.showToastOnMainThread(R.string.unlock_error)
                }
            }
        }

    /**
     * Checks the PIN locally first and only falls back to backend authentication
     * when the local check fails.
     */
    fun submitPin(pin: String, encDistinctId: String?) {
        // Both branches end in onCorrectMasterPassEntered; only the remote error path counts a
        // failed attempt.
        if (SettingsStore.checkSecureKey(pin)) {
            onCorrectMasterPassEntered(pin, encDistinctId)
        } else {
            userDataManager.verifyPin(context, pin, object : ResultCallback {
                override fun onSuccess() {
                    onCorrectMasterPassEntered(pin, encDistinctId)
                }

                // Error handling is posted to the UI thread because it updates views and shows
                // toasts.
                override fun onError(t: Throwable) = context.activity().runOnUiThread {
                    onWrongPassword(t)
                    // A network failure is still counted as a wrong PIN and also gets the network
                    // toast.
                    if (t is PWMException.NetworkException) {
                        context.showToast(R.string.unlock_network_error)
                    }
                }
            })
        }
    }

    /**
     * Shows a dialog after a failed migration; which one depends on the stored attempt count. It
     * switches to Main because callers arrive from both IO and Main.
     */
    private suspend fun onMigrationFailed(
        activity: AppCompatActivity,
        pin: String,
        secureKey: String,
        fileKey: String?,
        encDistinctId: String?
    ) {
        withContext(Dispatchers.Main) {

            lockScreenNavigator.hideButtonProgress()

            // Recorded in the crash reporter as a non-fatal exception; nothing is thrown.
            logError("Migration has failed")

            // The attempt count serves as a retry counter. At 3, 6, 9 the support dialog appears
            // and the counter moves to 4, 7, 10. Other values offer another migration run, and the
            // counter is not advanced here.
            val attempt = MigrationUtils.getMigrationAttempts(activity)
            if (attempt != 1 && attempt % 3 == 0) {
                MigrationUtils.setMigrationAttempts(activity, attempt + 1)
                activity.showCustomViewDialog(R.layout.hook_failed_dialog, R.string.reset_password) { dialog, _ ->
                    dialog.dismiss()
                    trackEvent(TrackingEvents.otpRequestReceived)
                    UrlLauncher.viewUrl(activity, "https://support.example")
                }
            } else {
                activity.showCustomViewDialog(R.layout.hook_failed_dialog, R.string.migration_start) { dialog, _ ->
                    dialog.dismiss()
                    // The retry tracks the current count and restarts through startMigration,
                    // which can land back here if the worker fails again.
                    trackEvent(TrackingEvents.resetAccount, mapOf("attempt" to attempt))

                    startMigration(activity, pin, secureKey, fileKey, encDistinctId)
                }
            }
        }
    }

    /**
     * Clears the counter that onWrongPassword compares against its logout threshold.
     */
    fun resetFailedAttempts() {
        failedAttempts = 0
    }

    /**
     * Last step of the PIN path once the vault is open: reloads the keys, resolves the distinct id
     * for tracking, persists the keys through LockUtils, and tells the navigator to show the main
     * screen.
     */
    private fun completeUnlock(secureKey: String, fileKey: String?, encDistinctId: String?) {
        KeyStoreManager.updateKeys(secureKey, fileKey)

        // A non-empty encDistinctId is passed with the secure key to CryptoHelper.encryptKey;
        // otherwise the id saved in AppPreferences is used.
        val distinctId: String? = when {
            !encDistinctId.isNullOrEmpty() -> CryptoHelper.encryptKey(secureKey, encDistinctId)
            else -> AppPreferences.getDistinctId(PManagerApplication.instance)
        }

        // With no id from either source, DistinctIdService is started with the key; otherwise
        // tracking identifies the user right away.
        if (distinctId.isNullOrEmpty()) {
            DistinctIdService.start(PManagerApplication.instance, secureKey)
        } else {
            Tracking.identifyPostLogin(PManagerApplication.instance, distinctId)
        }

        LockUtils.storeKeys(context, secureKey, fileKey)
        // Workers are initialized only while setup is not marked complete.
        if (!AppPreferences.isSetupComplete(PManagerApplication.instance)) PManagerApplication.instance.initializeWorkers()

        trackUnlockEvent(
            Tracking.OccurrenceContext.PWM,
            "password",
            Tracking.secondsSince(lastUnlockTime),
            LicensingHelper.licenseType
        )

        // The PIN path always passes SHOW_MAIN_SCREEN_AFTER_MIGRATION; the fingerprint path uses
        // the one-argument form.
        lockScreenNavigator.onUnlockSuccessful(secureKey, ActionOnUnlock.SHOW_MAIN_SCREEN_AFTER_MIGRATION)
    }

    /**
     * Fingerprint path: both keys are read from KeyStoreManager with the authenticated Cipher, so
     * no PIN check or migration branch runs here. A finishing activity returns before any
     * coroutine starts.
     */
    fun onValidFingerprint(cipher: Cipher?, isMigrationFlow: Boolean) {
        val activity = context.activity()
        if (activity.isFinishing) return

        activity.lifecycleScope.launch(Dispatchers.Main) {

            lockScreenNavigator.showButtonProgress()

            // Both reads switch to IO and use the same cipher, key first and then file key.
            val key: String? = getDecryptionKey(cipher)
            val fileKey: String? = getDecryptionFileKey(cipher)

            // An empty key stops the flow before anything is stored or tracked.
            if (key.isNullOrEmpty()) {
                lockScreenNavigator.hideButtonProgress()
                activity.showToast(R.string.unlock_error_migration_open_vault)
                return@launch
            }

            LockUtils.storeKeys(context, key, fileKey)

            trackUnlockEvent(
                Tracking.OccurrenceContext.PWM,
                "fingerprint",
                Tracking.secondsSince(lastUnlockTime),
                LicensingHelper.licenseType
            )

            // In the migration flow success is reported straight away, without opening the vault.
            if (isMigrationFlow) {
                lockScreenNavigator.hideButtonProgress()
                lockScreenNavigator.onUnlockSuccessful(key)
                return@launch
            }

            // A false result leaves the screen locked with a toast, although LockUtils has already
            // stored the keys above.
            val result = VaultHelper.openVaultSeamlessly()
            lockScreenNavigator.hideButtonProgress()

            if (result) {
                lockScreenNavigator.onUnlockSuccessful(key)
            } else {
                activity.showToast(R.string.unlock_error_migration_open_vault)
            }
        }
    }

    /**
     * Opens the vault with the current account email, the backend token and the PIN. A missing
     * email throws; other failures come back in Result.exception, which every caller checks.
     */
    private suspend fun openVaultWithPin(pin: String): Result<NAInterface> {
        val userId = AppComponentHolder.getAppComponent().dataRepo.currentEmail()
        if (userId.isNullOrEmpty()) throw IllegalStateException("User's email is empty. Can't open vault")
        val accessToken = PMRequestHandler.getToken()
        return VaultHelper.openAndUnlockVault(accessToken, userId, pin)
    }

    /**
     * True means migration is still running, so waitForMigration keeps polling. Null, completed,
     * failed, aborted and non-migratable stop it; anything else, for example DATA_STARTED or
     * FILES_MIGRATED, keeps it going.
     */
    private fun isMigrationBlocking(migrationStatus: MigrationStatus?): Boolean {

        return when (migrationStatus) {
            null -> false
            MigrationStatus.MIGRATION_COMPLETED,
            MigrationStatus.DATA_FAILED,
            MigrationStatus.FILES_FAILED,
            MigrationStatus.DATA_ABORTED,
            MigrationStatus.FILES_ABORTED,
            MigrationStatus.NON_MIGRATABLE -> false
            else -> true
        }
    }

    /**
     * Called from submitPin's remote error path and also public. Example: the ninth call only
     * shows the error; the tenth without a reset also shows the limit toast, notifies the
     * navigator and logs out.
     */
    fun onWrongPassword(throwable: Throwable) {
        // hideButtonProgress runs in its own coroutine; the error display and the counting below do
        // not wait for it.
        context.activity().lifecycleScope.launch(Dispatchers.Main) {
            lockScreenNavigator.hideButtonProgress()
        }
        lockScreenNavigator.clearPassword()
        lockScreenNavigator.showError(context.getString(R.string.wrong_master_password))
        trackUnlockFailed(Tracking.OccurrenceContext.PWM, "password", throwable)

        // The counter resets only through resetFailedAttempts. Reaching 10 logs the user out through
        // LogoutUtils.
        failedAttempts++
        if (failedAttempts >= 10) {
            context.showToast(R.string.too_many_unlock_attempts)
            lockScreenNavigator.onTooManyAttempts()
            LogoutUtils.logout(context, LogoutUtils.LogoutType.TOO_MANY_UNLOCK_ATTEMPTS, null)
        }
    }

    /**
     * The vault is opened with the PIN before DataMigrationWorker is scheduled, so a failure there
     * ends with a toast and no worker is queued.
     */
    private fun startMigration(
        activity: AppCompatActivity,
        pin: String,
        secureKey: String,
        fileKey: String?,
        encDistinctId: String?
    ) {
        activity.lifecycleScope.launch(Dispatchers.Main) {

            lockScreenNavigator.hideButtonProgress()
            val progress = LoadingDialog(activity).showPreparingDialog(activity)

            val result = openVaultWithPin(pin)
            if (result.exception != null) {
                progress.dismissDialog()
                activity.showToast(R.string.unlock_error)
                trackUnlockFailed(Tracking.OccurrenceContext.PWM, "password", result.exception)
                return@launch
            }

            // awaitWorkState suspends on this work id's LiveData; any final state other than
            // SUCCEEDED goes to onMigrationFailed.
            val workerId = DataMigrationWorker.scheduleWork(activity)
            val dataMigrationStatus = WorkManager.getInstance(activity)
                .getWorkInfoByIdLiveData(workerId)
                .awaitWorkState(activity)

            if (dataMigrationStatus == WorkInfo.State.SUCCEEDED) {
                // The dialog is handed over, so unlockVault dismisses it instead of calling
                // hideButtonProgress.
                unlockVault(pin, secureKey, fileKey, encDistinctId, progress)
            } else {
                progress.dismissDialog()
                onMigrationFailed(activity, pin, secureKey, fileKey, encDistinctId)
            }
        }
    }

    /**
     * Opens the vault on Main, then releases exactly one progress indicator. On success it
     * refreshes repositories before completeUnlock; on failure it shows a toast, tracks and logs
     * the error, and the keys stay in KeyStoreManager.
     */
    private suspend fun unlockVault(
        pin: String,
        secureKey: String,
        fileKey: String?,
        encDistinctId: String?,
        progress: LoadingDialog?
    ) {
        withContext(Dispatchers.Main) {
            val result = openVaultWithPin(pin)

            // Exactly one of the two is done: the dialog is dismissed if this caller showed one,
            // otherwise the navigator's button progress is hidden.
            if (progress == null) lockScreenNavigator.hideButtonProgress() else progress.dismissDialog()
            if (result.exception == null) {
                VaultHelper.updateRepositories()
                completeUnlock(secureKey, fileKey, encDistinctId)
            } else {
                context.showToast(R.string.unlock_error)
                trackUnlockFailed(Tracking.OccurrenceContext.PWM, "password", result.exception)
                logError("Can't open Vault", result.exception)
            }
        }
    }

    /**
     * Polls on IO every 4 seconds while the status blocks; isActive ends the loop when the scope
     * is cancelled. Example: DATA_STARTED, then FILES_STARTED, then MIGRATION_COMPLETED returns
     * after two delays, about 8 seconds.
     */
    private suspend fun waitForMigration(): MigrationStatus? = withContext(Dispatchers.IO) {
        var migrationStatus = MigrationUtils.checkMigrationStatus(context)
        while (isActive && isMigrationBlocking(migrationStatus)) {
            delay(4000L)
            migrationStatus = MigrationUtils.checkMigrationStatus(context)
        }
        migrationStatus
    }

    /**
     * Each mode switch restarts the time used for unlock tracking.
     */
    fun showChangePassScreen() {
        lockScreenNavigator.setLockScreenMode(LockScreenActivity.LockScreenMode.CHANGE_PASS)
        lastUnlockTime = System.currentTimeMillis()
    }

    fun showEnterPinScreen() {
        lockScreenNavigator.setLockScreenMode(LockScreenActivity.LockScreenMode.ENTER_PIN)
        lastUnlockTime = System.currentTimeMillis()
    }

    /**
     * Runs the KeyStoreManager read on IO; the cipher may be null.
     */
    private suspend fun getDecryptionFileKey(cipher: Cipher?): String? = withContext(Dispatchers.IO) { KeyStoreManager.getFileKey(cipher) }

    private suspend fun getDecryptionKey(cipher: Cipher?): String? = withContext(Dispatchers.IO) { KeyStoreManager.getKey(cipher) }

    /**
     * Starting this Intent sends the user to the launcher.
     */
    fun openHomeScreen() {
        context.startActivity(homeIntent)
    }

    /**
     * Wraps the message in a RuntimeException with the optional cause, so the report carries a
     * stack trace from this point.
     */
    private fun logError(message: String, throwable: Throwable? = null) {
        CrashReporter.getInstance().recordException(RuntimeException(message, throwable))
    }

    /**
     * Reads the encrypted file key from SettingsStore and decrypts it with the PIN.
     */
    private fun decryptFileKey(pin: String): String? {
        // An empty or missing stored value yields null, which the unlock paths accept as having no
        // file key.
        val encryptedFileKey = SettingsStore.getFileKeyBackend()
        return if (TextUtils.isEmpty(encryptedFileKey)) {
            null
        } else {
            FileKeyCipher.decryptKey(encryptedFileKey, pin)
        }
    }

    /**
     * Passes the PIN and SettingsStore.getKey to CryptoHelper.encryptKey; an empty result makes
     * onCorrectMasterPassEntered throw.
     */
    private fun deriveKey(pin: String): String? {
        return CryptoHelper.encryptKey(pin, SettingsStore.getKey())
    }

    /**
     * Only request code 5 with RESULT_OK opens the home screen; every other result is ignored.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int) {
        if (requestCode == 5 && resultCode == Activity.RESULT_OK) {
            openHomeScreen()
        }
    }

    /**
     * Unchecked cast: a context that is not an AppCompatActivity throws ClassCastException here.
     */
    private fun Context.activity() = this as AppCompatActivity

    companion object {
        private val TAG = LockScreenActivityPresenter::class.java.simpleName
    }

    /**
     * Created along with the presenter; only submitPin's remote PIN check uses it.
     */
    private val userDataManager = UserDataManager()
}
