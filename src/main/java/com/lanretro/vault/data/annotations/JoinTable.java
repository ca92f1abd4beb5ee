package com.lanretro.vault.data.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Datastore paths whose nodes belong to the annotated class as well.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface JoinTable {
    String[] names();
}
