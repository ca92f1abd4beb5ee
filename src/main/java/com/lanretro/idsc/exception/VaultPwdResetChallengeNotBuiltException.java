package com.lanretro.idsc.exception;

/**
 * The vault password reset could not build its challenge.
 */
public class VaultPwdResetChallengeNotBuiltException extends IdscException {

    public VaultPwdResetChallengeNotBuiltException(String message) {
        super(message);
    }
}
