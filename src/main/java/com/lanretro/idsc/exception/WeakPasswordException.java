package com.lanretro.idsc.exception;

import java.io.IOException;

/**
 * The account service refused the password as too weak.
 */
public class WeakPasswordException extends IOException {

    public WeakPasswordException(String message) {
        super(message);
    }
}
