package com.lanretro.vault.data.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a class that VaultNodes maps to datastore nodes.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Entity {}
