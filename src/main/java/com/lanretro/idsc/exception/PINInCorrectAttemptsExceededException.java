package com.lanretro.idsc.exception;

/**
 * Too many wrong PIN attempts.
 */
public class PINInCorrectAttemptsExceededException extends IdscException {

    public PINInCorrectAttemptsExceededException(String message) {
        super(message);
    }
}
