package com.lanretro.vault.exception;

/**
 * The vault's profile version is newer than this client can read.
 */
public class VaultVersionImcompatibleException extends VaultException {

    public VaultVersionImcompatibleException(String message) {
        super(message);
    }
}
