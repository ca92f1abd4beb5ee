/*
 * Base64 helpers that pass null through; encoding emits a single unwrapped line.
 */
package codec

import android.util.Base64

object Base64Codec {

    @JvmStatic
    fun encode(bytes: ByteArray?): String? = bytes?.let { Base64.encodeToString(it, Base64.NO_WRAP) }

    @JvmStatic
    fun decode(text: String?): ByteArray? = text?.let { Base64.decode(it, Base64.DEFAULT) }
}
