package app.common.passwords.activity

import android.app.Activity
import android.widget.Toast
import app.crypto.keystore.KeyStoreManager
import com.brarilia.passwordmanager.R
import com.brarilia.passwordmanager.backend.AuthCallback
import com.brarilia.passwordmanager.backend.models.PMAuthResponse
import com.brarilia.passwordmanager.data.filemanager.FileKeyCipher

/**
 * Ends the file key set-up: once the server holds the new file key, it is decrypted with the
 * master password and kept with the session key, and the activity finishes with RESULT_OK.
 */
class FileKeyResultCallback(
    private val activity: Activity,
    private val masterPassword: String
) : AuthCallback {

    override fun onSuccess(response: PMAuthResponse, isLogin: Boolean) {
        val fileKey = response.data?.user?.fileKey
        if (!fileKey.isNullOrEmpty()) {
            KeyStoreManager.updateKeys(KeyStoreManager.getKey(), FileKeyCipher.decryptKey(fileKey, masterPassword))
        }
        activity.setResult(Activity.RESULT_OK)
        activity.finish()
    }

    override fun onError(code: Int, message: String) {
        Toast.makeText(activity, R.string.alert_failed_to_process, Toast.LENGTH_SHORT).show()
    }
}
