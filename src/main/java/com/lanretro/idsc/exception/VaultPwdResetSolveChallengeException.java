package com.lanretro.idsc.exception;

/**
 * The server refused the solved vault password reset challenge.
 */
public class VaultPwdResetSolveChallengeException extends IdscException {

    public VaultPwdResetSolveChallengeException(String message) {
        super(message);
    }
}
