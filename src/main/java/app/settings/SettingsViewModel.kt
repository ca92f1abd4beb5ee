/*
 * Backs the settings screen: each user action writes a preference, starts a system or app screen,
 * or updates LiveData that the screen observes. Screens launched for a result use request codes
 * 6785 and 7865, and onActivityResult must receive those results to track autofill activation and
 * report a master password change. Breach-check changes are applied locally first and then sent to
 * the server, and SyncCallback rolls back both the preference and the LiveData if the request
 * fails.
 */
package app.settings

import android.annotation.TargetApi
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.view.autofill.AutofillManager
import android.widget.Toast
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import app.biometric.BiometricUtils2
import com.brarilia.passwordmanager.AppPreferences
import com.brarilia.passwordmanager.PManagerApplication
import com.brarilia.passwordmanager.R
import com.brarilia.passwordmanager.activities.AboutActivity
import com.brarilia.passwordmanager.activities.LockAppCompatActivity
import com.brarilia.passwordmanager.authentication.changePass.ChangeMPActivity
import com.brarilia.passwordmanager.autofill.trackAutofillActivated
import com.brarilia.passwordmanager.autofill.trackAutofillRequested
import com.brarilia.passwordmanager.backend.AuthCallback
import com.brarilia.passwordmanager.backend.PMRequestHandler
import com.brarilia.passwordmanager.backend.models.PMAuthResponse
import com.brarilia.passwordmanager.licensing.LicensingHelper
import com.brarilia.passwordmanager.services.ClearClipboardWorker
import app.di.AppComponentHolder
import app.logout.LogoutEvent
import de.greenrobot.event.EventBus
import settings.SettingsStore

class SettingsViewModel(appContext: Application): AndroidViewModel(appContext) {

    /**
     * Set once enrollment settings are opened from toggleBiometricUnlock; nothing in this class
     * clears it.
     */
    var biometricEnrollmentRequested: Boolean = false
    /**
     * Becomes true after the screenshot preference is written, so the caller can tell that a
     * setting was altered.
     */
    var settingChanged: Boolean = false
        private set
    var breachChecksEnabled: MutableLiveData<Boolean?> = MutableLiveData()
        private set
    var masterPasswordChanged: MutableLiveData<Boolean> = MutableLiveData()
        private set
    val premiumBenefits: LiveData<Boolean?>

    /**
     * postValue delivers on the main thread later, so observers see the stored breach-check value
     * only after this returns; premiumBenefits is recomputed from each license list emitted while
     * it is observed.
     */
    init {
        breachChecksEnabled.postValue(AppPreferences.isBreachChecksEnabled(PManagerApplication.instance))
        val usi = AppComponentHolder.sessionComponent.licensingRepo
        premiumBenefits = Transformations.map(usi.licensesLiveData) { licenses -> LicensingHelper.hasProBenefits(licenses) }
    }

    fun openAbout(activity: LockAppCompatActivity) {
        LockAppCompatActivity.launchActivity(activity, Intent(activity, AboutActivity::class.java))
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // 6785: autofill service request
        if (requestCode == 6785) {
            val autofillManager = getApplication<PManagerApplication>()
                .getSystemService(AutofillManager::class.java)
            // A cancelled result still counts as activated when the autofill manager reports an
            // enabled service for this app.
            if (resultCode == Activity.RESULT_OK ||
                autofillManager != null && autofillManager.hasEnabledAutofillServices()
            ) {
                trackAutofillActivated()
            }
        }
        // 7865: master password change
        if (requestCode == 7865 && resultCode == Activity.RESULT_OK) {
            masterPasswordChanged.postValue(true)
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    fun requestAutofillService(activity: LockAppCompatActivity) {
        trackAutofillRequested()
        activity.startActivityForResultSafely(Intent(
            Settings.ACTION_REQUEST_SET_AUTOFILL_SERVICE,
            Uri.parse("package:${activity.packageName}")), 6785)
    }

    /**
     * If biometrics are available, the choice is stored as given. Otherwise only a request to turn
     * it on, on a device that supports biometrics, opens security settings to enroll and shows a
     * toast; turning it off then, or any request on an unsupported device, stores nothing.
     */
    fun toggleBiometricUnlock(activity: LockAppCompatActivity, value: Boolean) {
        if (BiometricUtils2.isBiometricAvailable(getApplication<Application>())) {
            SettingsStore.setBiometricUnlockEnabled(value)
        } else if (value && BiometricUtils2.isBiometricSupported(getApplication<Application>())) {
            biometricEnrollmentRequested = true
            BiometricUtils2.createSecuritySettingsIntent()?.let { activity.startActivitySafely(it) }
            Toast.makeText(activity, R.string.toast_enroll_fingeprint, Toast.LENGTH_LONG).show()
        }
    }

    fun changeMasterPassword(activity: LockAppCompatActivity) {
        LockAppCompatActivity.launchActivityForResult(activity, ChangeMPActivity.createIntent(activity), 7865)
    }

    fun setClipboardAutoClear(enabled: Boolean) {
        AppPreferences.setClearClipboardEnabled(getApplication<Application>(), enabled)
        // Disabling also cancels a clear already scheduled through ClearClipboardWorker.
        if (!enabled) {
            ClearClipboardWorker.cancelClipboardClear(getApplication<Application>())
        }
    }

    fun setPreventScreenshots(enabled: Boolean) {
        AppPreferences.setPreventScreenshots(getApplication<Application>(), enabled)
        settingChanged = true
    }

    fun setBreachChecksEnabled(enabled: Boolean) {
        val application = PManagerApplication.instance
        AppPreferences.setBreachChecksEnabled(application, enabled)
        // The screen updates before the server confirms, and a LogoutEvent is posted on every
        // change of this setting.
        breachChecksEnabled.postValue(enabled)
        EventBus.getDefault().post(LogoutEvent())

        // If the sync fails, SyncCallback restores the preference and onRevert restores the
        // LiveData; for example, enabling followed by a failure ends with both back at false.
        PMRequestHandler.updateSettings(application, enabled, SyncCallback(application, enabled).apply {
            onRevert = { breachChecksEnabled.postValue(!enabled) }
        })
    }

    class SyncCallback(
        private val application: PManagerApplication,
        private val enabled: Boolean
    ): AuthCallback {
        var onRevert: (() -> Unit)? = null

        /**
         * Nothing to do here: the preference and the LiveData already hold the new value.
         */
        override fun onSuccess(response: PMAuthResponse, isLogin: Boolean) {
        }

        override fun onError(code: Int, message: String) {
            Toast.makeText(application, application.getString(R.string.error_opt_out), Toast.LENGTH_SHORT).show()
            // On failure the stored preference and the LiveData revert to the previous value.
            AppPreferences.setBreachChecksEnabled(application, !enabled)
            onRevert?.invoke()
        }
    }
}
