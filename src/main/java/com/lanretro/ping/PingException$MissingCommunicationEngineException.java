package com.lanretro.ping;

/**
 * Raised when the communication engine is missing
 */
public class PingException$MissingCommunicationEngineException extends RuntimeException {
    /**
     * Takes no arguments, so every instance carries the same fixed message.
     */
    public PingException$MissingCommunicationEngineException() {
        super("Missing communication engine");
    }
}
