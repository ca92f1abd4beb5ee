package com.brarilia.passwordmanager;

/**
 * Dimension resource ids that code passes as literal numbers (type byte 0x07).
 */
public final class R$dimen {
    public static final int login_bottom_bar_height = 0x7f070085;
}
