/*
 * Shows an update prompt in one of two modes: required, where the dismiss button is hidden and
 * back does nothing, or optional. The mode comes from isUpdateRequired, which reads an intent
 * extra that launchForRequiredUpdate sets and a stored required version compared with the build's
 * version code. launchForResult opens the screen through
 * LockAppCompatActivity.launchActivityForResult. Only an optional prompt can close itself, and it
 * reports RESULT_OK to the caller.
 */
package com.brarilia.passwordmanager.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.brarilia.passwordmanager.AppPreferences
import com.brarilia.passwordmanager.BuildConfig
import com.brarilia.passwordmanager.R
import com.brarilia.passwordmanager.utils.AppUtils

class UpdateActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_base_update)

        // The update button opens the store listing in both modes and leaves this screen open.
        findViewById<Button>(R.id.btnUpdate).setOnClickListener {
            AppUtils.openPlayStoreListing(this)
        }

        // Dismiss goes through onBackPressed, so the required check and RESULT_OK apply here
        // exactly as they do for the back key.
        findViewById<Button>(R.id.btnDismiss).setOnClickListener {
            onBackPressed()
        }

        // In required mode the dismiss button is hidden, so updating is the only action left on
        // screen.
        if (isUpdateRequired()) {
            findViewById<TextView>(R.id.tvTitle).text = getString(R.string.update_title_required)
            findViewById<TextView>(R.id.tvDescription).text = getString(R.string.update_message_required)
            findViewById<Button>(R.id.btnUpdate).text = getString(R.string.update_cta_required)
            findViewById<Button>(R.id.btnDismiss).visibility = View.GONE
        } else {
            findViewById<TextView>(R.id.tvTitle).text = getString(R.string.update_title)
            findViewById<TextView>(R.id.tvDescription).text = getString(R.string.update_message)
            findViewById<Button>(R.id.btnUpdate).text = getString(R.string.update_cta)
            findViewById<Button>(R.id.btnDismiss).text = getString(R.string.update_dismiss)
        }
    }

    /**
     * When an update is required, back is ignored, so the screen stays up. Otherwise the caller of
     * launchForResult receives RESULT_OK.
     */
    override fun onBackPressed() {
        if (!isUpdateRequired()) {
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

    /**
     * True if the launching intent flags the update as required, or if the stored required version
     * exceeds the build's version code. A missing value counts as 0, and a non-numeric value throws
     * and counts as not required.
     */
    fun isUpdateRequired(): Boolean {
        return intent.getBooleanExtra(EXTRA_UPDATE_REQUIRED_BACKEND, false)
                || try {
            // Example: with a version code of 41, a stored "42" gives 41 < 42, so the update is
            // required. A null stored value gives 41 < 0, so it is not.
            BuildConfig.VERSION_CODE < (AppPreferences.getVersions(this).required?.toInt()
                ?: 0)
        } catch (e: Exception) {
            false
        }
    }

    companion object Navigator {
        const val EXTRA_UPDATE_REQUIRED_BACKEND = "update_required_backend"

        fun launchForResult(caller: Activity, requestCode: Int) {
            val intent = Intent(caller, UpdateActivity::class.java).apply {
                // CLEAR_TOP removes the activities above an existing UpdateActivity in the stack,
                // so a second copy is not stacked.
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }
            LockAppCompatActivity.launchActivityForResult(caller, intent, requestCode)
        }

        fun launchForRequiredUpdate(context: Context) {
            val intent = Intent(context, UpdateActivity::class.java).apply {
                // CLEAR_TASK with NEW_TASK empties the current task so this screen becomes its
                // root. NEW_TASK also lets a non-Activity context start it. The extra forces
                // required mode whatever the stored version is.
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                putExtra(EXTRA_UPDATE_REQUIRED_BACKEND, true)
            }
            context.startActivity(intent)
        }
    }

}
