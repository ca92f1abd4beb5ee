package com.lanretro.idsc.exception;

/**
 * The vault password reset could not decrypt its challenge.
 */
public class VaultPwdResetDecryptedChallengeException extends IdscException {

    public VaultPwdResetDecryptedChallengeException(String message) {
        super(message);
    }
}
