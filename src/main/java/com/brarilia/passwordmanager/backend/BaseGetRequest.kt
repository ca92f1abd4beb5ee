package com.brarilia.passwordmanager.backend

import com.android.volley.Response

/** A GET whose JSON reply is parsed into [responseClass]. */
open class BaseGetRequest<T>(
    url: String,
    responseClass: Class<T>,
    listener: Response.Listener<T>,
    errorListener: Response.ErrorListener
) : JsonRequest<T>(Method.GET, url, null, responseClass, listener, errorListener)
