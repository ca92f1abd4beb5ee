/*
 * Drives the splash screen's startup and sign-in routing. initializeApp starts tracking, remote
 * config and background work. authenticateWithEmail logs in with this object as the AuthCallback,
 * and onSuccess and onError pick the next screen through Navigator. verifyAccount checks the
 * current account with ConnectClient.me and reports through one of two lambdas. The navigator must
 * be assigned before a login callback arrives, because both callbacks call it directly.
 */
package com.brarilia.passwordmanager.viewModels

import android.app.Application
import android.text.TextUtils
import androidx.lifecycle.AndroidViewModel
import app.di.AppComponentHolder
import com.brarilia.connect.ConnectClient
import com.brarilia.passwordmanager.AppPreferences
import com.brarilia.passwordmanager.PManagerApplication
import com.brarilia.passwordmanager.RemoteConfigManager
import com.brarilia.passwordmanager.backend.AuthCallback
import com.brarilia.passwordmanager.backend.PMRequestHandler
import com.brarilia.passwordmanager.backend.models.PMAuthResponse
import com.brarilia.passwordmanager.data.vault.VaultHelper
import com.brarilia.passwordmanager.services.TapjackHelperWorker
import com.brarilia.passwordmanager.services.mapping.DomainMappingsWorker
import com.brarilia.passwordmanager.tracking.Tracking
import com.brarilia.passwordmanager.utils.LockUtils
import com.lanretro.vault.VaultManager
import api.model.Result2 as Result
import api.model.UserResourceDescriptor

class SplashActivityViewModel(application: Application) : AndroidViewModel(application), AuthCallback {

    /**
     * The screen implements this, so the view model only asks for navigation and never holds a
     * view.
     */
    interface Navigator{
        fun navigateToHome()
        fun openLoginScreen(isRegistration: Boolean)
        fun navigateToWelcome()
    }

    companion object {
        val TAG = SplashActivityViewModel::class.java.simpleName
    }

    /**
     * This is lateinit, so reading it before the screen assigns it throws
     * UninitializedPropertyAccessException; assign it before calling authenticateWithEmail.
     */
    lateinit var navigator: Navigator

    /**
     * On success the stored install referrer is reset to an empty value and the workers are
     * started before home is shown.
     */
    override fun onSuccess(response: PMAuthResponse, isLogin: Boolean) {
        AppPreferences.setInstallReferrer(PManagerApplication.instance, "")
        PManagerApplication.instance.initializeWorkers()
        navigator.navigateToHome()
    }

    override fun onError(code: Int, message: String) {
        // A 401 opens the login screen with isRegistration true and leaves stored state alone. Any
        // other code clears the referrer, marks the user logged out, drops ConnectClient tokens
        // and returns to welcome.
        if (code == 401) {
            navigator.openLoginScreen(true)
        } else {
            AppPreferences.setInstallReferrer(
                PManagerApplication.instance,
                ""
            )
            AppPreferences.setUserLoggedInAtOe(PManagerApplication.instance, false)
            ConnectClient.clearTokens()
            navigator.navigateToWelcome()
        }
    }

    /**
     * The default email is read from the data repository at call time. A null email throws
     * RuntimeException before any request is sent.
     */
    fun authenticateWithEmail(email: String? = AppComponentHolder.getAppComponent().dataRepo.currentEmail()){
            PMRequestHandler.login(
                PManagerApplication.instance,
                email ?: throw RuntimeException("Null email"),
                this
            )

    }

    fun initializeApp(){
        //tracking
        Tracking.trackOpen()

        //initializing remote config
        RemoteConfigManager.getInstance().fetchConfig()

        val isSetupComplete = AppPreferences.isSetupComplete(getApplication<Application>())
        val distinctId = AppPreferences.getDistinctId(getApplication<Application>())
        // Identifies the user only when no distinct id is stored and setup is not complete. Both
        // conditions must hold.
        if (TextUtils.isEmpty(distinctId) && !isSetupComplete) {
            Tracking.identifyPostLogin(getApplication<Application>(), null)
        }

        TapjackHelperWorker.enqueue(getApplication<Application>())

        // The setup flag is read again here. Domain mappings are scheduled only after setup is
        // complete, and the vault is refreshed only if the lock session has also not expired.
        if (AppPreferences.isSetupComplete(getApplication())) {
            DomainMappingsWorker.scheduleWork(PManagerApplication.instance)
            if (!LockUtils.isSessionExpired) {
                VaultManager.getInstance().forceRefresh()
            }
        }
    }

    /**
     * A Success result alone is not enough. If the data is null, or gdprConfirm is null or empty,
     * onFailedResult runs; any non-Success result also fails. Only one of the two lambdas runs for
     * each response.
     */
    fun verifyAccount(onVerifiedResult: () -> Unit, onFailedResult: () -> Unit){
        ConnectClient.me { result ->
            if (result is Result.Success){
                val data = result.result.data
                if (data == null || data.attributes?.gdprConfirm.isNullOrEmpty()){
                    onFailedResult.invoke()
                }else{
                    onVerifiedResult.invoke()
                }
            }else {
                onFailedResult.invoke()
            }
        }
    }
}
