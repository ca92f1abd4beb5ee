package com.lanretro.idsc.exception;

/**
 * The login session has expired; the user must sign in again.
 */
public class AuthExpireException extends IdscException {

    public AuthExpireException() {
        super();
    }

    public AuthExpireException(String message) {
        super(message);
    }
}
