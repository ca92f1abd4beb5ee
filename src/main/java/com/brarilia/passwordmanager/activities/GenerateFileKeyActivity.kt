/*
 * Shows a master-password screen that, once the password checks out, encrypts the value from
 * CryptoHelper.fileKeyAlias() with that password and hands the result to FileKeyManager for
 * storage. The unlock button drives the flow: SettingsStore verifies the typed password,
 * FileKeyCipher produces the encrypted key, and FileKeyResultCallback receives the outcome. A
 * wrong password sets an error on the input layout and attaches MasterPasswordTextWatcher to the
 * field. A keyboard detector on the root layout calls onVisibilityChanged, which hides the view
 * group while the keyboard is up.
 */
package com.brarilia.passwordmanager.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import app.common.passwords.activity.FileKeyResultCallback
import app.common.passwords.activity.MasterPasswordTextWatcher
import app.common.passwords.filekey.FileKeyManager
import app.crypto.keystore.CryptoHelper
import com.brarilia.passwordmanager.R
import com.brarilia.passwordmanager.data.filemanager.FileKeyCipher
import com.brarilia.passwordmanager.resetAccount.ResetAccountActivity
import com.brarilia.passwordmanager.ui.KeyboardVisibilityDetector
import com.brarilia.passwordmanager.ui.KeyboardVisibilityListener
import com.brarilia.passwordmanager.utils.makeBold
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import settings.SettingsStore
import util.HtmlUtils

class GenerateFileKeyActivity : LockAppCompatActivity(), KeyboardVisibilityListener {

    override fun onVisibilityChanged(isShown: Boolean) {
        val group = findViewById<Group>(R.id.group)
        // GONE, unlike INVISIBLE, also frees the group's layout space while the keyboard is shown.
        group.visibility = if (isShown) View.GONE else View.VISIBLE
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_generate_backup_file_key)

        findViewById<TextView>(R.id.tvTitle).text = getString(R.string.enter_your_master_password).makeBold()

        findViewById<TextView>(R.id.tvDescription).text =
            HtmlUtils.fromHtml(getString(R.string.generate_backup_file_key_description))

        findViewById<TextView>(R.id.tvClose).setOnClickListener {
            onBackPressed()
        }

        findViewById<Button>(R.id.btnUnlock).setOnClickListener {
            // The password is read when the button is tapped, so edits made after a failed attempt
            // are used on the next tap.
            val masterPassword = findViewById<TextInputEditText>(R.id.etMasterPassword).text.toString()
            if (SettingsStore.checkSecureKey(masterPassword)) {
                val fileKey = CryptoHelper.fileKeyAlias()
                val encryptedKey = FileKeyCipher.encryptKey(fileKey, masterPassword)

                // Storage is skipped silently when either the key or its encrypted form is empty,
                // so the user sees no error or progress in that case.
                if (fileKey.isNotEmpty() && encryptedKey.isNotEmpty()) {
                    FileKeyManager.storeFileKey(this, encryptedKey, FileKeyResultCallback(this, masterPassword))
                }
            } else {
                findViewById<TextInputLayout>(R.id.tilMasterPassword).error =
                    getString(R.string.oops_wrong_password)

                findViewById<TextInputEditText>(R.id.etMasterPassword)
                    .addTextChangedListener(MasterPasswordTextWatcher(this))
            }
        }

        findViewById<TextView>(R.id.tvForgotMasterPassword).setOnClickListener {
            startActivity(Intent(this, ResetAccountActivity::class.java))
        }

        val rootView = findViewById<ConstraintLayout>(R.id.rootView)
        // This activity is the listener, so layout changes of rootView drive onVisibilityChanged.
        KeyboardVisibilityDetector(rootView, this).registerLayoutListener()
    }
}
