/*
 * Decodes the payload of a JWT-style token by splitting it on dots, Base64-decoding the second
 * segment and parsing the result as a JSONObject. Header and payload are both logged at debug
 * level. Empty input, a token without a second segment or a payload that cannot be decoded gives
 * null, while malformed JSON throws JSONException.
 */
package jwt

import android.util.Base64
import android.util.Log
import java.io.UnsupportedEncodingException
import org.json.JSONException
import org.json.JSONObject

object JwtUtility {
    private val TAG = JwtUtility::class.java.simpleName

    @Throws(JSONException::class)
    fun decodeJwtBody(encodedJwt: String): JSONObject? {
        var result: JSONObject? = null
        if (encodedJwt.isNotEmpty()) {
            try {
                // A token with no dot has one segment, so tokens[1] throws
                // IndexOutOfBoundsException, which is caught below so that null is returned.
                val tokens = encodedJwt.split(".")
                // a body that is not valid Base64 gives no JSON object
                val bodyString = decodeBase64(tokens[1]) ?: return result
                result = JSONObject(bodyString)
                val headerString = decodeBase64(tokens[0])
                Log.d(
                        TAG,
                        "decodeJwtBody Header: $headerString"
                                + "\nBody: $bodyString"
                )
            } catch (exception: IndexOutOfBoundsException) {
                Log.e(TAG, "decodeJwtBody failed")
            }

        }
        return result
    }

    private fun decodeBase64(encodedString: String): String? {
        var result: String? = null
        try {
            val bytes = Base64.decode(encodedString, Base64.DEFAULT)
            // The bytes are turned into text with the platform default charset.
            result = String(bytes)
        } catch (iae: IllegalArgumentException) {
            Log.e(TAG, "decodeString failed - encodedString: $encodedString")
        } catch (uee: UnsupportedEncodingException) {
            Log.e(TAG, "decodeString failed - encodedString: $encodedString")
        }

        return result
    }
}
