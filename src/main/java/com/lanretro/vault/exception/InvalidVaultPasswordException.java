package com.lanretro.vault.exception;

/**
 * The vault password (or key) does not decrypt the vault.
 */
public class InvalidVaultPasswordException extends Exception {

    public InvalidVaultPasswordException(Throwable cause) {
        super(cause);
    }

    public InvalidVaultPasswordException(String message) {
        super(message);
    }
}
