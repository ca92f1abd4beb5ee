package com.lanretro.vault.data.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a getter of a list of child records, named by the records' Table.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface OneToMany {
    String mappedBy();
}
