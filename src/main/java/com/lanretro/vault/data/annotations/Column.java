package com.lanretro.vault.data.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Names the datastore value a getter/setter pair of a vault record maps to.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Column {
    String name();
}
