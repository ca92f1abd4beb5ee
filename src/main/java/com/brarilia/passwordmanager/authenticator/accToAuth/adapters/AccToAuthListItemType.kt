/*
 * Kinds of rows in the account/authenticator assignment list, tagging each item.
 */
package com.brarilia.passwordmanager.authenticator.accToAuth.adapters

enum class AccToAuthListItemType() {
    NONE,
    HEADER,
    MATCHING,
    OTHERS;
}
