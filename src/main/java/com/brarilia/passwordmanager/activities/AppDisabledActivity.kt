/*
 * Shows a blocking screen for an embargo status. start launches this activity as the only one in a
 * fresh task, with the status as an extra. onCreate hosts a GeoPingEmbargoFragment for that
 * status, and the fragment's action removes the whole task.
 */
package com.brarilia.passwordmanager.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.brarilia.passwordmanager.R
import com.brarilia.passwordmanager.fragments.EmbargoActionListener
import com.brarilia.passwordmanager.fragments.GeoPingEmbargoFragment
import com.brarilia.passwordmanager.userAccount.user.EmbargoStatus
import com.brarilia.passwordmanager.utils.replaceFragment

class AppDisabledActivity: AppCompatActivity(), EmbargoActionListener {
    companion object {
        fun start(
            context: Context,
            status: EmbargoStatus = EmbargoStatus.RESTRICTED_COUNTRY
        ) {
            val intent = Intent(context, AppDisabledActivity::class.java)
            // CLEAR_TASK together with NEW_TASK drops every other activity of the task, so back
            // navigation cannot return into the app.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            intent.putExtra("KEY_GEO_PING_STATUS", status)
            context.startActivity(intent)
        }
    }

    override fun onEmbargoAction() {
        finishAndRemoveTask()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_host_fragment)
        // A missing extra, or one that is not an EmbargoStatus, leaves the container empty.
        val geoPingStatus = intent.getSerializableExtra("KEY_GEO_PING_STATUS") as? EmbargoStatus
        geoPingStatus?.let { embargoStatus ->
            replaceFragment(
                R.id.container,
                GeoPingEmbargoFragment.newInstance(embargoStatus)
            )
        }
    }
}
