package io.utf8

import app.buffer.MemoryBuffer
import app.range.RangeUtils
import java.io.EOFException

fun MemoryBuffer.isProbablyUtf8(): Boolean {
    try {
        val sink = MemoryBuffer()
        // Only a sample is checked: at most 64 bytes and at most 16 code points.
        copyTo(sink, 0L, RangeUtils.coerceAtMost(size(), 64L))
        for (i in 0 until 16) {
            if (sink.exhausted()) break
            val codePoint = sink.readUtf8CodePoint()
            // Tab, newline and carriage return are control characters but also whitespace, so they
            // pass.
            if (Character.isISOControl(codePoint) && !Character.isWhitespace(codePoint)) {
                return false
            }
        }
        return true
    } catch (e: EOFException) {
        return false // Truncated UTF-8 sequence.
    }
}
