/*
 * Base activity that fills its whole content area with an SSOFragment and forwards back presses
 * and the chosen auth method and type to it.
 */
package com.brarilia.passwordmanager.authentication.activities

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.brarilia.passwordmanager.authentication.AuthListener
import com.brarilia.passwordmanager.authentication.SSOFragment

abstract class SSOActivity : AppCompatActivity(), AuthListener {

    protected lateinit var ssoFragment: SSOFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ssoFragment = SSOFragment()
        supportFragmentManager
                .beginTransaction()
                .replace(android.R.id.content, ssoFragment)
                .commit()
    }

    override fun onBackPressed() {
        // The fragment gets the first chance to handle back; the activity closes only when it
        // declines.
        if (!ssoFragment.handleBackPressed()) {
            super.onBackPressed()
        }
    }

    val authMethod: SSOFragment.AuthMethod
        get() = ssoFragment.authMethod


    val authType: SSOFragment.AuthType
        get() = ssoFragment.authType
}
