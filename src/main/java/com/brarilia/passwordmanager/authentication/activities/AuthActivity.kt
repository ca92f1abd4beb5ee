/*
 * Runs the single sign-on screen and connects its callbacks to SsoAuthViewModel. Sign-in start,
 * success and connect errors are passed to the view model together with the inherited authType and
 * authMethod. The view model then calls back through the AuthNavigator methods here to show or
 * hide loading and to pick the next screen. Because those callbacks use viewModel, onCreate must
 * attach it and register this activity as navigator before any of them runs.
 */
package com.brarilia.passwordmanager.authentication.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.ViewModelProviders
import com.brarilia.passwordmanager.R
import com.brarilia.passwordmanager.authentication.AuthEvent
import com.brarilia.passwordmanager.authentication.SSOFragment
import com.brarilia.passwordmanager.authentication.viewModels.SsoAuthViewModel
import com.brarilia.passwordmanager.authentication.viewModels.AuthNavigator
import com.brarilia.passwordmanager.utils.LockUtils
import prefs.ProgressDialogHelper
import com.brarilia.oauth2.model.UserProfile

class AuthActivity : SSOActivity(), AuthNavigator {

    companion object {
        /**
         * CLEAR_TASK combined with NEW_TASK wipes the existing task, so this screen becomes its
         * only activity; NEW_TASK also allows launching from a non-activity Context.
         */
        fun launch(activity: Context) {
            val intent = Intent(activity, AuthActivity::class.java)
            intent.addFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)

            activity.startActivity(intent)
        }
    }

    /**
     * Assigned in onCreate; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var viewModel: SsoAuthViewModel
    private val progressDialog = ProgressDialogHelper(this)

    override fun showLoading() {
        // Dialog changes must run on the main thread, so posting here lets the navigator call show
        // and hide from any thread.
        runOnUiThread {
            progressDialog.show(getString(R.string.text_pleaseWait))
        }
    }

    override fun hideLoading() {
        runOnUiThread {
            progressDialog.dismiss()
        }
    }

    override fun onAuthStarted() {
        viewModel.trackAuthStarted(authType, authMethod)
    }

    override fun onSignedIn(user: UserProfile) {
        viewModel.onUserAuthenticated(user, authType, authMethod)
    }

    override fun onConnectError(connectError: AuthEvent.ConnectError) {
        viewModel.onAuthFailed(authType, authMethod, connectError)
    }

    override fun getUiState(): SSOFragment.Config {
        return SSOFragment.Config(
            googleClientId = getString(R.string.default_web_client_id),
            appleServiceId = getString(R.string.apple_service_id)
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The ViewModel survives configuration changes, while the activity is a new instance each
        // time, so the navigator reference is reassigned after every creation.
        viewModel = ViewModelProviders.of(this).get(SsoAuthViewModel::class.java)
        viewModel.navigator = this
    }

    override fun onPause() {
        super.onPause()
        // Dismissing on pause keeps the dialog from staying up while the activity is out of the
        // foreground.
        progressDialog.dismiss()
    }

    override fun onResume() {
        super.onResume()
    }


    override fun navigateHome(purpose: String?) {
        LockUtils.openLockScreen(
            this,
            true,
            false,
            purpose,
            true
        )
        // Each navigation finishes this activity, so back does not return to sign-in.
        finish()
    }

    override fun navigateToSignUp() {
        VerifyAccountActivity.start(this)
        finish()
    }

    override fun navigateToLogin() {
        LockScreenActivity.startSetupActivity(this, "setup_mp", false, true)
        finish()
    }
}
