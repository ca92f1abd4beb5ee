/*
 * Hosts the account reset flow. start launches it from any context. onCreate shows the master
 * account layout, sets up the toolbar with an up arrow, and places AnotherAccountPromptFragment in
 * the container. Both the back button and the up arrow finish the activity outright.
 */
package com.brarilia.passwordmanager.resetAccount

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.brarilia.passwordmanager.R
import app.ui.resetaccount.AnotherAccountPromptFragment

class ResetAccountActivity : AppCompatActivity() {

    companion object {
        fun start(context: Context) {
            val intent = Intent(context, ResetAccountActivity::class.java)
            context.startActivity(intent)
        }
    }

    private fun setupToolbar() {
        setSupportActionBar(findViewById<Toolbar>(com.brarilia.passwordmanager.R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
    }

    public override fun onBackPressed() {
        finish()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar up arrow reports android.R.id.home and is routed to onBackPressed, which
        // finishes the activity.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This layout must contain the toolbar and container ids used below.
        setContentView(com.brarilia.passwordmanager.R.layout.activity_master_account)

        setupToolbar()

        // The fragment is tagged and stacked under its simple class name. Because onBackPressed
        // finishes the activity, back closes the whole screen rather than popping this entry.
        supportFragmentManager.beginTransaction().replace(
            R.id.container,
            AnotherAccountPromptFragment(),
            AnotherAccountPromptFragment::class.simpleName
        )
            .addToBackStack(AnotherAccountPromptFragment::class.simpleName)
            .commit()
    }

}
