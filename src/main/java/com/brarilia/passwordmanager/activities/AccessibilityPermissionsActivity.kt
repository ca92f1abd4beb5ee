/*
 * Shows whether the accessibility service and the draw-over-other-apps permission are granted, and
 * sends the user to the matching system settings page for each. Because the user changes these
 * permissions outside the app, onResume checks both again each time the screen returns. It then
 * redraws the icons, buttons and descriptions. When the screen was started for a result and both
 * permissions are on, it returns RESULT_OK and closes. Otherwise it shows a congratulation message
 * once both are granted. The resultPending flag joins a settings click to the next resume, so the
 * return-to-app event is tracked only for trips the user started from a calling activity.
 */
package com.brarilia.passwordmanager.activities

import android.annotation.TargetApi
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.Group
import com.brarilia.passwordmanager.R
import com.brarilia.passwordmanager.autofill.trackAccessibilityPermissionGranted
import com.brarilia.passwordmanager.autofill.trackDisplayOverPermissionGranted
import com.brarilia.passwordmanager.autofill.trackFtuAccessibilityClicked
import com.brarilia.passwordmanager.autofill.trackFtuDisplayOverClicked
import com.brarilia.passwordmanager.autofill.trackFtuReturnedToApp
import com.brarilia.passwordmanager.utils.ExtensionUtils
import com.brarilia.passwordmanager.utils.error.showAlertDialog
import net.AccessibilityUtils
import prefs.ActivityNavigator

class AccessibilityPermissionsActivity : LockAppCompatActivity() {

    private val TAG = AccessibilityPermissionsActivity::class.java.simpleName

    // Set when settings were opened for a calling activity; tracked once the user returns
    private var resultPending = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_accessibility_permissions)
        setupToolbar()

        val title1 = ExtensionUtils.makeBold(getString(R.string.accessibility))
        findViewById<TextView>(R.id.tvAccessibility).text = title1

        val title2 = ExtensionUtils.makeBold(getString(R.string.display_overlay))
        findViewById<TextView>(R.id.tvDisplayOverlay).text = title2

        val congratulation = ExtensionUtils.makeBold(getString(R.string.all_permissions_enabled))
        findViewById<TextView>(R.id.tvCongratulation).text = congratulation

        // Turning accessibility on first shows an explanation dialog. The disable button below
        // opens the settings page straight away.
        findViewById<Button>(R.id.btnEnableAccessibility).setOnClickListener {
            showInfoDialogAndOpenSettings()
        }

        findViewById<AppCompatButton>(R.id.btnDisableAccessibility).setOnClickListener {
            openAccessibilitySettings()
        }

        // callingActivity is non-null only when this screen was started for a result. In that case
        // the overlay click is tracked and the return is marked as pending.
        findViewById<Button>(R.id.btnEnableDisplayOverlay).setOnClickListener {
            openOverlaySettings()
            if (callingActivity != null) {
                resultPending = true
                trackFtuDisplayOverClicked()
            }
        }

        findViewById<AppCompatButton>(R.id.btnDisableDisplayOverlay).setOnClickListener {
            openOverlaySettings()
        }
    }

    /**
     * This runs on first display and again after each return from a settings page, so the shown
     * state always comes from the system and not from the buttons the user pressed.
     */
    override fun onResume() {
        super.onResume()
        refreshStatus()

        // Both permissions must be granted. If only one is on, the congratulation views stay
        // hidden and a calling activity gets no result yet.
        if (Settings.canDrawOverlays(this) && AccessibilityUtils.isEnabled(this)) {
            if (callingActivity != null) {
                // The pending return is tracked before finish(). The later resetPendingState call
                // then finds the flag already cleared and does nothing.
                setResult(Activity.RESULT_OK)
                resetPendingState()
                finish()
            } else {
                findViewById<TextView>(R.id.tvCongratulation).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tvCongratulationDescription).visibility = View.VISIBLE
            }
        } else {
            findViewById<TextView>(R.id.tvCongratulation).visibility = View.GONE
            findViewById<TextView>(R.id.tvCongratulationDescription).visibility = View.GONE
        }

        // This clears a pending flag set by a settings click, so each trip to settings is tracked
        // at most once.
        resetPendingState()
    }

    /**
     * Settings.canDrawOverlays needs API 23, which is why this method is annotated for that level.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private fun refreshStatus() {
        val accessibilityOn = AccessibilityUtils.isEnabled(this)
        val overlayOn = Settings.canDrawOverlays(this)

        updateAccessibilityState(accessibilityOn)
        updateOverlayState(overlayOn)
    }

    private fun setupToolbar() {
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        findViewById<Toolbar>(R.id.toolbar).title = getString(R.string.manage_permissions)
        // The non-null assertion depends on setSupportActionBar having run just above it.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
    }

    /**
     * A granted state hides the enable group and shows the disable button. A denied state does the
     * reverse. Since this is called on every resume, the granted event is tracked on each resume
     * while access is on.
     */
    private fun updateAccessibilityState(isGranted: Boolean) {
        if (isGranted) {
            findViewById<ImageView>(R.id.iconAccessibility).setImageResource(R.drawable.ic_check_filled)
            findViewById<Group>(R.id.groupAccessibility).visibility = View.GONE
            findViewById<AppCompatButton>(R.id.btnDisableAccessibility).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvAccessibilityDescription).text = getString(R.string.permission_allowed)
            trackAccessibilityPermissionGranted()
        } else {
            findViewById<ImageView>(R.id.iconAccessibility).setImageResource(R.drawable.lock_icon_grey)
            findViewById<Group>(R.id.groupAccessibility).visibility = View.VISIBLE
            findViewById<AppCompatButton>(R.id.btnDisableAccessibility).visibility = View.GONE
            findViewById<TextView>(R.id.tvAccessibilityDescription).text = getString(R.string.allow_permissions_accessibility)
        }
    }

    /**
     * This mirrors updateAccessibilityState for the overlay permission, including tracking the
     * granted event on every resume while the permission is on.
     */
    private fun updateOverlayState(isGranted: Boolean) {
        if (isGranted) {
            findViewById<ImageView>(R.id.iconDisplayOverlay).setImageResource(R.drawable.ic_check_filled)
            findViewById<Button>(R.id.btnEnableDisplayOverlay).visibility = View.GONE
            findViewById<AppCompatButton>(R.id.btnDisableDisplayOverlay).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvDisplayOverlayDescription).text = getString(R.string.permission_allowed_overlay)
            trackDisplayOverPermissionGranted()
        } else {
            findViewById<ImageView>(R.id.iconDisplayOverlay).setImageResource(R.drawable.ic_display_overlay)
            findViewById<Button>(R.id.btnEnableDisplayOverlay).visibility = View.VISIBLE
            findViewById<AppCompatButton>(R.id.btnDisableDisplayOverlay).visibility = View.GONE
            findViewById<TextView>(R.id.tvDisplayOverlayDescription).text = getString(R.string.allow_permissions_overlay)
        }
    }

    private fun showInfoDialogAndOpenSettings() {
        // Cancel only closes the dialog. The positive button closes it, opens accessibility
        // settings, and marks the return as pending when a caller is waiting for a result.
        this.showAlertDialog(
            cancelable = true,
            title = R.string.whats_accessibility,
            message = R.string.for_accessibility_message,
            negativeButton = R.string.cancel,
            positiveButton = R.string.view_settings,
            negativeAction = { dialog, _ -> dialog.cancel() },
            positiveAction = { dialog, _ ->
                dialog.cancel()
                openAccessibilitySettings()
                if (callingActivity != null) {
                    resultPending = true
                    trackFtuAccessibilityClicked()
                }
            }
        )
    }

    private fun openAccessibilitySettings() {
        ActivityNavigator.tryStartActivity(this, Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
    }

    @TargetApi(Build.VERSION_CODES.M)
    private fun openOverlaySettings() {
        // The package: URI points the overlay settings page at this app's own entry, not at the
        // full list of apps.
        val intent = Intent(
            Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
            Uri.parse("package:$packageName")
        )
        // A SecurityException or ActivityNotFoundException is swallowed. The button then does
        // nothing and the screen keeps its current state.
        try {
            LockAppCompatActivity.launchActivity(this, intent)
        } catch (ignored: SecurityException) {
        } catch (ignored: ActivityNotFoundException) {
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return super.onSupportNavigateUp()
    }

    /**
     * This tracks and clears only when a settings click set the flag while the screen was started
     * for a result.
     */
    private fun resetPendingState() {
        if (resultPending && callingActivity != null) {
            trackFtuReturnedToApp()
            resultPending = false
        }
    }
}
