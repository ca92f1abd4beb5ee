/*
 * Shows a migration screen with two routes: open an external passwords settings page in a browser,
 * or confirm through a dialog that hands off to the lock screen and closes this activity. onCreate
 * reads a biometric-prompt flag and an optional distinct id from the launching intent, wires both
 * buttons and makes the learn-more phrase in the third bullet clickable. Those two values pass
 * unchanged into completeMigration, which only the dialog's right button reaches. Views are looked
 * up through a per-activity cache keyed by resource id.
 */
package com.brarilia.passwordmanager.activities

import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat

import com.brarilia.passwordmanager.R
import com.brarilia.passwordmanager.utils.LockUtils

class PwmMigrationActivity : BaseAppCompatActivity() {
    /**
     * Filled lazily by findCachedView; only views that were found are stored, so a missing id is
     * looked up again on every call.
     */
    private val viewsById: MutableMap<Int, View> = mutableMapOf()

    companion object {
        // Public so launchers can set the flag; the distinct-id key is private, so this class only
        // reads it.
        const val EXTRA_PWM_DISPLAY_BIOMETRIC_PROMPT = "extra_display_biometric_prompt"
        private const val EXTRA_SUBS_DISTINCT_ID = "extra_distinct_id"
    }

    private var displayBiometricPrompt = false
    private var distinctId: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(com.brarilia.passwordmanager.R.layout.activity_pwm_migrate)
        displayBiometricPrompt = intent.getBooleanExtra(EXTRA_PWM_DISPLAY_BIOMETRIC_PROMPT, false)
        distinctId = intent.getStringExtra(EXTRA_SUBS_DISTINCT_ID)

        // Turns an empty id into null, so completeMigration hands the lock screen either a
        // non-empty id or null, never "".
        if (distinctId != null && TextUtils.isEmpty(distinctId)) {
            distinctId = null
        }

        // The !! throws if the layout lacks this button; later lookups of the same id reuse the
        // cached instance.
        findCachedView<Button>(R.id.btnExportMyData)!!.setOnClickListener {
            openPasswordsSettings()
        }

        findCachedView<Button>(R.id.btnContinue)!!.setOnClickListener {
            showMigrationDialog()
        }

        setupBulletLink()
    }

    /**
     * Shared by the export button and the dialog's left button; both send the same ACTION_VIEW
     * intent for a fixed web address.
     */
    fun openPasswordsSettings() {
        startActivity(
            Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://passwords.vendor.example/settings")
            )
        )
    }

    private fun showMigrationDialog() {
        val fullText = getString(com.brarilia.passwordmanager.R.string.pwm_migration_dialog_message)
        val boldText = getString(com.brarilia.passwordmanager.R.string.pwm_migration_dialog_message_bold)

        val spannable = SpannableStringBuilder(fullText)
        // Bolds only the first occurrence. For the message "Your data will move. Export first."
        // and the bold text "Export first.", start is 21 and the span covers 21 to 34; if a
        // translation lacks the bold text, indexOf returns -1 and the message stays plain.
        val start = fullText.indexOf(boldText)
        if (start >= 0) {
            spannable.setSpan(
                StyleSpan(Typeface.BOLD),
                start,
                start + boldText.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }

        val dialogView = LayoutInflater.from(this)
            .inflate(com.brarilia.passwordmanager.R.layout.alert_dialog_basic, null)

        dialogView.findViewById<TextView>(com.lanretro.idsc.api.R.id.dialog_message).text = spannable

        val dialog = AlertDialog.Builder(this)
            .setView(dialogView)
            .setCancelable(true)
            .create()

        val btnImOk = dialogView.findViewById<Button>(com.brarilia.passwordmanager.R.id.btnRightDialog)
        val btnViewSettings = dialogView.findViewById<Button>(com.brarilia.passwordmanager.R.id.btnLeftDialog)

        // Dismisses before completeMigration, which finishes the activity.
        btnImOk.setOnClickListener {
            dialog.dismiss()
            completeMigration()
        }

        btnViewSettings.setOnClickListener {
            dialog.dismiss()
            openPasswordsSettings()
        }

        dialog.show()

        // Set background
        dialog.window?.setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(this, com.brarilia.passwordmanager.R.color.modal_background)))
    }

    fun setupBulletLink() {
        val bulletText = getString(com.brarilia.passwordmanager.R.string.pwm_migration_bullet_3)
        val linkText = getString(com.brarilia.passwordmanager.R.string.pwm_migration_learn_more_link)

        val spannable = SpannableStringBuilder(bulletText)
        // When the link text isn't in the bullet, no span is set and the TextView keeps its layout
        // text; LinkMovementMethod is installed only with the span, and the span needs it to react
        // to taps.
        val start = bulletText.indexOf(linkText)

        if (start >= 0) {
            spannable.setSpan(
                object : ClickableSpan() {
                    override fun onClick(widget: View) {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://support.vendor.example")))
                    }
                },
                start,
                start + linkText.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            findCachedView<TextView>(R.id.tvMigrationBullet3)!!.text = spannable
            findCachedView<TextView>(R.id.tvMigrationBullet3)!!.movementMethod = LinkMovementMethod.getInstance()
        }
    }

    /**
     * Finishes after opening the lock screen, so Back doesn't return to this migration screen.
     */
    fun completeMigration() {
        LockUtils.openLockScreen(this, false, false, distinctId, displayBiometricPrompt)
        this.finish()
    }

    /**
     * Returns the cached view or falls back to findViewById; the cast is unchecked, so a wrong T
     * fails where the caller uses the value, not here.
     */
    fun <T : View?> findCachedView(id: Int): T? {
        var view = viewsById[id]
        if (view == null) {
            view = findViewById(id)
            if (view != null) {
                viewsById[id] = view
            }
        }
        @Suppress("UNCHECKED_CAST")
        return view as T?
    }
}
