package com.lanretro.idsc.exception;

/**
 * Base of the errors raised by the IDSC client and its services.
 */
public class IdscException extends Exception {

    public IdscException() {
        super();
    }

    public IdscException(String message) {
        super(message);
    }
}
