package com.lanretro.ping;

/**
 * Raised when used before initialization
 */
public class PingException$UninitializedException extends RuntimeException {
    /**
     * Fixed serialVersionUID keeps serialized instances compatible. Keep it unchanged.
     */
    private static final long serialVersionUID = -6106413691830814289L;

    public PingException$UninitializedException() {
        super("Not initialized");
    }
}
