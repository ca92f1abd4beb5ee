/*
 * R$string holds the integer id of the app_name string resource and cannot be instantiated.
 */
package com.brarilia.connect;

public final class R$string {
    public static final int app_name = 2131886395;

    private R$string() {
    }
}
