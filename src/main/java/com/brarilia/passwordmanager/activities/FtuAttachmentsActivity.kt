/*
 * Shows a one-time screen about note attachments, whose description ends with an inline cloud_lock
 * icon. Closing it records in AppPreferences that the screen was shown, opens MainActivity and
 * finishes.
 */
package com.brarilia.passwordmanager.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ImageSpan
import android.widget.Button
import android.widget.TextView
import com.brarilia.passwordmanager.AppPreferences
import com.brarilia.passwordmanager.R
import com.brarilia.passwordmanager.main.MainActivity
import com.brarilia.passwordmanager.utils.makeBold

class FtuAttachmentsActivity : LockAppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ftu_attachments)
        val tvTitle: TextView = findViewById(R.id.tvTitle)
        tvTitle.text = makeBold(getString(R.string.ftu_attachments_heading))
        val tvDescription: TextView = findViewById(R.id.tvDescription)
        tvDescription.text = buildDescription()
        findViewById<Button>(R.id.btnClose).setOnClickListener {
            // The flag is stored before navigating away, so the screen counts as shown once the
            // close button is pressed.
            AppPreferences.markNoteAttachmentFtuShown(this)
            // go to the main activity
            MainActivity.start(this)
            finish()
        }
    }

    fun buildDescription(): SpannableStringBuilder {
        val description = getString(R.string.ftu_attachments_description)
        val sb = SpannableStringBuilder(description)
        val imageSpan = ImageSpan(this, R.drawable.cloud_lock)
        // The span covers only the final character of the description, so that character is drawn
        // as the cloud_lock drawable instead of as text.
        sb.setSpan(imageSpan, description.length - 1, description.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
        return sb
    }

    companion object {
        fun isAttachmentsSupported(activity: Activity): Boolean {
            return false
        }

        fun start(context: Context) {
            LockAppCompatActivity.launchActivity(context, Intent(context, FtuAttachmentsActivity::class.java))
        }
    }
}
