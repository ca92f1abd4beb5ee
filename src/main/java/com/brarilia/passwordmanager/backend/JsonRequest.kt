/*
 * Volley request that turns a body object into JSON with Gson and parses the reply into an
 * instance of the given class. Volley calls getBody when sending, then parseNetworkResponse, then
 * deliverResponse with the parsed value. The shorter constructor makes POST the default method.
 */
package com.brarilia.passwordmanager.backend

import com.android.volley.NetworkResponse
import com.android.volley.ParseError
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import com.google.gson.Gson
import com.google.gson.JsonParseException

/**
 * Sends [body] as JSON (none when null) and parses the JSON reply into [responseClass].
 */
open class JsonRequest<T>(
    method: Int,
    url: String,
    private val body: Any?,
    private val responseClass: Class<T>,
    private val listener: Response.Listener<T>,
    errorListener: Response.ErrorListener
) : Request<T>(method, url, errorListener) {

    constructor(
        url: String,
        body: Any?,
        responseClass: Class<T>,
        listener: Response.Listener<T>,
        errorListener: Response.ErrorListener
    ) : this(Method.POST, url, body, responseClass, listener, errorListener)

    override fun getBodyContentType(): String = "application/json; charset=utf-8"

    /**
     * A null body sends no request body; otherwise the Gson text is encoded as UTF-8, matching the
     * declared content type.
     */
    override fun getBody(): ByteArray? = body?.let { Gson().toJson(it).toByteArray(Charsets.UTF_8) }

    override fun parseNetworkResponse(response: NetworkResponse): Response<T> =
        try {
            Response.success(
                Gson().fromJson(String(response.data, Charsets.UTF_8), responseClass),
                HttpHeaderParser.parseCacheHeaders(response)
            )
        } catch (e: JsonParseException) {
            // Malformed JSON becomes a Volley ParseError, which goes to the error listener instead
            // of the success listener.
            Response.error(ParseError(e))
        }

    override fun deliverResponse(response: T) = listener.onResponse(response)
}
