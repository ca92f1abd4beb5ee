/*
 * Unchecked exception for rejected arguments, carrying either a default message or one the caller
 * supplies.
 */
package com.lanretro.constraintsscheduler;

import androidx.annotation.NonNull;

public class CSIllegalArgumentException extends RuntimeException {

    public CSIllegalArgumentException() {
        super("Illegal Argument");
    }

    public CSIllegalArgumentException(@NonNull String message) {
        super(message);
    }
}
