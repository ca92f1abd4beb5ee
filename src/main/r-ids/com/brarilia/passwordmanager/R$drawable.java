/*
 * Maps each drawable resource name to a fixed int ID that Android resource APIs such as
 * Resources.getDrawable or ImageView.setImageResource accept. The class has no methods and no
 * mutable state, so no call order applies. Every value follows Android's packed 0xPPTTEEEE layout:
 * the top byte is the package, the next byte the resource type, and the low 16 bits the entry
 * index within that type. All 487 constants share the package byte 0x7f and the type byte 0x08.
 * Only the entry index differs, climbing from 0x0008 to 0x01ee in the order the fields are listed.
 */
package com.brarilia.passwordmanager;

/**
 * Declared final with only static constants and a private constructor, so it serves purely as a
 * namespace of IDs. Callers read the fields statically and never hold an instance.
 */
public final class R$drawable {
  /**
   * The value 0x7f080008 splits into package 0x7f, type 0x08 and entry 0x0008 (8). It equals
   * 2130706432 + 524288 + 8 = 2131230728 in decimal. Because the top byte 0x7f is below 0x80, the
   * sign bit is clear, so every ID here is a positive int.
   */
  public static final int abc_ab_share_pack_mtrl_alpha = 0x7f080008;
    /**
     * Each following entry index is one more than the one above it, so this field gets 0x0009.
     * Keeping the IDs distinct is required: if two names shared a value, a lookup by either would
     * return the same drawable.
     */
    public static final int abc_action_bar_item_background_material = 0x7f080009;
    public static final int abc_btn_borderless_material = 0x7f08000a;
    public static final int abc_btn_check_material = 0x7f08000b;
    public static final int abc_btn_check_material_anim = 0x7f08000c;
    public static final int abc_btn_check_to_on_mtrl_000 = 0x7f08000d;
    public static final int abc_btn_check_to_on_mtrl_015 = 0x7f08000e;
    public static final int abc_btn_colored_material = 0x7f08000f;
    public static final int abc_btn_default_mtrl_shape = 0x7f080010;
    public static final int abc_btn_radio_material = 0x7f080011;
    public static final int abc_btn_radio_material_anim = 0x7f080012;
    public static final int abc_btn_radio_to_on_mtrl_000 = 0x7f080013;
    public static final int abc_btn_radio_to_on_mtrl_015 = 0x7f080014;
    public static final int abc_btn_switch_to_on_mtrl_00001 = 0x7f080015;
    public static final int abc_btn_switch_to_on_mtrl_00012 = 0x7f080016;
    public static final int abc_cab_background_internal_bg = 0x7f080017;
    public static final int abc_cab_background_top_material = 0x7f080018;
    public static final int abc_cab_background_top_mtrl_alpha = 0x7f080019;
    public static final int abc_control_background_material = 0x7f08001a;
    public static final int abc_dialog_material_background = 0x7f08001b;
    public static final int abc_edit_text_material = 0x7f08001c;
    public static final int abc_ic_ab_back_material = 0x7f08001d;
    public static final int abc_ic_arrow_drop_right_black_24dp = 0x7f08001e;
    public static final int abc_ic_clear_material = 0x7f08001f;
    public static final int abc_ic_commit_search_api_mtrl_alpha = 0x7f080020;
    public static final int abc_ic_go_search_api_material = 0x7f080021;
    public static final int abc_ic_menu_copy_mtrl_am_alpha = 0x7f080022;
    public static final int abc_ic_menu_cut_mtrl_alpha = 0x7f080023;
    public static final int abc_ic_menu_overflow_material = 0x7f080024;
    public static final int abc_ic_menu_paste_mtrl_am_alpha = 0x7f080025;
    public static final int abc_ic_menu_selectall_mtrl_alpha = 0x7f080026;
    public static final int abc_ic_menu_share_mtrl_alpha = 0x7f080027;
    public static final int abc_ic_search_api_material = 0x7f080028;
    public static final int abc_ic_voice_search_api_material = 0x7f080029;
    public static final int abc_item_background_holo_dark = 0x7f08002a;
    public static final int abc_item_background_holo_light = 0x7f08002b;
    public static final int abc_list_divider_material = 0x7f08002c;
    public static final int abc_list_divider_mtrl_alpha = 0x7f08002d;
    public static final int abc_list_focused_holo = 0x7f08002e;
    public static final int abc_list_longpressed_holo = 0x7f08002f;
    public static final int abc_list_pressed_holo_dark = 0x7f080030;
    public static final int abc_list_pressed_holo_light = 0x7f080031;
    public static final int abc_list_selector_background_transition_holo_dark = 0x7f080032;
    public static final int abc_list_selector_background_transition_holo_light = 0x7f080033;
    public static final int abc_list_selector_disabled_holo_dark = 0x7f080034;
    public static final int abc_list_selector_disabled_holo_light = 0x7f080035;
    public static final int abc_list_selector_holo_dark = 0x7f080036;
    public static final int abc_list_selector_holo_light = 0x7f080037;
    public static final int abc_menu_hardkey_panel_mtrl_mult = 0x7f080038;
    public static final int abc_popup_background_mtrl_mult = 0x7f080039;
    public static final int abc_ratingbar_indicator_material = 0x7f08003a;
    public static final int abc_ratingbar_material = 0x7f08003b;
    public static final int abc_ratingbar_small_material = 0x7f08003c;
    public static final int abc_scrubber_control_off_mtrl_alpha = 0x7f08003d;
    public static final int abc_scrubber_control_to_pressed_mtrl_000 = 0x7f08003e;
    public static final int abc_scrubber_control_to_pressed_mtrl_005 = 0x7f08003f;
    public static final int abc_scrubber_primary_mtrl_alpha = 0x7f080040;
    public static final int abc_scrubber_track_mtrl_alpha = 0x7f080041;
    public static final int abc_seekbar_thumb_material = 0x7f080042;
    public static final int abc_seekbar_tick_mark_material = 0x7f080043;
    public static final int abc_seekbar_track_material = 0x7f080044;
    public static final int abc_spinner_mtrl_am_alpha = 0x7f080045;
    public static final int abc_spinner_textfield_background_material = 0x7f080046;
    public static final int abc_star_black_48dp = 0x7f080047;
    public static final int abc_star_half_black_48dp = 0x7f080048;
    public static final int abc_switch_thumb_material = 0x7f080049;
    public static final int abc_switch_track_mtrl_alpha = 0x7f08004a;
    public static final int abc_tab_indicator_material = 0x7f08004b;
    public static final int abc_tab_indicator_mtrl_alpha = 0x7f08004c;
    public static final int abc_text_cursor_material = 0x7f08004d;
    public static final int abc_text_select_handle_left_mtrl = 0x7f08004e;
    public static final int abc_text_select_handle_middle_mtrl = 0x7f08004f;
    public static final int abc_text_select_handle_right_mtrl = 0x7f080050;
    public static final int abc_textfield_activated_mtrl_alpha = 0x7f080051;
    public static final int abc_textfield_default_mtrl_alpha = 0x7f080052;
    public static final int abc_textfield_search_activated_mtrl_alpha = 0x7f080053;
    public static final int abc_textfield_search_default_mtrl_alpha = 0x7f080054;
    public static final int abc_textfield_search_material = 0x7f080055;
    /**
     * Here the entry is 0x0056 (86), which is 78 places after the first field's 8. This follows
     * from the step of one per field down the list.
     */
    public static final int abc_vector_test = 0x7f080056;
    public static final int accessibility = 0x7f080057;
    public static final int actionable_text_bg = 0x7f080058;
    public static final int attention_protected = 0x7f080059;
    public static final int attention_unproctected = 0x7f08005a;
    public static final int auth_background_bottom_rounded_corners = 0x7f08005b;
    public static final int auth_background_rounded_corners = 0x7f08005c;
    public static final int auth_background_top_rounded_corners = 0x7f08005d;
    public static final int auth_tab_background_selected = 0x7f08005e;
    public static final int auth_tab_background_unselected = 0x7f08005f;
    public static final int auth_tab_selector_background = 0x7f080060;
    public static final int avd_hide_password = 0x7f080061;
    public static final int avd_show_password = 0x7f080062;
    public static final int brarilia_logo_big = 0x7f080063;
    public static final int brarilia_logo_extra_small = 0x7f080064;
    public static final int brarilia_logo_medium = 0x7f080065;
    public static final int brarilia_logo_small = 0x7f080066;
    /**
     * This entry is 0x0067 (103), and the four names just above it hold 0x0063 to 0x0066. Entry
     * order therefore follows the position of each field in the list, not the alphabetical order
     * of the names. A maintainer cannot infer a field's ID from its name and must read the
     * literal.
     */
    public static final int back_button = 0x7f080067;
    public static final int background_splash = 0x7f080068;
    public static final int baseline_close_white_18 = 0x7f080069;
    public static final int bg_apple_button = 0x7f08006a;
    public static final int bg_circle = 0x7f08006b;
    public static final int bg_dialog = 0x7f08006c;
    public static final int bg_dialog_top_rounded_corners = 0x7f08006d;
    public static final int bg_facebook_button = 0x7f08006e;
    public static final int bg_polygon_green = 0x7f08006f;
    public static final int bg_polygon_grey = 0x7f080070;
    public static final int bg_rounded_chip = 0x7f080071;
    public static final int bg_rounded_rectangle = 0x7f080072;
    public static final int border = 0x7f080073;
    public static final int border_focused = 0x7f080074;
    public static final int bordered_icon = 0x7f080075;
    public static final int btn_check_off_disabled_holo_light = 0x7f080076;
    public static final int btn_check_off_holo_light = 0x7f080077;
    public static final int btn_check_on_disabled_holo_light = 0x7f080078;
    public static final int btn_check_on_holo_light = 0x7f080079;
    public static final int btn_checkbox_checked_mtrl = 0x7f08007a;
    public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 0x7f08007b;
    public static final int btn_checkbox_unchecked_mtrl = 0x7f08007c;
    public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 0x7f08007d;
    public static final int btn_dark_flat_rounded = 0x7f08007e;
    public static final int btn_green = 0x7f08007f;
    public static final int btn_green_bottom_rounded_corners = 0x7f080080;
    public static final int btn_light = 0x7f080081;
    public static final int btn_light_rectangle = 0x7f080082;
    public static final int btn_radio_off_holo_light = 0x7f080083;
    public static final int btn_radio_off_mtrl = 0x7f080084;
    public static final int btn_radio_off_to_on_mtrl_animation = 0x7f080085;
    public static final int btn_radio_on_holo_light = 0x7f080086;
    public static final int btn_radio_on_mtrl = 0x7f080087;
    public static final int btn_radio_on_to_off_mtrl_animation = 0x7f080088;
    public static final int button_action = 0x7f080089;
    public static final int button_action_blue = 0x7f08008a;
    public static final int button_action_yello = 0x7f08008b;
    public static final int button_inconspicuous = 0x7f08008c;
    public static final int button_positive_action = 0x7f08008d;
    public static final int circle = 0x7f08008e;
    public static final int circle_dot_empty = 0x7f08008f;
    public static final int circle_dot_filled = 0x7f080090;
    public static final int close = 0x7f080091;
    /**
     * This starts a run of fields sharing one name prefix, beginning at entry 0x0092 (146). Prefix
     * groups get no separate type byte: they stay inside type 0x08 and simply occupy consecutive
     * entry indexes.
     */
    public static final int com_facebook_auth_dialog_background = 0x7f080092;
    public static final int com_facebook_auth_dialog_cancel_background = 0x7f080093;
    public static final int com_facebook_auth_dialog_header_background = 0x7f080094;
    public static final int com_facebook_button_background = 0x7f080095;
    public static final int com_facebook_button_icon = 0x7f080096;
    public static final int com_facebook_button_like_background = 0x7f080097;
    public static final int com_facebook_button_like_icon_selected = 0x7f080098;
    public static final int com_facebook_button_send_background = 0x7f080099;
    public static final int com_facebook_button_send_icon_blue = 0x7f08009a;
    public static final int com_facebook_button_send_icon_white = 0x7f08009b;
    public static final int com_facebook_close = 0x7f08009c;
    public static final int com_facebook_favicon_blue = 0x7f08009d;
    public static final int com_facebook_profile_picture_blank_portrait = 0x7f08009e;
    public static final int com_facebook_profile_picture_blank_square = 0x7f08009f;
    public static final int com_facebook_send_button_icon = 0x7f0800a0;
    public static final int com_facebook_tooltip_black_background = 0x7f0800a1;
    public static final int com_facebook_tooltip_black_bottomnub = 0x7f0800a2;
    public static final int com_facebook_tooltip_black_topnub = 0x7f0800a3;
    public static final int com_facebook_tooltip_black_xout = 0x7f0800a4;
    public static final int com_facebook_tooltip_blue_background = 0x7f0800a5;
    public static final int com_facebook_tooltip_blue_bottomnub = 0x7f0800a6;
    public static final int com_facebook_tooltip_blue_topnub = 0x7f0800a7;
    public static final int com_facebook_tooltip_blue_xout = 0x7f0800a8;
    public static final int com_mixpanel_android_close_new = 0x7f0800a9;
    public static final int com_mixpanel_android_logo = 0x7f0800aa;
    public static final int com_mixpanel_android_mini_inapp_rounded = 0x7f0800ab;
    public static final int common_full_open_on_phone = 0x7f0800ac;
    public static final int common_google_signin_btn_icon_dark = 0x7f0800ad;
    public static final int common_google_signin_btn_icon_dark_focused = 0x7f0800ae;
    public static final int common_google_signin_btn_icon_dark_normal = 0x7f0800af;
    public static final int common_google_signin_btn_icon_dark_normal_background = 0x7f0800b0;
    public static final int common_google_signin_btn_icon_disabled = 0x7f0800b1;
    public static final int common_google_signin_btn_icon_light = 0x7f0800b2;
    public static final int common_google_signin_btn_icon_light_focused = 0x7f0800b3;
    public static final int common_google_signin_btn_icon_light_normal = 0x7f0800b4;
    public static final int common_google_signin_btn_icon_light_normal_background = 0x7f0800b5;
    public static final int common_google_signin_btn_text_dark = 0x7f0800b6;
    public static final int common_google_signin_btn_text_dark_focused = 0x7f0800b7;
    public static final int common_google_signin_btn_text_dark_normal = 0x7f0800b8;
    public static final int common_google_signin_btn_text_dark_normal_background = 0x7f0800b9;
    public static final int common_google_signin_btn_text_disabled = 0x7f0800ba;
    public static final int common_google_signin_btn_text_light = 0x7f0800bb;
    public static final int common_google_signin_btn_text_light_focused = 0x7f0800bc;
    public static final int common_google_signin_btn_text_light_normal = 0x7f0800bd;
    public static final int common_google_signin_btn_text_light_normal_background = 0x7f0800be;
    /**
     * Entry 0x00bf (191) gives 0x7f0800bf here. Changing only the middle type byte, for example to
     * 0x07, would point the same entry index into a different resource type table, and the lookup
     * would then fail or return an unrelated resource.
     */
    public static final int compat_splash_screen = 0x7f0800bf;
    public static final int compat_splash_screen_no_icon_background = 0x7f0800c0;
    public static final int copy_password = 0x7f0800c1;
    public static final int copy_username = 0x7f0800c2;
    public static final int corner = 0x7f0800c3;
    public static final int custom_checkbox_states = 0x7f0800c4;
    public static final int custom_dialog_btn_selector = 0x7f0800c5;
    public static final int custom_tab_indicator_not_selected = 0x7f0800c6;
    public static final int dankort = 0x7f0800c7;
    public static final int dark_gray_text_color_states = 0x7f0800c8;
    public static final int dark_rounded_shape = 0x7f0800c9;
    public static final int dark_rounded_shape_pressed = 0x7f0800ca;
    public static final int default_scroll_handle_bottom = 0x7f0800cb;
    public static final int default_scroll_handle_left = 0x7f0800cc;
    public static final int default_scroll_handle_right = 0x7f0800cd;
    public static final int default_scroll_handle_top = 0x7f0800ce;
    public static final int delete = 0x7f0800cf;
    public static final int design_fab_background = 0x7f0800d0;
    public static final int design_ic_visibility = 0x7f0800d1;
    public static final int design_ic_visibility_off = 0x7f0800d2;
    public static final int design_password_eye = 0x7f0800d3;
    public static final int design_snackbar_background = 0x7f0800d4;
    public static final int dialog_close_icon = 0x7f0800d5;
    public static final int dialog_ex_btn_normal = 0x7f0800d6;
    public static final int dialog_ex_btn_pressed = 0x7f0800d7;
    public static final int dialog_ex_btn_states = 0x7f0800d8;
    public static final int drawer_item_bkg = 0x7f0800d9;
    public static final int drawer_pic_profile = 0x7f0800da;
    public static final int drawer_profile_background = 0x7f0800db;
    public static final int drawontop = 0x7f0800dc;
    public static final int enter = 0x7f0800dd;
    public static final int feedback_accept_btn = 0x7f0800de;
    public static final int feedback_cancel_btn = 0x7f0800df;
    public static final int fg_qrcode_scanner = 0x7f0800e0;
    public static final int fingerprint_dialog_error = 0x7f0800e1;
    public static final int fingerprint_dialog_fp_icon = 0x7f0800e2;
    public static final int generate_btn = 0x7f0800e3;
    public static final int googleg_disabled_color_18 = 0x7f0800e4;
    public static final int googleg_standard_color_18 = 0x7f0800e5;
    public static final int gopro_graphic = 0x7f0800e6;
    public static final int gradient_white_circle = 0x7f0800e7;
    public static final int gray_item_bg_states = 0x7f0800e8;
    public static final int green_rect_rounded = 0x7f0800e9;
    public static final int green_rect_rounded_pressed = 0x7f0800ea;
    public static final int hide = 0x7f0800eb;
    public static final int hollow_circle = 0x7f0800ec;
    public static final int ic_account = 0x7f0800ed;
    public static final int ic_add = 0x7f0800ee;
    public static final int ic_add_white_48dp = 0x7f0800ef;
    public static final int ic_all_warnings_fixed = 0x7f0800f0;
    public static final int ic_american_express = 0x7f0800f1;
    public static final int ic_apple = 0x7f0800f2;
    public static final int ic_arrow_back = 0x7f0800f3;
    public static final int ic_arrow_down = 0x7f0800f4;
    public static final int ic_arrow_down_24dp = 0x7f0800f5;
    public static final int ic_arrow_down_primary = 0x7f0800f6;
    public static final int ic_arrow_drop_down_white_24dp = 0x7f0800f7;
    public static final int ic_attach_indicator = 0x7f0800f8;
    public static final int ic_attention = 0x7f0800f9;
    public static final int ic_auth_info = 0x7f0800fa;
    public static final int ic_authenticator_disabled = 0x7f0800fb;
    public static final int ic_autofill_otp = 0x7f0800fc;
    public static final int ic_back_full_screen = 0x7f0800fd;
    public static final int ic_biometric_auth = 0x7f0800fe;
    public static final int ic_brush_appbar_24dp = 0x7f0800ff;
    /**
     * The entry index carries from 0x00ff to 0x0100 at this field, and the package and type bytes
     * are unaffected. The entry field is 16 bits wide, so a single type can hold up to 0xffff
     * entries before the layout runs out of room.
     */
    public static final int ic_cancel_subsription = 0x7f080100;
    public static final int ic_card_placeholder = 0x7f080101;
    public static final int ic_check_white_18dp = 0x7f080102;
    public static final int ic_china_union = 0x7f080103;
    public static final int ic_circle_black = 0x7f080104;
    public static final int ic_clear_tag = 0x7f080105;
    public static final int ic_clear_tag_disable = 0x7f080106;
    public static final int ic_clip = 0x7f080107;
    public static final int ic_clock_black_24dp = 0x7f080108;
    public static final int ic_close = 0x7f080109;
    public static final int ic_close_black_24dp = 0x7f08010a;
    public static final int ic_close_white = 0x7f08010b;
    public static final int ic_copy = 0x7f08010c;
    public static final int ic_copy_card_no = 0x7f08010d;
    public static final int ic_copy_cvc = 0x7f08010e;
    public static final int ic_copy_legacy = 0x7f08010f;
    public static final int ic_data_disabled = 0x7f080110;
    public static final int ic_delete = 0x7f080111;
    public static final int ic_delete_appbar_24dp = 0x7f080112;
    public static final int ic_delete_toolbar = 0x7f080113;
    public static final int ic_diners_club = 0x7f080114;
    public static final int ic_disabled = 0x7f080115;
    public static final int ic_discover = 0x7f080116;
    public static final int ic_done = 0x7f080117;
    public static final int ic_done_green = 0x7f080118;
    public static final int ic_edit_toolbar = 0x7f080119;
    public static final int ic_empty_dracula = 0x7f08011a;
    public static final int ic_empty_zhihu = 0x7f08011b;
    public static final int ic_error = 0x7f08011c;
    public static final int ic_facebook = 0x7f08011d;
    public static final int ic_facebook_button = 0x7f08011e;
    public static final int ic_feedback_drawer = 0x7f08011f;
    public static final int ic_file = 0x7f080120;
    public static final int ic_file_type_archive = 0x7f080121;
    public static final int ic_file_type_audio = 0x7f080122;
    public static final int ic_file_type_image = 0x7f080123;
    public static final int ic_file_type_presentation = 0x7f080124;
    public static final int ic_file_type_table = 0x7f080125;
    public static final int ic_file_type_txt = 0x7f080126;
    public static final int ic_file_type_unknown = 0x7f080127;
    public static final int ic_file_type_video = 0x7f080128;
    public static final int ic_filter = 0x7f080129;
    public static final int ic_generate = 0x7f08012a;
    public static final int ic_generate_normal_24dp = 0x7f08012b;
    public static final int ic_generate_onlick = 0x7f08012c;
    public static final int ic_generate_pass = 0x7f08012d;
    public static final int ic_gif = 0x7f08012e;
    public static final int ic_goto_website = 0x7f08012f;
    public static final int ic_goto_website_white = 0x7f080130;
    public static final int ic_help = 0x7f080131;
    public static final int ic_help_normal_24dp = 0x7f080132;
    public static final int ic_history_appbar_24dp = 0x7f080133;
    public static final int ic_image_large = 0x7f080134;
    public static final int ic_inactive_warning = 0x7f080135;
    public static final int ic_info = 0x7f080136;
    public static final int ic_jcb = 0x7f080137;
    public static final int ic_keyboard_black_24dp = 0x7f080138;
    /**
     * Entry 0x0139 (313). These are static final int fields initialised with constant expressions,
     * so the Java compiler inlines the literal into every class that references them. Editing a
     * value here has no effect on already compiled callers until those callers are recompiled as
     * well.
     */
    public static final int ic_launcher = 0x7f080139;
    public static final int ic_launcher_big = 0x7f08013a;
    public static final int ic_lock_drawer = 0x7f08013b;
    public static final int ic_logo_password_manager = 0x7f08013c;
    public static final int ic_maestro = 0x7f08013d;
    public static final int ic_main_background = 0x7f08013e;
    public static final int ic_mastercard = 0x7f08013f;
    public static final int ic_menu_info_details = 0x7f080140;
    public static final int ic_mir = 0x7f080141;
    public static final int ic_mtrl_checked_circle = 0x7f080142;
    public static final int ic_mtrl_chip_checked_black = 0x7f080143;
    public static final int ic_mtrl_chip_checked_circle = 0x7f080144;
    public static final int ic_mtrl_chip_close_circle = 0x7f080145;
    public static final int ic_no_ads = 0x7f080146;
    public static final int ic_not_synced = 0x7f080147;
    public static final int ic_note_for_list = 0x7f080148;
    public static final int ic_photo_camera_white_24dp = 0x7f080149;
    public static final int ic_placeholder = 0x7f08014a;
    public static final int ic_play_circle_outline_white_48dp = 0x7f08014b;
    public static final int ic_plusone_medium_off_client = 0x7f08014c;
    public static final int ic_plusone_small_off_client = 0x7f08014d;
    public static final int ic_plusone_standard_off_client = 0x7f08014e;
    public static final int ic_plusone_tall_off_client = 0x7f08014f;
    public static final int ic_preview_radio_off = 0x7f080150;
    public static final int ic_preview_radio_on = 0x7f080151;
    public static final int ic_pwm_drawer = 0x7f080152;
    public static final int ic_qrcode = 0x7f080153;
    public static final int ic_renewal_settings = 0x7f080154;
    public static final int ic_rotate = 0x7f080155;
    public static final int ic_save_tag_disable = 0x7f080156;
    public static final int ic_save_tag_enable = 0x7f080157;
    public static final int ic_search = 0x7f080158;
    public static final int ic_security_status = 0x7f080159;
    public static final int ic_select_photo = 0x7f08015a;
    public static final int ic_settings_drawer = 0x7f08015b;
    public static final int ic_share = 0x7f08015c;
    public static final int ic_star_normal_24dp = 0x7f08015d;
    public static final int ic_star_yellow_24dp = 0x7f08015e;
    public static final int ic_start_white_24dp = 0x7f08015f;
    public static final int ic_tag_appbar_24dp = 0x7f080160;
    public static final int ic_take_photo = 0x7f080161;
    public static final int ic_tick_circle = 0x7f080162;
    public static final int ic_troy = 0x7f080163;
    public static final int ic_uatp = 0x7f080164;
    public static final int ic_update = 0x7f080165;
    public static final int ic_verve = 0x7f080166;
    public static final int ic_visa = 0x7f080167;
    public static final int ic_visibility = 0x7f080168;
    public static final int ic_visibility_normal_24dp = 0x7f080169;
    public static final int ic_visibility_off = 0x7f08016a;
    public static final int ic_visibility_off_normal_24dp = 0x7f08016b;
    public static final int ic_warning = 0x7f08016c;
    public static final int ic_warning_breached = 0x7f08016d;
    public static final int ic_warning_unsafe_websites = 0x7f08016e;
    /**
     * Entry 0x016f (367). Android treats ID 0 as "no resource", and no value in this class can be
     * 0 because the package byte alone is nonzero.
     */
    public static final int icon = 0x7f08016f;
    public static final int icon_background = 0x7f080170;
    public static final int icon_facebook = 0x7f080171;
    public static final int icon_google_plus = 0x7f080172;
    public static final int icon_twitter = 0x7f080173;
    public static final int img_new = 0x7f080174;
    public static final int img_photo = 0x7f080175;
    public static final int legacy_button_shape_surface_variant = 0x7f080176;
    public static final int light_rounded_shape = 0x7f080177;
    public static final int light_rounded_shape_pressed = 0x7f080178;
    public static final int logo_pwm = 0x7f080179;
    public static final int main_bg = 0x7f08017a;
    public static final int material_cursor_drawable = 0x7f08017b;
    public static final int material_ic_calendar_black_24dp = 0x7f08017c;
    public static final int material_ic_clear_black_24dp = 0x7f08017d;
    public static final int material_ic_edit_black_24dp = 0x7f08017e;
    public static final int material_ic_keyboard_arrow_left_black_24dp = 0x7f08017f;
    public static final int material_ic_keyboard_arrow_next_black_24dp = 0x7f080180;
    public static final int material_ic_keyboard_arrow_previous_black_24dp = 0x7f080181;
    public static final int material_ic_keyboard_arrow_right_black_24dp = 0x7f080182;
    public static final int material_ic_menu_arrow_down_black_24dp = 0x7f080183;
    public static final int material_ic_menu_arrow_up_black_24dp = 0x7f080184;
    public static final int maximize = 0x7f080185;
    public static final int menu_bubble = 0x7f080186;
    public static final int menu_button = 0x7f080187;
    public static final int messenger_bubble_large_blue = 0x7f080188;
    public static final int messenger_bubble_large_white = 0x7f080189;
    public static final int messenger_bubble_small_blue = 0x7f08018a;
    public static final int messenger_bubble_small_white = 0x7f08018b;
    public static final int messenger_button_blue_bg_round = 0x7f08018c;
    public static final int messenger_button_blue_bg_selector = 0x7f08018d;
    public static final int messenger_button_send_round_shadow = 0x7f08018e;
    public static final int messenger_button_white_bg_round = 0x7f08018f;
    public static final int messenger_button_white_bg_selector = 0x7f080190;
    public static final int mtrl_dialog_background = 0x7f080191;
    public static final int mtrl_dropdown_arrow = 0x7f080192;
    public static final int mtrl_ic_arrow_drop_down = 0x7f080193;
    public static final int mtrl_ic_arrow_drop_up = 0x7f080194;
    public static final int mtrl_ic_cancel = 0x7f080195;
    public static final int mtrl_ic_error = 0x7f080196;
    public static final int mtrl_navigation_bar_item_background = 0x7f080197;
    public static final int mtrl_popupmenu_background = 0x7f080198;
    public static final int mtrl_popupmenu_background_dark = 0x7f080199;
    public static final int mtrl_tabs_default_indicator = 0x7f08019a;
    public static final int navigation_empty_icon = 0x7f08019b;
    public static final int next_indicator = 0x7f08019c;
    public static final int next_indicator_disabled = 0x7f08019d;
    public static final int no_entries_cards_feature = 0x7f08019e;
    public static final int no_entries_notes_feature = 0x7f08019f;
    public static final int no_entries_passwords_feature = 0x7f0801a0;
    public static final int notes_feature = 0x7f0801a1;
    public static final int notification_action_background = 0x7f0801a2;
    public static final int notification_bg = 0x7f0801a3;
    public static final int notification_bg_low = 0x7f0801a4;
    public static final int notification_bg_low_normal = 0x7f0801a5;
    public static final int notification_bg_low_pressed = 0x7f0801a6;
    public static final int notification_bg_normal = 0x7f0801a7;
    public static final int notification_bg_normal_pressed = 0x7f0801a8;
    public static final int notification_icon_background = 0x7f0801a9;
    public static final int notification_template_icon_bg = 0x7f0801aa;
    public static final int notification_template_icon_low_bg = 0x7f0801ab;
    public static final int notification_tile_bg = 0x7f0801ac;
    public static final int notify_panel_notification_icon_bg = 0x7f0801ad;
    /**
     * Entry 0x01ae (430), or 2131231150 in decimal. This is found by adding 430 to the shared base
     * 2131230720, which is 0x7f080000.
     */
    public static final int original_bk_logo = 0x7f0801ae;
    public static final int page_indicator_normal = 0x7f0801af;
    public static final int page_indicator_selected = 0x7f0801b0;
    public static final int passwords_feature = 0x7f0801b1;
    public static final int photo_cam = 0x7f0801b2;
    public static final int plus = 0x7f0801b3;
    public static final int preference_list_divider_material = 0x7f0801b4;
    public static final int pro_bubble = 0x7f0801b5;
    public static final int product_icon_login = 0x7f0801b6;
    public static final int promo_marker = 0x7f0801b7;
    public static final int restore_purchase_selector = 0x7f0801b8;
    public static final int right_side = 0x7f0801b9;
    public static final int round_bg_edit_text = 0x7f0801ba;
    public static final int round_bg_edit_text_active = 0x7f0801bb;
    public static final int round_bg_edit_text_inactive = 0x7f0801bc;
    public static final int round_bg_edit_text_selected = 0x7f0801bd;
    public static final int rounded_rectangle_border_light_gray = 0x7f0801be;
    public static final int rounded_rectangle_gray = 0x7f0801bf;
    public static final int rounded_rectangle_red = 0x7f0801c0;
    public static final int seekbar_selected_color = 0x7f0801c1;
    public static final int seekbar_unselected_color = 0x7f0801c2;
    public static final int selector_edit_text_bg = 0x7f0801c3;
    public static final int selector_menu_arrow = 0x7f0801c4;
    public static final int selector_password_visibility_toggle = 0x7f0801c5;
    public static final int settings_icon = 0x7f0801c6;
    public static final int settings_popmenu_item = 0x7f0801c7;
    public static final int shadow_dialog = 0x7f0801c8;
    public static final int shape_card_like_bg = 0x7f0801c9;
    public static final int shape_note_bg = 0x7f0801ca;
    public static final int share_bottom_buttons_container = 0x7f0801cb;
    public static final int slim_background_border_radius = 0x7f0801cc;
    public static final int slim_green_background_border_radius = 0x7f0801cd;
    public static final int square_white_gradient = 0x7f0801ce;
    public static final int sso_login_tab = 0x7f0801cf;
    public static final int star_empty = 0x7f0801d0;
    public static final int star_fill = 0x7f0801d1;
    public static final int stars = 0x7f0801d2;
    public static final int status_bar_icon = 0x7f0801d3;
    public static final int supported_devices = 0x7f0801d4;
    /**
     * This begins a block of fourteen consecutive entries from 0x01d5 (469) to 0x01e2 (482).
     * Inserting a field inside the block without renumbering would give two names the same value.
     */
    public static final int swirl_draw_off = 0x7f0801d5;
    public static final int swirl_draw_off_animation = 0x7f0801d6;
    public static final int swirl_draw_on = 0x7f0801d7;
    public static final int swirl_draw_on_animation = 0x7f0801d8;
    public static final int swirl_error = 0x7f0801d9;
    public static final int swirl_error_off = 0x7f0801da;
    public static final int swirl_error_off_animation = 0x7f0801db;
    public static final int swirl_error_on = 0x7f0801dc;
    public static final int swirl_error_on_animation = 0x7f0801dd;
    public static final int swirl_error_state_to_fp = 0x7f0801de;
    public static final int swirl_error_state_to_fp_animation = 0x7f0801df;
    public static final int swirl_fingerprint = 0x7f0801e0;
    public static final int swirl_fp_to_error_state = 0x7f0801e1;
    public static final int swirl_fp_to_error_state_animation = 0x7f0801e2;
    public static final int switch_thumb_checked = 0x7f0801e3;
    public static final int switch_thumb_material = 0x7f0801e4;
    public static final int switch_thumb_normal = 0x7f0801e5;
    public static final int switch_track_material = 0x7f0801e6;
    public static final int switch_track_mtrl_alpha = 0x7f0801e7;
    public static final int tab_button = 0x7f0801e8;
    public static final int test_custom_background = 0x7f0801e9;
    public static final int tooltip_frame_dark = 0x7f0801ea;
    public static final int tooltip_frame_light = 0x7f0801eb;
    public static final int usagestats = 0x7f0801ec;
    public static final int wallet_feature = 0x7f0801ed;
    /**
     * The last field holds entry 0x01ee (494), or 2131231214 in decimal. From 0x0008 to 0x01ee is
     * 487 entries, which matches the 487 fields, so no index in that range is skipped or used
     * twice.
     */
    public static final int white_item_bg_states = 0x7f0801ee;

    /**
     * The private constructor blocks new R$drawable(), even from subclasses, since the class is
     * also final. The only way to use the class is through its static fields.
     */
    private R$drawable() {}
}
