package com.lanretro.idsc.exception;

/**
 * The account GUID does not match the one the data belongs to.
 */
public class NAGUIDMismatchException extends IdscException {

    public NAGUIDMismatchException(String message) {
        super(message);
    }
}
