/*
 * Names the kinds of vault object. Constructors set one as mType, for example TAGS in Tags and
 * TAG_ITEM in TagItem, and NONE is listed last.
 */
package com.lanretro.vault.data.type;

/**
 * to represent the vault object type
 */
public enum VaultObjectType {
    CARD,
    IDENTITY,
    ADDRESS,
    CREDIT_CARD,
    FAVOURITE,
    FOLDER,
    LOGIN,
    NOTE,
    PROFILE,
    BANK_ACCOUNT,
    ONLINE_PAYMENT_SERVICE,
    ASSOCIATED_URL,
    ACCOUNT_HISTORY,
    LOGIN_HISTORY,
    AUTHENTICATOR,
    FILE,
    DELETED_UNKNOWN_BREACH,
    PASSWORD_BREACHES,
    LOGIN_IGNORED_BREACHES,
    TAGS,
    TAG_ITEM,
    NONE;

    /**
     * Builds a new array on each call, in declaration order, so callers may change it; a constant
     * added to the enum must also be added here or the result will not contain it.
     */
    public static VaultObjectType[] copyValues() {
        return new VaultObjectType[]{ CARD,
                IDENTITY,
                ADDRESS,
                CREDIT_CARD,
                FAVOURITE,
                FOLDER,
                LOGIN,
                NOTE,
                PROFILE,
                BANK_ACCOUNT,
                ONLINE_PAYMENT_SERVICE,
                ASSOCIATED_URL,
                ACCOUNT_HISTORY,
                LOGIN_HISTORY,
                AUTHENTICATOR,
                FILE,
                DELETED_UNKNOWN_BREACH,
                PASSWORD_BREACHES,
                LOGIN_IGNORED_BREACHES,
                TAGS,
                TAG_ITEM,
                NONE };
    }
}
