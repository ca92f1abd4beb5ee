package com.lanretro.vault.data.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a getter of a list of records stored as child nodes of the record.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface ChildNode {}
