package com.brarilia.connect

/**
 * A logger that does nothing.
 */
internal class NoOpLogger : Logger2 {
    /**
     * Both methods discard everything, including any throwable.
     */
    override fun debug(tag: String, message: String) {}
    override fun error(tag: String, message: String, throwable: Throwable?) {}
}
