package com.lanretro.vault.exception;

/**
 * The user has no vault on the server.
 */
public class VaultNotFoundException extends Exception {

    public VaultNotFoundException() {
        super();
    }
}
