package com.lanretro.vault.exception;

/**
 * A vault operation failed, for example a key could not be derived or a record not be encrypted.
 */
public class VaultException extends Exception {

    public VaultException(String message) {
        super(message);
    }

    public VaultException(String message, Throwable cause) {
        super(message, cause);
    }
}
