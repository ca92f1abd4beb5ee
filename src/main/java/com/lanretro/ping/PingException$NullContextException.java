package com.lanretro.ping;

/**
 * Raised when context is null
 */
public class PingException$NullContextException extends RuntimeException {
    /**
     * Takes no arguments, so every instance carries the same fixed message.
     */
    public PingException$NullContextException() {
        super("Null context passed");
    }
}
