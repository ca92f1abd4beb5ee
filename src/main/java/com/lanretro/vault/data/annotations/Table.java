package com.lanretro.vault.data.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * The datastore path of a vault record: name, then the record key, then suffixPath.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Table {
    String name();

    String suffixPath() default "";
}
