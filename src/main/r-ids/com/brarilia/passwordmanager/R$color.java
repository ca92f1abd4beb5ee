package com.brarilia.passwordmanager;

/**
 * Color resource ids that code passes as literal numbers (type byte 0x06).
 */
public final class R$color {
    public static final int card_toolbar_text_light_items_ui = 0x7f0600fd;
    public static final int card_toolbar_text_dark_items_ui = 0x7f06008d;
    public static final int authenticator_placeholder_bg_items_ui = 0x7f060173;
    public static final int login_favorite_on = 0x7f0601a5;
    public static final int login_favorite_off = 0x7f0600fc;
    public static final int login_favorite_off_toggled = 0x7f060035;
}
