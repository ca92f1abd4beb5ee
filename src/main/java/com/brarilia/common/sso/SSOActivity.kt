/*
 * An abstract activity that hosts an SSOFragment over the whole content view and lets it handle
 * back presses first; subclasses supply the SSOListener callbacks.
 */
package com.brarilia.common.sso

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

internal abstract class SSOActivity : AppCompatActivity(), SSOListener {

    lateinit var ssoFragment: SSOFragment

    override fun onBackPressed() {
        if (!ssoFragment.handleBackFromOtp()) {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Reusing the fragment the system restored after recreation avoids adding a second copy on
        // top of it.
        val restored = supportFragmentManager.findFragmentById(android.R.id.content) as? SSOFragment
        if (restored != null) {
            ssoFragment = restored
        } else {
            ssoFragment = SSOFragment()
            supportFragmentManager.beginTransaction()
                .add(android.R.id.content, ssoFragment)
                .commit()
        }
    }
}
