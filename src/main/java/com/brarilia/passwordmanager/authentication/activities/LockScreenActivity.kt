/*
 * Runs the master-password screen in two modes. In unlock mode it checks an existing vault through
 * LockScreenActivityPresenter. In setup mode the user chooses a new master password, confirms it,
 * and the app registers with the backend through PMRequestHandler. A step counter (1 for unlock, 2
 * and 3 for setup) decides which UserInputScreenFragment is shown, which handler gets a submitted
 * password and where errors appear. After unlock, the result is routed by how the screen was
 * launched: an accessibility ResultReceiver, an autofill request carrying an AssistStructure, a
 * plain autofill start, or else the main screen. onStart and onStop bracket visibility and track a
 * drop-out unless a success path cleared exitReason first.
 */
package com.brarilia.passwordmanager.authentication.activities

import android.annotation.TargetApi
import android.app.Activity
import android.app.PendingIntent
import android.app.assist.AssistStructure
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.os.Build
import android.os.Bundle
import android.os.ResultReceiver
import android.service.autofill.FillResponse
import android.text.TextUtils
import android.view.autofill.AutofillId
import android.view.autofill.AutofillManager
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.brarilia.passwordmanager.AppPreferences
import com.brarilia.passwordmanager.PManagerApplication
import com.brarilia.passwordmanager.R
import com.brarilia.passwordmanager.activities.BaseAppCompatActivity
import com.brarilia.passwordmanager.activities.FtuAttachmentsActivity
import com.brarilia.passwordmanager.activities.LockAppCompatActivity
import com.brarilia.passwordmanager.authentication.changePass.ChangeMPActivity
import com.brarilia.passwordmanager.authentication.mismatchMessage
import com.brarilia.passwordmanager.authentication.emptyPasswordMessage
import com.brarilia.passwordmanager.authentication.weakPasswordMessage
import com.brarilia.passwordmanager.authentication.trackPwmRegister
import com.brarilia.passwordmanager.authentication.trackPwmRegisterDropOut
import com.brarilia.passwordmanager.authentication.trackPwmRegisterFailed
import com.brarilia.passwordmanager.authentication.trackPwmRegisterInitiated
import com.brarilia.passwordmanager.authentication.trackPwmUserRegister
import com.brarilia.passwordmanager.authentication.trackUnlockDropOut
import com.brarilia.passwordmanager.authentication.trackUnlockInitiated
import com.brarilia.passwordmanager.authenticator.activities.AutofillOtpActivity
import com.brarilia.passwordmanager.autofill.AutofillAccountsActivity
import com.brarilia.passwordmanager.autofill.AutofillFieldFilter
import com.brarilia.passwordmanager.autofill.AssistStructureParser
import com.brarilia.passwordmanager.autofill.forms.LoginForm
import com.brarilia.passwordmanager.autofill.forms.OtpForm
import com.brarilia.passwordmanager.backend.AuthCallback
import com.brarilia.passwordmanager.backend.PMRequestHandler
import com.brarilia.passwordmanager.backend.models.PMAuthResponse
import com.brarilia.passwordmanager.data.filemanager.FileKeyCipher
import com.brarilia.passwordmanager.fragments.UserInputScreenFragment
import com.brarilia.passwordmanager.fragments.UserInputScreenFragment.ChoosePasswordError
import com.brarilia.passwordmanager.logout.LogoutUtils
import com.brarilia.passwordmanager.main.MainActivity
import com.brarilia.passwordmanager.presenters.ActionOnUnlock
import com.brarilia.passwordmanager.presenters.LockScreenActivityPresenter
import com.brarilia.passwordmanager.presenters.UnlockView
import com.brarilia.passwordmanager.resetAccount.ResetAccountActivity
import com.brarilia.passwordmanager.tracking.Tracking
import com.brarilia.passwordmanager.utils.AppUtils
import com.brarilia.passwordmanager.utils.IntentFlags
import com.brarilia.passwordmanager.utils.LockUtils
import com.brarilia.passwordmanager.utils.migration.MigrationStatus
import com.brarilia.passwordmanager.utils.migration.MigrationUtils
import com.brarilia.passwordmanager.utils.passwordUtils.PasswordStrength
import com.brarilia.passwordmanager.utils.showToast
import app.account.VaultAccount
import app.sort.KeyComparator
import app.crypto.keystore.CryptoHelper
import app.crypto.keystore.KeyStoreManager
import app.di.AppComponentHolder
import app.password.AppInitializer
import app.biometric.BiometricUtils2
import analytics.AnalyticsTracker
import crash.CrashReporter
import prefs.ProgressDialogHelper
import settings.SettingsStore
import totp.TotpEntry
import app.authenticator.model.Authenticator2
import timber.log.Timber
import javax.crypto.Cipher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Collections

/**
 * Implements the fragment's ActionListener, the backend AuthCallback and the presenter's
 * UnlockView, so input events, registration replies and unlock results all act on the same step
 * and exit state held in the fields below.
 */
class LockScreenActivity: BaseAppCompatActivity(), UserInputScreenFragment.ActionListener, AuthCallback, UnlockView {

    companion object {
        /**
         * Held in the companion, so it is shared across instances; createFillIntentSender
         * increments it so that each non-dataset PendingIntent gets its own request code.
         */
        private var requestCode = 87

        fun getRequestCode(): Int = requestCode

        fun setRequestCode(value: Int) {
            requestCode = value
        }

        /**
         * Intent extra keys; EXTRA_SETUP_MP_ACTION is also the action value that onCreate compares
         * against, ignoring case, to decide whether to enter setup mode.
         */
        const val EXTRA_CHANGE_MP = "change_mp"
        const val EXTRA_SETUP_MP_ACTION = "setup_mp"

        const val EXTRA_AUTOLOGIN = "extra_autologin"
        private const val EXTRA_KEY_CURRENT_STEP = "key_current_step"
        private const val KEY_MP = "mp_key"
        private const val EXTRA_KEYBOARD = "extra_showkeyboard"
        private const val EXTRA_FILL_DATASET = "fill_dataset"
        private const val EXTRA_AUTO_DISPLAY_BIOMETRIC_PROMPT = "extra_auto_display_biometric_prompt"

        /**
         * Extras written by startAccessibilityFlow and read back in fillAccessibilityResult once
         * the vault has been unlocked.
         */
        private const val EXTRA_ACCESSIBILITY_SHOULD_FILL_ACCOUNT = "EXTRA_ACCESSIBILITY_SHOULD_FILL_ACCOUNT"
        private const val EXTRA_ACCESSIBILITY_USER_ID = "EXTRA_ACCESSIBILITY_USER_ID"
        private const val EXTRA_ACCESSIBILITY_AUTHENTICATOR_ID = "EXTRA_ACCESSIBILITY_AUTHENTICATOR_ID"
        private const val EXTRA_ACCESSIBILITY_DOMAINS = "EXTRA_ACCESSIBILITY_DOMAINS"
        private const val EXTRA_ACCESSIBILITY_PACKAGE = "EXTRA_ACCESSIBILITY_PACKAGE"
        private const val EXTRA_ACCESSIBILITY_RECEIVER = "EXTRA_ACCESSIBILITY_RECEIVER"

        /**
         * Starts this screen through LockAppCompatActivity with the given action and flags, then
         * finishes the calling activity so it is no longer on the back stack.
         */
        fun startSetupActivity(
            activity: Activity,
            action: String?,
            autoLogin: Boolean,
            showKeyboard: Boolean
        ) {
            val intent = Intent(activity, LockScreenActivity::class.java).apply {
                putExtra(EXTRA_SETUP_MP_ACTION, action)
                putExtra(EXTRA_AUTOLOGIN, autoLogin)
                putExtra(EXTRA_KEYBOARD, showKeyboard)
            }
            LockAppCompatActivity.launchActivity(activity, intent)
            activity.finish()
        }

        /**
         * @param shouldFillAccount true - fill account, false - fill OTP
         * @param userId account id
         * @param authenticatorId authenticator id
         * @param domains web or app domains
         * @param packageName the package name of the app opened in the foreground, used to correctly fill data
         * @param receiver the result receiver used to send the data back to accessibility service
         */
        @JvmStatic
        fun startAccessibilityFlow(
            context: Context, shouldFillAccount: Boolean, userId: String?, authenticatorId: String?,
            domains: ArrayList<String>?, packageName: String?, receiver: ResultReceiver?
        ) {
            val intent = Intent(context, LockScreenActivity::class.java).apply {
                putExtra(EXTRA_ACCESSIBILITY_SHOULD_FILL_ACCOUNT, shouldFillAccount)
                putExtra(EXTRA_ACCESSIBILITY_USER_ID, userId)
                putExtra(EXTRA_ACCESSIBILITY_AUTHENTICATOR_ID, authenticatorId)
                putStringArrayListExtra(EXTRA_ACCESSIBILITY_DOMAINS, domains)
                putExtra(EXTRA_ACCESSIBILITY_PACKAGE, packageName)
                putExtra(EXTRA_ACCESSIBILITY_RECEIVER, receiver)
                // NEW_TASK combined with CLEAR_TASK starts this screen in a fresh task;
                // onUnlockSuccessful later ends that task with finishAndRemoveTask instead of a
                // plain finish.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_CLEAR_TASK
            }
            context.startActivity(intent)
        }

        /**
         * Builds the IntentSender used as an autofill authentication. PendingIntent.getActivity
         * reuses an existing PendingIntent when the request code and intent match, and extras are
         * ignored in that match. For that reason, non-dataset requests get a new code: starting
         * from 87, the first such call uses 88 and the next uses 89. Dataset requests reuse the
         * current code.
         */
        @TargetApi(Build.VERSION_CODES.O)
        fun createFillIntentSender(context: Context, fillDataset: Boolean): IntentSender {
            val intent = Intent(context, LockScreenActivity::class.java)
            intent.putExtra(EXTRA_FILL_DATASET, fillDataset)
            if (!fillDataset) {
                requestCode++
            }
            val intentSender = PendingIntent.getActivity(
                context, requestCode, intent,
                IntentFlags.flags()
            ).intentSender
            return intentSender
        }

        private val TAG = LockScreenActivity::class.java.simpleName

        /**
         * Monitor for the progressDialog checks in showSetupProgressDialog and hideProgressDialog.
         * These are called from UI handlers as well as from the backend callbacks onSuccess and
         * onError.
         */
        private val lock = Any()
    }

    /**
     * Chosen by the presenter through setLockScreenMode; the only effect is the title text of the
     * unlock fragment.
     */
    enum class LockScreenMode {
        ENTER_PIN, CHANGE_PASS
    }

    /**
     * Setup-mode fragments keyed by step number (2 and 3). The map stays empty in unlock mode, so
     * goToNextStep has nothing to show there.
     */
    private val fragments: MutableMap<Int, Fragment> = HashMap()

    /**
     * Email of the current account, read once when the activity object is constructed and shown as
     * the logged-in user hint.
     */
    private val defaultHint = AppComponentHolder.getAppComponent().dataRepo.currentEmail()

    private var autoLogin = false

    private var changeMp = false

    private var showKeyboard = false

    /**
     * Set from the "start_from_autofill" extra; on unlock it makes the screen return RESULT_OK to
     * its caller instead of opening the main screen.
     */
    private var startedFromAutofill = false

    private var presenter: LockScreenActivityPresenter? = null

    private var mainFragment: UserInputScreenFragment? = null

    private var distinctId: String? = null

    private var setupFragment: UserInputScreenFragment? = null

    private var confirmFragment: UserInputScreenFragment? = null

    /**
     * True when the launch intent carries an AssistStructure. Unlock then answers with a
     * FillResponse or a single dataset built by fillAutofillResult.
     */
    private var fromAutofillAssist = false

    private var setupAction: String? = null

    /**
     * 1 means unlock, 2 means choose a new password and 3 means confirm it. goToNextStep
     * increments this value and onBackPressed decrements it.
     */
    private var currentStep = 0

    /**
     * The password accepted at step 2. It is compared with the confirmation at step 3 and later
     * decrypts the keys returned by the server; onSaveInstanceState keeps it across recreation.
     */
    private var masterPassword: String? = null

    private var progressDialog: ProgressDialogHelper? = null

    /**
     * Set in onCreate when the action requests setup; switches onScreenStarted between the setup
     * and unlock layouts.
     */
    private var setupMode = false

    override fun onResume() {
        super.onResume()
    }

    override fun onContinueWithPassword(password: String) {
        Timber.d("onContinueBtnClicked")
        onPasswordSubmitted(password)
    }

    override fun onCancel() {
        finish()
    }

    private fun goToNextStep() {
        // Pre-increment: from step 2 this moves to 3 and shows confirmFragment. The transaction is
        // added to the back stack so that Back returns to the choose-password fragment. In unlock
        // mode the map has no entry, so only the counter changes.
        val step = ++currentStep
        Timber.d("nextStep to: $step")
        val fragment = fragments[currentStep]
        if (fragment != null) {
            supportFragmentManager
                .beginTransaction()
                .replace(R.id.fragment_container, fragment)
                .addToBackStack(null)
                .commit()
        }
    }

    private fun hasAccessibilityExtra(): Boolean {
        // The receiver extra marks an accessibility launch; onUnlockSuccessful and onBackPressed
        // check it before any autofill case.
        return intent.hasExtra(EXTRA_ACCESSIBILITY_RECEIVER)
    }

    /**
     * Runs after successful authentication, sends the results back in the result receiver
     * from launched activity extras
     */
    private fun fillAccessibilityResult(encryptionKey: String) {
        // A missing fill-account flag defaults to true. Nothing is sent when either the receiver
        // or the domains list is absent. When an account id is known, the receiver gets only that
        // id. Otherwise AutofillAccountsActivity is started with the domains, the foreground
        // package (an empty string if absent), the receiver and the unlocked key.
        val shouldFillAccount =
            intent.getBooleanExtra(EXTRA_ACCESSIBILITY_SHOULD_FILL_ACCOUNT, true)
        val userId = intent.getStringExtra(EXTRA_ACCESSIBILITY_USER_ID)
        val authenticatorId = intent.getStringExtra(EXTRA_ACCESSIBILITY_AUTHENTICATOR_ID)
        val domains = intent.getStringArrayListExtra(EXTRA_ACCESSIBILITY_DOMAINS)
        val packageName = intent.getStringExtra(EXTRA_ACCESSIBILITY_PACKAGE)
        val receiver =
            intent.getParcelableExtra<ResultReceiver>(EXTRA_ACCESSIBILITY_RECEIVER)
        if (receiver != null && domains != null) {
            if (shouldFillAccount) {
                if (!TextUtils.isEmpty(userId)) {
                    val data = Bundle().apply {
                        putString("extra_account_id", userId)
                    }
                    receiver.send(Activity.RESULT_OK, data)
                } else {
                    AutofillAccountsActivity.startWithResultReceiver(
                        this@LockScreenActivity,
                        domains,
                        packageName ?: "",
                        receiver,
                        encryptionKey
                    )
                }
            } else {
                // Same split for OTP: a known authenticator id goes straight to the receiver;
                // otherwise AutofillOtpActivity gets the domains, package, receiver and key.
                if (!TextUtils.isEmpty(authenticatorId)) {
                    val data = Bundle().apply {
                        putString("extra_otp_authenticator_id", authenticatorId)
                    }
                    receiver.send(Activity.RESULT_OK, data)
                } else {
                    AutofillOtpActivity.startAccessibilityFill(
                        this@LockScreenActivity,
                        domains,
                        packageName ?: "",
                        receiver,
                        encryptionKey
                    )
                }
            }
        }
    }

    /**
     * Builds the activity result for an autofill authentication launch, reading the structure and
     * the dataset flag from the launch intent rather than from the fresh result intent.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private fun fillAutofillResult() {
        val intent = Intent()
        val startIntent = getIntent()
        val assistStructure =
            startIntent.getParcelableExtra<AssistStructure>(AutofillManager.EXTRA_ASSIST_STRUCTURE)
        val fillDataset = startIntent.getBooleanExtra(EXTRA_FILL_DATASET, false)
        // Without an AssistStructure there is nothing to match, so an empty FillResponse is set as
        // the result straight away.
        if (assistStructure == null) {
            intent.putExtra(
                AutofillManager.EXTRA_AUTHENTICATION_RESULT,
                FillResponse.Builder().build()
            )
            setResult(Activity.RESULT_OK, intent)
            return
        }
        // The result is set and the activity finished inside this callback, after the request
        // domains are resolved. A null or empty list yields an empty FillResponse.
        AutofillFieldFilter.resolveRequestDomains(assistStructure) { usernames: List<String>? ->
            if (usernames == null || usernames.size == 0) {
                intent.putExtra(
                    AutofillManager.EXTRA_AUTHENTICATION_RESULT,
                    FillResponse.Builder().build()
                )
            } else {
                // The parsed form type chooses account filling or OTP filling; for any other form
                // type the result intent carries no authentication extra.
                val form = AssistStructureParser(assistStructure).buildForm()
                if (form is LoginForm) {
                    fillAutofillFormImpl(
                        usernames,
                        form,
                        fillDataset,
                        assistStructure,
                        intent
                    )
                } else if (form is OtpForm) {
                    fillAutofillOtpFormImpl(
                        usernames,
                        form,
                        fillDataset,
                        assistStructure,
                        intent
                    )
                }
            }
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
    }

    private fun confirmMasterPassword(firstPass: String?) {
        val action = setupAction
        Timber.d("confirmMasterPassword, action: $action")

        // Step-3 handler. Kotlin == compares string content, so the confirmation must equal the
        // password kept from step 2; a null masterPassword never matches a submitted string.
        if (firstPass == masterPassword) {
            showSetupProgressDialog()

            /* generate the backend key data */
            val clearKey = CryptoHelper.generateKey()
            // clearKey is the vault key. key is clearKey encrypted under the master password, and
            // verifyKey is clearKey encrypted under itself. The file key comes from the master
            // password, and all three must be non-empty before registration starts.
            val key = CryptoHelper.encrypt(clearKey, masterPassword)
            val verifyKey = CryptoHelper.encrypt(clearKey, clearKey)

            /* decrypt the key to test the masterPassword */
            val decryptedKey = CryptoHelper.decrypt(masterPassword, key)
            Timber.d("The decrypted encryption key is empty: ${TextUtils.isEmpty(decryptedKey)}")

            /* create file key according to masterPassword */
            val fileKey =
                FileKeyCipher.encryptKey(CryptoHelper.fileKeyAlias(), masterPassword!!)

            if (!TextUtils.isEmpty(key)
                && !TextUtils.isEmpty(verifyKey)
                && !TextUtils.isEmpty(fileKey)
            ) {
                // A new distinct id is generated and sent to the backend encrypted with the clear
                // key.
                val distinctId = CryptoHelper.generateDistinctId()
                Timber.d("The distinctId is: $distinctId")
                val encryptDistinctId = CryptoHelper.encrypt(distinctId, clearKey)
                val userProfile = AppComponentHolder.getAppComponent().dataRepo.currentUserProfile()
                val email = userProfile?.email
                // Registration needs an email. If it is missing, the error is recorded, the user
                // is logged out and the exception is thrown, which ends this call before register
                // is launched.
                if (email.isNullOrEmpty()) {
                    CrashReporter.getInstance().recordException(RuntimeException("Empty email in user profile"))
                    LogoutUtils.logout(
                        PManagerApplication.instance,
                        LogoutUtils.LogoutType.USER_PROFILE_ERROR
                    )
                    throw IllegalStateException("Empty email in user profile")
                }

                /* register (pm auth) */
                lifecycleScope.launch {
                    // Runs in a coroutine tied to the activity lifecycle and reports back through
                    // onSuccess or onError on this activity; both of those hide the progress
                    // dialog shown above.
                    PMRequestHandler.register(
                        this@LockScreenActivity, email, masterPassword!!, key!!,
                        verifyKey!!, encryptDistinctId!!, fileKey, this@LockScreenActivity
                    )
                }

            } else {
                // Any empty key output aborts setup with a logout of the
                // NO_KEY_RECEIVED_FROM_SERVER type.
                Toast.makeText(this, R.string.alert_failed_to_process, Toast.LENGTH_SHORT).show()
                logoutUser(LogoutUtils.LogoutType.NO_KEY_RECEIVED_FROM_SERVER, null)
            }
        } else {
            // On a mismatch the step is not changed, so the user stays on the confirm screen to
            // try again.
            trackPwmRegisterFailed(mismatchMessage)
            showToast(R.string.password_mismatch)
        }
    }

    private fun validateNewPassword(pass: String) {
        // Only STRONG or better passes and advances to step 3; anything weaker stays on step 2.
        // The error separates empty from weak input: "" gives EMPTY_PASSWORD and
        // emptyPasswordMessage, while a non-empty weak password gives WEAK_PASSWORD and
        // weakPasswordMessage.
        val strength = AppInitializer.strengthOf(pass)
        if (strength.isAtLeast(PasswordStrength.STRONG)) {
            masterPassword = pass
            goToNextStep()
        } else {
            trackPwmRegisterFailed(if (!pass.isNotEmpty()) emptyPasswordMessage else weakPasswordMessage)
            val error = if (pass.isNotEmpty()) ChoosePasswordError.WEAK_PASSWORD else ChoosePasswordError.EMPTY_PASSWORD
            setupFragment?.showPasswordError(error)
        }
    }

    private fun showSetupProgressDialog() {
        // The null check runs under the lock, while show itself is posted to the UI thread, so
        // this can be called from any thread.
        synchronized(lock) {
            if (progressDialog != null) {
                runOnUiThread {
                    progressDialog?.show(
                        getString(R.string.progress_setup_master_password)
                    )
                }
            }
        }
    }

    private fun hideProgressDialog() {
        synchronized(lock) {
            if (progressDialog != null) {
                runOnUiThread { progressDialog?.dismiss() }
            }
        }
    }

    /**
     * AuthCallback success for registration. startTime is set in every onStart, so secondsTaken
     * counts from when the screen last became visible.
     */
    override fun onSuccess(response: PMAuthResponse, isNewUser: Boolean) {
        Timber.d("onPmAuthSuccess, response: ${response.status}, decrypt key and go to main activity!")

        val secondsTaken = Tracking.secondsSince(startTime)
        trackPwmRegister(this, secondsTaken)

        // Keys are derived and stored before the dialog is hidden and the next screen is opened,
        // so that screen starts with keys in place.
        val keyClear = deriveAndStoreKeys(response)

        hideProgressDialog()

        // Clearing exitReason stops onStop from tracking a drop-out as the activity finishes. The
        // attachments onboarding opens when supported, otherwise the main screen.
        if (!TextUtils.isEmpty(keyClear)) {
            exitReason = null
            LockUtils.resetLockTimer()

            if (FtuAttachmentsActivity.isAttachmentsSupported(this)) {
                FtuAttachmentsActivity.start(this)
            } else {
                MainActivity.start(this, null)
            }
            trackPwmUserRegister(secondsTaken)
            finish()

        } else {
            // An empty decrypted key ends the session with a DECRYPTION_ERROR logout.
            Toast.makeText(this, R.string.alert_failed_to_process, Toast.LENGTH_SHORT).show()
            logoutUser(LogoutUtils.LogoutType.DECRYPTION_ERROR, null)
        }
    }

    private fun fillAutofillFormImpl(usernames: List<String>, form: LoginForm?, fillDataset: Boolean,
                          structure: AssistStructure, intent: Intent) {
        // Accounts matched to the resolved domains, ordered by KeyComparator so that index 0 is
        // the account used for a single-dataset fill. With no match the method returns without
        // writing a result extra.
        val accounts: MutableList<VaultAccount> = AutofillFieldFilter.findAccountsForDomains(usernames).toMutableList()
        Collections.sort(accounts, KeyComparator())
        if (accounts.size == 0) {
            return
        }

        if (form != null) {
            // fillDataset is true when the sender was built by createFillIntentSender(context,
            // true); only the first account's dataset is returned. Otherwise a full FillResponse
            // lists one dataset per account plus one more from AutofillFieldFilter.buildDataset,
            // which receives the match count. With 3 accounts the response holds 4 datasets.
            if (fillDataset) {
                intent.putExtra(
                    AutofillManager.EXTRA_AUTHENTICATION_RESULT,
                    form.buildDataset(accounts[0])
                )
            } else {
                val builder = FillResponse.Builder()
                val fillIds: List<AutofillId> = form.fillIds
                for (account in accounts) {
                    builder.addDataset(form.buildDataset(account))
                }
                val sourcePackageName = structure.activityComponent.packageName
                builder.addDataset(
                    AutofillFieldFilter.buildDataset(
                        this,
                        fillIds,
                        usernames,
                        sourcePackageName,
                        accounts.size,
                        form
                    )
                )
                intent.putExtra(
                    AutofillManager.EXTRA_AUTHENTICATION_RESULT,
                    builder.build()
                )
            }
        }
    }

    private fun fillAutofillOtpFormImpl(usernames: List<String>, form: OtpForm?, fillDataset: Boolean,
                             structure: AssistStructure, intent: Intent) {
        // Same shape as fillAutofillFormImpl with authenticators instead of accounts. A
        // single-dataset fill uses the first sorted entry; otherwise every entry is listed plus
        // one extra dataset built from the count.
        val otps: MutableList<TotpEntry<Authenticator2>> = AutofillFieldFilter.findAuthenticatorsForDomains(usernames).toMutableList()
        Collections.sort(otps, KeyComparator())
        if (otps.isEmpty()) {
            return
        }
        if (form != null) {
            if (fillDataset) {
                intent.putExtra(
                    AutofillManager.EXTRA_AUTHENTICATION_RESULT,
                    form.buildOtpDataset(otps[0])
                )
            } else {
                val builder = FillResponse.Builder()
                val fillIds: List<AutofillId> = form.fillIds
                for (otp in otps) {
                    builder.addDataset(
                        form.buildOtpDataset(otp)
                    )
                }
                val sourcePackageName = structure.activityComponent.packageName
                builder.addDataset(
                    AutofillFieldFilter.buildDataset(
                        this,
                        fillIds,
                        usernames,
                        sourcePackageName,
                        otps.size,
                        form
                    )
                )
                intent.putExtra(
                    AutofillManager.EXTRA_AUTHENTICATION_RESULT,
                    builder.build()
                )
            }
        }
    }

    /**
     * The server returns the vault key in encrypted form. It is decrypted with the master password
     * kept since step 2, while SettingsStore keeps the encrypted key and verify key as received.
     */
    private fun deriveAndStoreKeys(response: PMAuthResponse): String {

        /* get key (for encrypt/decrypt accounts) */
        val key = response.data.user.key
        val verifyKey = response.data.user.verifyKey
        val decryptedKey = CryptoHelper.decrypt(masterPassword, key)

        SettingsStore.setKey(key)
        SettingsStore.setVerifyKey(verifyKey)

        /* get and store file key in prefs */
        val fileKey = response.data.user.fileKey
        SettingsStore.setFileKeyBackend(fileKey)

        // A null or empty backend file key leaves the decrypted file key null; otherwise it is
        // decrypted with the master password.
        val decryptedFileKey = if (fileKey.isNullOrEmpty()) {
            null
        } else {
            FileKeyCipher.decryptKey(fileKey, masterPassword!!)
        }

        // LockUtils receives both clear keys together.
        LockUtils.storeKeys(this, decryptedKey, decryptedFileKey)

        /* enable screenshot prevention and clipboard clearance for new users */
        AppPreferences.setPreventScreenshots(this, true)
        AppPreferences.setClearClipboardEnabled(this, true)

        /* tracking crash logs and analytics information */
        AppUtils.identifyUser(response, decryptedKey)

        // Workers are initialized only after the keys and preferences above are stored; the
        // returned value is the decrypted vault key checked by onSuccess.
        PManagerApplication.instance.initializeWorkers()
        return decryptedKey!!
    }

    /**
     * Single entry for submitted passwords, also reached from onContinueWithPassword; the step
     * number picks the handler. Empty input at step 1 shows an error without reaching the
     * presenter. distinctId comes from the "distinct_id" launch extra and may be null.
     */
    override fun onPasswordSubmitted(password: String) {
        Timber.d("onEnterClicked, step: $currentStep")
        when (currentStep) {
            1 -> {
                trackUnlockInitiated(Tracking.OccurrenceContext.PWM, "password")
                if (password.isEmpty()) {
                    mainFragment?.showError(getString(R.string.enter_master_password))
                } else {
                    presenter?.submitPin(password, distinctId)
                }
            }
            2 -> {
                trackPwmRegisterInitiated()
                validateNewPassword(password)
            }
            3 -> {
                confirmMasterPassword(password)
            }
        }
    }

    /**
     * Suspend methods of UnlockView; withContext(Dispatchers.Main) moves the fragment update to
     * the main thread whatever dispatcher the caller runs on.
     */
    override suspend fun hideButtonProgress() {
        withContext(Dispatchers.Main) {
            mainFragment?.hideButtonProgress()
        }
    }

    override suspend fun showButtonProgress() {
        withContext(Dispatchers.Main) {
            mainFragment?.showButtonProgress()
        }
    }

    /**
     * AuthCallback failure for registration: the dialog is hidden, the failure is tracked and a
     * network toast is shown. Only HTTP 401 also logs the user out. runOnUiThread is used because
     * a toast must be shown from the main thread.
     */
    override fun onError(errorCode: Int, errorMessage: String) {
        Timber.d("onPmAuthError - $errorCode $errorMessage")
        hideProgressDialog()
        trackPwmRegisterFailed("network error")
        runOnUiThread { Toast.makeText(this, getString(R.string.common_network_error), Toast.LENGTH_SHORT) .show() }
        if (errorCode == 401) {
            logoutUser(LogoutUtils.LogoutType.UNAUTHORIZED_OE_TOKEN, null)
        }
    }

    /**
     * Hands the biometric cipher to the presenter and clears exitReason so that onStop records no
     * drop-out.
     */
    override fun onFingerprintAuthenticated(cipher: Cipher?) {
        presenter?.onValidFingerprint(cipher, false)
        exitReason = null
    }

    /**
     * Routes presenter errors to the fragment of the current step; any other step value drops the
     * error.
     */
    override fun showError(error: String) {
        when (currentStep) {
            1 -> {
                mainFragment?.showError(error)
            }
            2 -> setupFragment?.showError(error)
            3 -> confirmFragment?.showError(error)
        }
    }

    /**
     * Clears the typed password on the unlock screen; closeScreen below finishes the activity.
     */
    override fun clearPassword() {
        mainFragment?.clearPassword()
    }

    override fun closeScreen() {
        finish()
    }

    /**
     * The presenter, created in onCreate with this view, gets its Context through this method.
     */
    override fun getContext(): Context {
        return this
    }

    /**
     * The order of branches matters. An accessibility launch wins even if autofill extras are also
     * present; then comes AssistStructure autofill, then a plain autofill start, and only
     * otherwise the main screen. The accessibility branch removes the whole task that
     * startAccessibilityFlow created. The autofill-assist branch leaves setting the result and
     * finishing to fillAutofillResult.
     */
    override fun onUnlockSuccessful(key: String, action: ActionOnUnlock) {
        exitReason = null
        when {
            hasAccessibilityExtra() -> {
                fillAccessibilityResult(key)
                finishAndRemoveTask()
            }

            fromAutofillAssist -> {
                fillAutofillResult()
            }
            startedFromAutofill -> {
                setResult(Activity.RESULT_OK)
                finish()
            }
            else -> {
                MainActivity.start(this, null)
                finish()
            }
        }
    }

    /**
     * A non-null exitReason makes onStop record an unlock drop-out with this text as the reason.
     */
    override fun onTooManyAttempts() {
        exitReason = "too many attempts"
    }

    override fun setLockScreenMode(screenMode: LockScreenMode) {
        when(screenMode) {
            LockScreenMode.ENTER_PIN -> {
                mainFragment?.setTitleText(R.string.enter_master_password_input_title)
            }
            LockScreenMode.CHANGE_PASS -> {
                mainFragment?.setTitleText(R.string.enter_current_password)
            }
        }

    }

    /**
     * Called as a fragment starts, to set it up for the current mode and step. Setup step 2 shows
     * the email hint only for auto-login and attaches the strength indicator; step 3 clears any
     * previous confirmation text.
     */
    override fun onScreenStarted() {
        val action = setupAction
        Timber.d("onFragmentStart - action: $action")

        if (setupMode) {
            if (currentStep == 2) {
                if (autoLogin) {
                    setupFragment?.setHintContainerVisible(true)
                    setupFragment?.setLoggedInUser(defaultHint)
                } else {
                    setupFragment?.setHintContainerVisible(false)
                }
                setupFragment?.setTitleText(R.string.setup_master_password)
                setupFragment?.setSubtitleText(R.string.choose_a_strong_master_password)
                setupFragment?.attachStrengthIndicator()
                setupFragment?.setKeyboardVisible(showKeyboard)
            } else if (currentStep == 3) {
                confirmFragment?.setTitleText(R.string.confirm_your_password)
                confirmFragment?.setSubtitleText(R.string.please_confirm_your_password)
                confirmFragment?.clearPassword()
                confirmFragment?.setKeyboardVisible(showKeyboard)
            }
        } else {

            if (BiometricUtils2.isBiometricAvailable(this)
                && SettingsStore.isBiometricUnlockEnabled()
            ) {

                // The auto-prompt flag is consumed on first read. After removeExtra, later calls
                // fall back to the default true, and with no intent the prompt is also shown.
                val displayPrompt = intent?.let { intent ->
                    intent.getBooleanExtra(EXTRA_AUTO_DISPLAY_BIOMETRIC_PROMPT, true).also {
                        intent.removeExtra(EXTRA_AUTO_DISPLAY_BIOMETRIC_PROMPT)
                    }
                } ?: true

                mainFragment?.onFingerprintAvailable(displayPrompt)
            }

            mainFragment?.hideSubtitle()
            mainFragment?.setHintContainerVisible(true)
            mainFragment?.setContinueVisible(true)
            mainFragment?.setOptionsVisible(true)
            mainFragment?.setLoggedInUser(defaultHint)
            // changeMp, from the launch extra, selects the presenter's change-password screen and
            // the "continue" label instead of the unlock label.
            if(changeMp) {
                mainFragment?.setContinueButtonText(R.string.continue_)
                presenter?.showChangePassScreen()
            } else {
                mainFragment?.setContinueButtonText(R.string.unlock_vault)
                presenter?.showEnterPinScreen()
            }
            mainFragment?.setKeyboardVisible(showKeyboard)
        }
    }

    /**
     * onStart sets this to "exit", success paths set it to null and onTooManyAttempts overwrites
     * it. onStop tracks a drop-out whenever it is non-null.
     */
    private var exitReason: String? = null
    /**
     * Reset on every onStart; the base for the seconds reported by registration and drop-out
     * tracking.
     */
    private var startTime: Long = 0

    /**
     * @param requestCode please see{@link Activity.#onActivityResult}
     * @param resultCode please see{@link Activity.#onActivityResult}
     * @param data please see{@link Activity.#onActivityResult}
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results of activities launched from here, such as the change-password screen started in
        // onSkip, are passed to the presenter with their codes.
        super.onActivityResult(requestCode, resultCode, data)
        presenter?.onActivityResult(requestCode, resultCode)
    }

    /**
     * Accessibility launches just close, and autofill launches report RESULT_CANCELED. Otherwise
     * the step drops by one. From unlock step 1 it reaches 0, so the home screen opens and the
     * activity finishes. From step 3 it reaches 2, and the default handling pops the confirm
     * fragment. The step-2 fragment has no back-stack entry, so from there the default handling
     * has no fragment to pop.
     */
    override fun onBackPressed() {
        if (hasAccessibilityExtra()) {
            finish()
            return
        }
        if (!fromAutofillAssist && !startedFromAutofill) {
            if (--currentStep <= 0) {
                presenter?.openHomeScreen()
                finish()
            } else {
                super.onBackPressed()
            }
        } else {
            setResult(Activity.RESULT_CANCELED)
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lock_screen)

        showKeyboard = false

        // Launch extras are read first; for a recreated activity, the saved state below then
        // overrides setupAction, currentStep, masterPassword and autoLogin.
        intent?.run {
            if (hasExtra(EXTRA_SETUP_MP_ACTION))
                setupAction = getStringExtra(EXTRA_SETUP_MP_ACTION)
            if (hasExtra(EXTRA_AUTOLOGIN))
                autoLogin = getBooleanExtra(EXTRA_AUTOLOGIN, false)
            if (hasExtra("distinct_id"))
                distinctId = getStringExtra("distinct_id")
            if (hasExtra(EXTRA_CHANGE_MP))
                changeMp = getBooleanExtra(EXTRA_CHANGE_MP, false)
            showKeyboard = getBooleanExtra(EXTRA_KEYBOARD, false)
            fromAutofillAssist = hasExtra(AutofillManager.EXTRA_ASSIST_STRUCTURE)
            startedFromAutofill = getBooleanExtra("start_from_autofill", false)
        }

        presenter = LockScreenActivityPresenter(this)
        savedInstanceState?.run {
            setupAction = getString(EXTRA_SETUP_MP_ACTION)
            currentStep = getInt(EXTRA_KEY_CURRENT_STEP)
            masterPassword = getString(KEY_MP)
            autoLogin = getBoolean(EXTRA_AUTOLOGIN)
        }

        val action = setupAction
        Timber.d("action: $action currentStep: $currentStep")

        // Setup mode creates both fragments up front and starts at step 2. Unlock mode builds a
        // single fragment, whose setUp call is told whether the launch came from autofill or
        // accessibility.
        if (EXTRA_SETUP_MP_ACTION.equals(setupAction, true)) {
            setupMode = true
            setupFragment = UserInputScreenFragment().also {
                fragments[2] = it
            }
            confirmFragment = UserInputScreenFragment().also {
                fragments[3] = it
            }
            currentStep = 2
        } else {
            mainFragment = UserInputScreenFragment().also {
                it.setUp(fromAutofillAssist || hasAccessibilityExtra())
            }
            currentStep = 1
        }

        progressDialog = ProgressDialogHelper(this)

        // The first fragment is placed without a back-stack entry, so Back from it goes through
        // the step logic in onBackPressed rather than popping a fragment.
        supportFragmentManager
            .beginTransaction()
            .replace(R.id.fragment_container,
                if (setupMode) fragments[currentStep]!! else mainFragment!!
            )
            .commit()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The analytics tracker is flushed each time the activity is destroyed.
        AnalyticsTracker.getInstance().flush()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later getIntent reads, such as hasAccessibilityExtra and
        // fillAccessibilityResult, see the new launch extras. The presenter's failed-attempt count
        // restarts for the new request.
        setIntent(intent)
        presenter?.resetFailedAttempts()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // masterPassword is saved along with the step, so a recreated setup flow can still compare
        // the confirmation against it.
        outState.run {
            putString(EXTRA_SETUP_MP_ACTION, setupAction)
            putInt(EXTRA_KEY_CURRENT_STEP, currentStep)
            putString(KEY_MP, masterPassword)
            putBoolean(EXTRA_AUTOLOGIN, autoLogin)
        }
        super.onSaveInstanceState(outState)
    }

    override fun onStart() {
        // Each visible session restarts the timer and assumes an exit until a success path clears
        // exitReason.
        startTime = System.currentTimeMillis()
        exitReason = "exit"
        super.onStart()
        // Marked as showing while visible, so no second lock screen is opened, until onStop.
        LockAppCompatActivity.setLockScreenShowing(true)
    }

    override fun onStop() {
        super.onStop()
        // Setup launches track a registration drop-out; other launches track an unlock drop-out
        // with the stored reason. The showing flag is cleared in both cases.
        if (exitReason != null) {
            val secondsTaken = Tracking.secondsSince(startTime)
            if (EXTRA_SETUP_MP_ACTION.equals(setupAction, true)) {
                trackPwmRegisterDropOut(secondsTaken)
            } else {
                trackUnlockDropOut(Tracking.OccurrenceContext.PWM, secondsTaken, exitReason!!)
            }
        }
        LockAppCompatActivity.setLockScreenShowing(false)
    }

    /**
     * The migration check runs only when isMigrationCompleted first reports false and the inner
     * condition holds; otherwise ResetAccountActivity opens directly. The status check runs in a
     * main-dispatcher coroutine while the progress dialog shows. A completed migration leads to
     * account reset, a migration not started opens ChangeMPActivity for a result, null shows a
     * network-unavailable toast, and other statuses do nothing.
     */
    override fun onSkip() {
        val isMigrated =  MigrationUtils.isMigrationCompleted(this)
        if (!isMigrated && (MigrationUtils.isMigrationCompleted(this) || AppPreferences.isFingerprintUnlockEnabled(this))) {
            showSetupProgressDialog()

            lifecycleScope.launch(Dispatchers.Main) {
                val isMigrationCompleted = MigrationUtils.checkMigrationStatus(this@LockScreenActivity)
                hideProgressDialog()

                when (isMigrationCompleted) {
                    MigrationStatus.MIGRATION_COMPLETED -> {
                        ResetAccountActivity.start(this@LockScreenActivity)
                    }
                    MigrationStatus.MIGRATION_NOT_STARTED -> {
                        val intent = ChangeMPActivity.createIntent(this@LockScreenActivity, true)
                        LockAppCompatActivity.launchActivityForResult(
                            this@LockScreenActivity,
                            intent, 7865
                        )
                    }
                    null -> {
                        this@LockScreenActivity.showToast(R.string.network_unavailable)
                    }
                    else -> {}
                }
            }
        } else {
            ResetAccountActivity.start(this)
        }

    }
}
