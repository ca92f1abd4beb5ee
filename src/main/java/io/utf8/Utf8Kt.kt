/*
 * Guesses whether a buffer holds text by decoding up to 16 code points from a copy of its first 64
 * bytes, failing on non-whitespace control characters or a truncated sequence.
 */
package io.utf8

import okio.Buffer
import java.io.EOFException

fun Buffer.isProbablyUtf8(): Boolean {
    try {
        val sink = Buffer()
        copyTo(sink, 0L, size.coerceAtMost(64L))
        for (i in 0 until 16) {
            if (sink.exhausted()) break
            val codePoint = sink.readUtf8CodePoint()
            if (Character.isISOControl(codePoint) && !Character.isWhitespace(codePoint)) {
                return false
            }
        }
        return true
    } catch (e: EOFException) {
        return false // Truncated UTF-8 sequence.
    }
}
