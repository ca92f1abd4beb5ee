package com.lanretro.ping;

/**
 * Raised when called on an illegal thread
 */
public class PingException$IllegalThreadException extends RuntimeException {
    /**
     * Fixed serialVersionUID keeps serialized instances compatible. Keep it unchanged.
     */
    private static final long serialVersionUID = -6106413691830814286L;

    public PingException$IllegalThreadException() {
        super("Illegal thread.");
    }
}
