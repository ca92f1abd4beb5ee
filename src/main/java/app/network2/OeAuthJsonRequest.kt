/*
 * Sends a JSON POST to the base URL plus endpoint through Volley. It adds the auth headers from
 * OAuthHelper and, depending on the constructor flags, one-time-password, token and browser
 * headers. For trusted requests it copies the token header from the response into the parsed JSON
 * as trusted_token_key, which OAuthJsonParser.getTrustedTokenKey reads back.
 */
package app.network2

import app.identity.OAuthHelper
import com.android.volley.NetworkResponse
import com.android.volley.ParseError
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import com.android.volley.toolbox.JsonObjectRequest
import java.nio.charset.Charset
import org.json.JSONException
import org.json.JSONObject

class OeAuthJsonRequest(private val authorization: String, private val otp: String?, private val trusted: Boolean, private val token: String?, private val oeBaseUrl: String, endpoint: String, jsonObject: JSONObject, listener: Response.Listener<JSONObject>, errorListener: Response.ErrorListener) : JsonObjectRequest(Request.Method.POST, oeBaseUrl + endpoint, jsonObject, listener, errorListener) {
    private val browser = "mobile"
    private val os = "android"
    private val tag: String = OeAuthJsonRequest::class.java.simpleName

    /**
     * Browser headers are added when an OTP goes out on a trusted request, or whenever a token is
     * sent. An OTP on an untrusted request goes alone, and empty strings count as absent.
     */
    override fun getHeaders(): MutableMap<String, String> {
        val headers: MutableMap<String, String> = OAuthHelper.buildHeaders(authorization, oeBaseUrl)
        if (otp != null && otp.isNotEmpty()) {
            headers["X-Brarilia-Otp"] = otp
            if (trusted) {
                addBrowserHeaders(headers)
            }
        }
        if (token != null && token.isNotEmpty()) {
            headers["X-Brarilia-Token"] = token
            addBrowserHeaders(headers)
        }
        return headers
    }

    private fun addBrowserHeaders(headers: MutableMap<String, String>) {
        headers["X-Brarilia-Browser"] = browser
        headers["X-Brarilia-Browser-Trusted"] = "true"
        headers["X-Brarilia-Os"] = os
    }

    /**
     * Untrusted or header-less responses use the stock JsonObjectRequest parsing. Otherwise the
     * body is decoded with the charset from the response headers. If the token header is missing,
     * put drops the key, and getTrustedTokenKey then returns "".
     */
    override fun parseNetworkResponse(response: NetworkResponse?): Response<JSONObject> {
        if (!trusted || response == null || response.headers == null) {
            return super.parseNetworkResponse(response)
        }
        return try {
            val jsonString = String(response.data, Charset.forName(HttpHeaderParser.parseCharset(response.headers)))
            val json = JSONObject(jsonString)
            json.put("trusted_token_key", response.headers?.get("X-Brarilia-Token"))
            Response.success(json, HttpHeaderParser.parseCacheHeaders(response))
        } catch (e: JSONException) {
            Response.error(ParseError(e))
        }
    }
}
