/*
 * Checked exception that carries only a message string, passed to Exception.
 */
package com.lanretro.secureenclave;

public class KeyDataException extends Exception {
    public KeyDataException(String message) {
        super(message);
    }
}
