/*
 * Holds string resource ids as fixed numbers: package byte 0x7f, type byte 0x12, then the entry,
 * so 0x7f1201a6 is entry 0x01a6. Each value here differs, and their order in the class carries no
 * meaning.
 */
package com.brarilia.passwordmanager;

/**
 * String resource ids that code passes as literal numbers (type byte 0x12).
 */
public final class R$string {
    /**
     * These are compile-time constants, so Java and Kotlin callers copy the number into their own
     * code; a change here takes effect only once those callers are rebuilt.
     */
    public static final int change_master_password_info = 0x7f1201a6;
    public static final int change_master_password_use_anyway = 0x7f120207;
    public static final int share_unlock_title = 0x7f120120;
    public static final int share_error_title = 0x7f120276;
    public static final int share_attached_to = 0x7f120291;
    public static final int unlock_error_migration_open_vault = 0x7f12029c;
    public static final int share_attaching_files = 0x7f12035f;
    public static final int share_unlock_button = 0x7f120365;
    public static final int too_many_unlock_attempts = 0x7f120373;
    public static final int unlock_network_error = 0x7f1203d2;
    public static final int share_title_account = 0x7f120525;
    public static final int share_title_card = 0x7f120527;
    public static final int share_title_note = 0x7f12052a;
    public static final int autofill_accounts_title = 0x7f12052b;
    public static final int accessibility_notification_title = 0x7f120148;
    public static final int accessibility_notification_text = 0x7f120598;
    public static final int authenticators_title_items_ui = 0x7f120159;
    public static final int authenticators_ftu_items_ui = 0x7f120157;
    public static final int sync_error_items_ui = 0x7f1202c7;
    public static final int card_delete_message_items_ui = 0x7f12023d;
    public static final int share_title_items_ui = 0x7f120569;
    public static final int authenticator_edit_cta_items_ui = 0x7f12025c;
    public static final int authenticator_add_cta_items_ui = 0x7f120409;
    public static final int unlock_attachments_title_items_ui = 0x7f1202ca;
    /**
     * The delete-login dialog's title, message and confirm ids are not consecutive (0x7f120149,
     * 0x7f12023a, 0x7f120239), so none can be reached from another by adding one.
     */
    public static final int delete_login_dialog_title = 0x7f120149;
    public static final int delete_login_dialog_message = 0x7f12023a;
    public static final int delete_login_dialog_confirm = 0x7f120239;
    public static final int error_login_name_required = 0x7f120350;
    public static final int error_login_website_invalid = 0x7f120254;
    public static final int error_login_password_required = 0x7f120443;
    public static final int error_login_email_invalid = 0x7f120260;
    public static final int password_form_empty_password = 0x7f1201bf;
    public static final int autofill_matches_title = 0x7f120375;
    public static final int autofill_other_logins_title = 0x7f12042c;
    /**
     * These two ids are adjacent entries, 0x03d3 and 0x03d4, but they are separate resources and
     * each is looked up on its own.
     */
    public static final int text_to_show_user_detailed = 0x7f1203d3;
    public static final int text_to_show_users_detailed = 0x7f1203d4;
}
