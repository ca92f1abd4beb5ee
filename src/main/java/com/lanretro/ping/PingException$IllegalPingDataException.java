package com.lanretro.ping;

/**
 * Raised when ping data is null or empty
 */
public class PingException$IllegalPingDataException extends RuntimeException {
    /**
     * Takes no arguments, so every instance carries the same fixed message.
     */
    public PingException$IllegalPingDataException() {
        super("Ping data object is null or empty");
    }
}
