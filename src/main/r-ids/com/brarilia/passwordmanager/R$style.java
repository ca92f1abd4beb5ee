package com.brarilia.passwordmanager;

/**
 * Style resource ids that code passes as literal numbers (type byte 0x13).
 */
public final class R$style {
    public static final int EmAuthAccountTitleEmpty_items_ui = 0x7f13000a;
    public static final int EmAuthAccountSubtitleEmpty_items_ui = 0x7f13000c;
}
