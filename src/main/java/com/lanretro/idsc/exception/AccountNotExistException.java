package com.lanretro.idsc.exception;

/**
 * The account or its PIN entry does not exist.
 */
public class AccountNotExistException extends IdscException {

    public AccountNotExistException(String message) {
        super(message);
    }
}
