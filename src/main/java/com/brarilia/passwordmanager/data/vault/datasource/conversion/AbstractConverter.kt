/*
 * Base class for converters that turn plain values into SecureString wrappers and run conversion
 * steps without letting exceptions escape. toSecureString picks the string or integer helper by
 * runtime type. runSafely runs a block and, if it throws an Exception, reports it to the crash
 * reporter and returns null. A null integer becomes "0", and null or empty text becomes an empty
 * SecureString.
 */
package com.brarilia.passwordmanager.data.vault.datasource.conversion

import crash.CrashReporter
import com.lanretro.idsc.data.type.SecureString

abstract class AbstractConverter {

    val className = this::class.java.simpleName

    fun integerToSecureString(i: Int?): SecureString {
        return if (i != null) {
            SecureString(i.toString())
        } else {
            SecureString("0")
        }
    }

    fun toSecureString(param: Any?): SecureString {
        val result: SecureString
        // Only String and Int are accepted, so a Long, Double or null breach id throws
        // IllegalArgumentException instead of being converted.
        return when (param) {
            is String -> {
                result = stringToSecureString(param);    result
            }
            is Int -> {
                result = integerToSecureString(param);    result
            }
            else -> {
                throw IllegalArgumentException("Unknown type of parameter")
            }
        }
    }

    fun stringToSecureString(text: String?): SecureString {
        return if (text != null && text.isNotEmpty()) {
            SecureString(text)
        } else {
            SecureString("")
        }
    }

    /**
     * Callers must handle null, which here means the block threw and the exception has already
     * been recorded.
     */
    fun <T> runSafely(function: () -> T): T? {
        return try {
            function()
        } catch (e: Exception) {
            CrashReporter.getInstance().recordException(RuntimeException("Error while converting object", e))
            null
        }

    }

}
