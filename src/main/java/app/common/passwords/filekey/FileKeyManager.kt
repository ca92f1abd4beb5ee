package app.common.passwords.filekey

import android.content.Context
import com.android.volley.Request
import com.brarilia.passwordmanager.backend.AuthCallback
import com.brarilia.passwordmanager.backend.AuthResponseListener
import com.brarilia.passwordmanager.backend.JsonRequest
import com.brarilia.passwordmanager.backend.PMRequestHandler
import com.brarilia.passwordmanager.backend.VolleyQueue
import com.brarilia.passwordmanager.backend.models.PMAuthResponse
import com.brarilia.passwordmanager.backend.models.PMUpdateUserPayload
import com.brarilia.passwordmanager.backend.models.UserFileKeyPayload
import settings.SettingsStore

object FileKeyManager {

    /**
     * Sends the file key, encrypted with the master password, as the user's key2 (PUT v2/users);
     * on success AuthResponseListener stores it as the backend file key before the callback runs.
     */
    fun storeFileKey(context: Context, encryptedFileKey: String, callback: AuthCallback) {
        val listener = AuthResponseListener(callback)
        val payload = PMUpdateUserPayload(context, SettingsStore.getAuthToken(), UserFileKeyPayload(encryptedFileKey))
        VolleyQueue.get(context).add(
            JsonRequest(Request.Method.PUT, PMRequestHandler.baseUrl + "v2/users", payload,
                PMAuthResponse::class.java, listener, listener)
        )
    }
}
