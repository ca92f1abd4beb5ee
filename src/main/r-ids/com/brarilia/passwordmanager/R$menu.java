package com.brarilia.passwordmanager;

/**
 * Menu resource ids that code passes as literal numbers (type byte 0x0e).
 */
public final class R$menu {
    public static final int search_menu = 0x7f0e0002;
}
