/*
 * Unchecked exception that always carries one fixed message from its only constructor.
 */
package com.lanretro.constraintsscheduler;

public class CSIllegalThreadException extends RuntimeException {

    public CSIllegalThreadException() {
        super("Illegal Thread");
    }
}
