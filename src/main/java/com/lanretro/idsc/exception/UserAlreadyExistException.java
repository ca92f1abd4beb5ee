package com.lanretro.idsc.exception;

import java.io.IOException;

/**
 * An account with this e-mail address already exists.
 */
public class UserAlreadyExistException extends IOException {

    public UserAlreadyExistException(String message) {
        super(message);
    }
}
