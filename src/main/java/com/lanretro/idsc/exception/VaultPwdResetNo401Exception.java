package com.lanretro.idsc.exception;

/**
 * The vault password reset did not get the expected 401 challenge.
 */
public class VaultPwdResetNo401Exception extends IdscException {

    public VaultPwdResetNo401Exception(String message) {
        super(message);
    }
}
