/*
 * BooleanConstants holds three public Boolean constants, each chaining back to Boolean.TRUE.
 */
package com.brarilia.passwordmanager;

public final class BooleanConstants {
    public static final Boolean TRUE = Boolean.TRUE;
    public static final Boolean TRUE_ALIAS = BooleanConstants.TRUE;
    public static final Boolean TRUE_ALIAS_COPY = BooleanConstants.TRUE_ALIAS;
}
