package sync

import com.android.volley.Response
import com.brarilia.passwordmanager.backend.BaseGetRequest

/** The GET of v3/syncstore. */
class SyncStoreRequest<T>(
    url: String,
    responseClass: Class<T>,
    listener: Response.Listener<T>,
    errorListener: Response.ErrorListener
) : BaseGetRequest<T>(url, responseClass, listener, errorListener)
