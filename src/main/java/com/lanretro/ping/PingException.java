package com.lanretro.ping;

/**
 * Holds the exceptions raised by the ping code.
 */
public class PingException {

    /**
     * Raised when ping data is null or empty
     */
    public static class IllegalPingDataException extends RuntimeException {
        /**
         * Takes no arguments, so every instance carries the same fixed message.
         */
        public IllegalPingDataException() {
            super("Ping data object is null or empty");
        }
    }

    /**
     * Raised when called on an illegal thread
     */
    public static class IllegalThreadException extends RuntimeException {
        /**
         * Fixed serialVersionUID keeps serialized instances compatible. Keep it unchanged.
         */
        private static final long serialVersionUID = -6106413691830814286L;

        public IllegalThreadException() {
            super("Illegal thread.");
        }
    }

    /**
     * Raised when the communication engine is missing
     */
    public static class MissingCommunicationEngineException extends RuntimeException {
        /**
         * Takes no arguments, so every instance carries the same fixed message.
         */
        public MissingCommunicationEngineException() {
            super("Missing communication engine");
        }
    }

    /**
     * Raised when context is null
     */
    public static class NullContextException extends RuntimeException {
        /**
         * Takes no arguments, so every instance carries the same fixed message.
         */
        public NullContextException() {
            super("Null context passed");
        }
    }

    /**
     * Raised when used before initialization
     */
    public static class UninitializedException extends RuntimeException {
        /**
         * Fixed serialVersionUID keeps serialized instances compatible. Keep it unchanged.
         */
        private static final long serialVersionUID = -6106413691830814289L;

        public UninitializedException() {
            super("Not initialized");
        }
    }
}
