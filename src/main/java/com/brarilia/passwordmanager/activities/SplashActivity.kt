/*
 * Chooses where a launching user goes each time this screen resumes. If an update is required, it
 * opens the update screen. Otherwise it branches on setup and migration state and ends in one of
 * these: the lock screen, the attachments intro or main screen, the auth screen, account
 * verification, or a disabled screen when the embargo status is not ALLOWED. The view model calls
 * back through the Navigator overrides. The navigation helpers finish this activity.
 * onActivityResult and onResume share skipResumeNavigation, so a successful update result
 * navigates once rather than twice.
 */
package com.brarilia.passwordmanager.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import app.crypto.keystore.KeyStoreManager
import app.rateme.RateMeManager
import com.brarilia.passwordmanager.AppPreferences
import com.brarilia.passwordmanager.PManagerApplication
import com.brarilia.passwordmanager.accessibilityservice.PwmAccessibilityService
import com.brarilia.passwordmanager.authentication.isAuthCodeGrant
import com.brarilia.passwordmanager.authentication.activities.AuthActivity
import com.brarilia.passwordmanager.authentication.activities.LockScreenActivity
import com.brarilia.passwordmanager.authentication.activities.VerifyAccountActivity
import com.brarilia.passwordmanager.main.MainActivity
import com.brarilia.passwordmanager.notifications.NotificationHelper
import com.brarilia.passwordmanager.tracking.TrackingEvents
import com.brarilia.passwordmanager.tracking.logEvent
import com.brarilia.passwordmanager.userAccount.user.EmbargoStatus
import com.brarilia.passwordmanager.userAccount.user.UserDataManager
import com.brarilia.passwordmanager.utils.AppUpdateHelper
import com.brarilia.passwordmanager.utils.LockUtils
import com.brarilia.passwordmanager.utils.migration.MigrationUtils
import com.brarilia.passwordmanager.viewModels.SplashActivityViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Links the update screen's result back to onActivityResult.
 */
private const val REQUEST_UPDATE_FOR_CLOUD = 143

class SplashActivity : BaseAppCompatActivity(), SplashActivityViewModel.Navigator {

    private lateinit var viewModel: SplashActivityViewModel

    // Set when onActivityResult has already navigated, so the following onResume does not.
    private var skipResumeNavigation = false

    override fun onCreate(savedInstanceState: Bundle?) {
        val splashScreen = installSplashScreen()
        RateMeManager.recordFirstRunTime()
        // The view model can outlive this activity, so the navigator reference is set again on
        // every onCreate, including after recreation.
        viewModel = ViewModelProvider(this)[SplashActivityViewModel::class.java]
        viewModel.navigator = this
        super.onCreate(savedInstanceState)
        // the splash stays visible until this activity finishes
        splashScreen.setKeepOnScreenCondition { true }
        PwmAccessibilityService.start(PManagerApplication.instance)
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, including the one that follows a return from the update screen.
        viewModel.initializeApp()
        NotificationHelper.clearOtpNotification(this)
        if (intent.hasExtra("enter_mp_notification")) {
            logEvent(
                TrackingEvents.migrationUnlockNotificationAction, mapOf(
                    "action" to "tapped"
                )
            )
        }

        // onActivityResult runs before the following onResume. Example: RESULT_OK sets the flag to
        // true and navigates, then this branch resets it to false without navigating a second
        // time. When the flag is false, the update requirement is checked again, so a required
        // update can reopen the update screen.
        if (skipResumeNavigation) {
            skipResumeNavigation = false
        } else if (AppUpdateHelper.isUpdateRequired(this)) {
            UpdateActivity.launchForResult(this, REQUEST_UPDATE_FOR_CLOUD)
        } else {
            gotoNextActivity()
        }
    }

    override fun openLoginScreen(showResetCredentialsAction: Boolean) {
        LockScreenActivity.startSetupActivity(
            this,
            "setup_mp",
            showResetCredentialsAction,
            false
        )
        finish()
    }

    override fun navigateToWelcome() {
        AuthActivity.launch(this)
        finish()
    }

    /**
     * Launch home page
     */
    override fun navigateToHome() {
        LockUtils.launchLockScreen(this, false, autoDisplayBiometricPrompt = true)
        finish()
    }

    fun openAuthActivity() {
        AuthActivity.launch(this)
        finish()
    }

    fun goToMainActivity() {
        LockUtils.launchLockScreen(this, false, autoDisplayBiometricPrompt = true)
        finish()
    }

    fun openFtuOrMain() {
        if (FtuAttachmentsActivity.isAttachmentsSupported(this)) {
            FtuAttachmentsActivity.start(this)
        } else {
            MainActivity.start(this)
        }
        finish()
    }

    fun openVerifyAccount() {
        VerifyAccountActivity.start(this)
        finish()
    }

    fun gotoNextActivity() {
        val isSetupComplete = AppPreferences.isSetupComplete(this)
        // A completed setup with an unfinished migration clears the session and goes to the lock
        // screen. It returns before any vault work.
        if (isSetupComplete && !MigrationUtils.isMigrationCompleted(this)) {
            // migration still pending
            LockUtils.logoutAndClear()
            goToMainActivity()
            return
        }
        if (isSetupComplete) {
            lifecycleScope.launch(Dispatchers.IO) {
                // Runs on the IO dispatcher. A false result sends the user to the lock screen
                // instead of the attachments intro or main screen.
                val isPrepared = KeyStoreManager.prepareVault()
                if (!isPrepared) {
                    goToMainActivity()
                } else {
                    openFtuOrMain()
                }
            }
        } else {
            lifecycleScope.launch(Dispatchers.IO) {
                // getting embargo status
                when {
                    // Any status other than ALLOWED opens the disabled screen. Only ALLOWED
                    // continues toward sign-in.
                    UserDataManager.getIpPingStatus() != EmbargoStatus.ALLOWED -> {
                        AppDisabledActivity.start(this@SplashActivity)
                    }
                    else -> {
                        // A stored install referrer or an auth-code grant opens the auth screen.
                        // Otherwise the view model verifies the account: success leads to email
                        // authentication, and failure opens the verification screen.
                        if (AppPreferences.getInstallReferrer(PManagerApplication.instance)
                                .isNotEmpty()
                        ) {
                            openAuthActivity()
                        } else {
                            if (isAuthCodeGrant) {
                                openAuthActivity()
                            } else {
                                viewModel.verifyAccount(
                                    onVerifiedResult = { viewModel.authenticateWithEmail() },
                                    onFailedResult = { openVerifyAccount() }
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only RESULT_OK navigates here. Any other result leaves the flag false, so onResume
        // decides again.
        if (requestCode == REQUEST_UPDATE_FOR_CLOUD) {
            if (resultCode == Activity.RESULT_OK) {
                skipResumeNavigation = true
                gotoNextActivity()
            }
        }
    }
}
