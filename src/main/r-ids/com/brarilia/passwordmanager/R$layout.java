/*
 * Holds layout resource ids as fixed numbers. Each value reads package byte 0x7f, type byte 0x0d,
 * then a four-digit hex entry, so 0x7f0d009a gives entry 0x009a.
 */
package com.brarilia.passwordmanager;

/**
 * Layout resource ids that code passes as literal numbers (type byte 0x0d).
 */
public final class R$layout {
    /**
     * A value that no longer matches the built resource table names another layout or none.
     */
    public static final int fragment_create_new_master_password = 0x7f0d009a;
    public static final int fragment_share_list = 0x7f0d009e;
    public static final int fragment_share_unlock = 0x7f0d00b4;
    public static final int accessibility_fill_dialog = 0x7f0d001c;
    public static final int activity_autofill_accounts = 0x7f0d0025;
    public static final int fragment_authenticator_list_new = 0x7f0d0095;
    public static final int view_edit_authenticator_items_ui = 0x7f0d001f;
    public static final int activity_card_base_items_ui = 0x7f0d0130;
    public static final int fragment_share_dashboard_items_ui = 0x7f0d00b1;
    public static final int fragment_share_not_logged_in_items_ui = 0x7f0d00b3;
    public static final int fragment_share_unlock_attachments_items_ui = 0x7f0d00b0;
    public static final int fragment_account_list = 0x7f0d0093;
}
