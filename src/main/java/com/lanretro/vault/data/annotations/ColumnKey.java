package com.lanretro.vault.data.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a getter whose result (a String or a Set of Strings) is written as value names, each with the data 0 of valueType.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface ColumnKey {
    Class<?> valueType() default Integer.class;
}
