package com.lanretro.idsc.exception;

/**
 * The PIN is wrong.
 */
public class PINInCorrectException extends IdscException {

    public PINInCorrectException(String message) {
        super(message);
    }
}
