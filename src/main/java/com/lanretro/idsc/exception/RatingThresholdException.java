package com.lanretro.idsc.exception;

/**
 * The server is rate-limiting the client.
 */
public class RatingThresholdException extends IdscException {

    public RatingThresholdException() {
        super();
    }

    public RatingThresholdException(String message) {
        super(message);
    }
}
