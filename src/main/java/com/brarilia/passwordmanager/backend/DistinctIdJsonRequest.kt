package com.brarilia.passwordmanager.backend

import com.android.volley.Response

/** The POST of a distinct id (v2/distinctid). */
class DistinctIdJsonRequest<T>(
    url: String,
    body: Any?,
    responseClass: Class<T>,
    listener: Response.Listener<T>,
    errorListener: Response.ErrorListener
) : JsonRequest<T>(url, body, responseClass, listener, errorListener)
