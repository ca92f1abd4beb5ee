package com.brarilia.connect

/**
 * An interface that allows custom logging from the Connect client.
 */
interface Logger2 {
    /**
     * Log a debug message.
     */
    fun debug(tag: String, message: String)

    /**
     * Log an error.
     */
    fun error(tag: String, message: String, throwable: Throwable? = null)
}
