package com.lanretro.vault.data.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Columns of a superclass that the annotated class does not write.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface DisableColumn {
    String[] columns();
}
