/*
 * Opens the new-account editor prefilled with a domain and username from the intent extras.
 * Setting them after the parent's `onCreate` lets a passed username replace the most used one.
 * Missing extras leave those fields as the parent set them.
 */
package com.brarilia.passwordmanager.accounts.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import kotlinx.android.synthetic.main.activity_edit_account.*

class NewOtherAccountActivity : NewAccountActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val username = this.intent.getStringExtra("EXTRA_USERNAME")
        username?.let {
            tetUsername?.text = it
        }

        val domain = this.intent.getStringExtra("EXTRA_DOMAIN")
        domain?.let {
            tetWebsite.text = it
        }
    }

    companion object Launcher {
        val TAG4 = NewOtherAccountActivity::class.simpleName

        fun start(activity: Activity, domain: String, username: String) {
            val intent = Intent(activity, NewOtherAccountActivity::class.java)
            intent.putExtra("EXTRA_DOMAIN", domain)
            intent.putExtra("EXTRA_USERNAME", username)
            activity.startActivityForResult(intent, 6789)
        }
    }
}
