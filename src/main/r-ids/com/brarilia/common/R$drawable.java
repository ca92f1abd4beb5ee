/*
 * Holds one fixed int identifier for each named drawable image, shape, selector or animation that
 * code elsewhere refers to. Every member is a public static final int set from a literal, so each
 * is a compile-time constant: javac copies the number into each class that reads it, and the value
 * can serve as a switch case label. The values rise from 2131230728 to 2131231214 down the list.
 * The 260 fields therefore never share a value, but many numbers in between are skipped. There is
 * no state and no call order, because nothing here runs at run time beyond reading constants.
 */
package com.brarilia.common;

/**
 * Declared final with only a private constructor, so it can be neither subclassed nor
 * instantiated, and all use goes through static field reads such as R$drawable.icon.
 */
public final class R$drawable {
    /**
     * Smallest value in the class. The span up to white_item_bg_states is 2131231214 - 2131230728
     * = 486, so 487 numbers fit in the range and 260 are used here, leaving 227 values that match
     * no field in this class. Code that looks a number up here must expect a miss.
     */
    public static final int abc_ab_share_pack_mtrl_alpha = 2131230728;
    public static final int abc_action_bar_item_background_material = 2131230729;
    public static final int abc_btn_borderless_material = 2131230730;
    public static final int abc_btn_check_material = 2131230731;
    public static final int abc_btn_check_material_anim = 2131230732;
    /**
     * The _000 and _015 suffixes below, like _00001/_00012 and _000/_005 further on, belong to
     * separate constants. Each frame-like entry has its own id, and nothing here groups them into
     * a sequence.
     */
    public static final int abc_btn_check_to_on_mtrl_000 = 2131230733;
    public static final int abc_btn_check_to_on_mtrl_015 = 2131230734;
    public static final int abc_btn_colored_material = 2131230735;
    public static final int abc_btn_default_mtrl_shape = 2131230736;
    public static final int abc_btn_radio_material = 2131230737;
    public static final int abc_btn_radio_material_anim = 2131230738;
    public static final int abc_btn_radio_to_on_mtrl_000 = 2131230739;
    public static final int abc_btn_radio_to_on_mtrl_015 = 2131230740;
    /**
     * These two switch entries sit at 2131230741 and 2131230742, directly after the radio entries
     * at 2131230739 and 2131230740, with no gap in the run.
     */
    public static final int abc_btn_switch_to_on_mtrl_00001 = 2131230741;
    public static final int abc_btn_switch_to_on_mtrl_00012 = 2131230742;
    public static final int abc_cab_background_internal_bg = 2131230743;
    public static final int abc_cab_background_top_material = 2131230744;
    public static final int abc_cab_background_top_mtrl_alpha = 2131230745;
    public static final int abc_control_background_material = 2131230746;
    public static final int abc_dialog_material_background = 2131230747;
    public static final int abc_edit_text_material = 2131230748;
    public static final int abc_ic_ab_back_material = 2131230749;
    public static final int abc_ic_arrow_drop_right_black_24dp = 2131230750;
    public static final int abc_ic_clear_material = 2131230751;
    public static final int abc_ic_commit_search_api_mtrl_alpha = 2131230752;
    public static final int abc_ic_go_search_api_material = 2131230753;
    public static final int abc_ic_menu_copy_mtrl_am_alpha = 2131230754;
    public static final int abc_ic_menu_cut_mtrl_alpha = 2131230755;
    public static final int abc_ic_menu_overflow_material = 2131230756;
    public static final int abc_ic_menu_paste_mtrl_am_alpha = 2131230757;
    public static final int abc_ic_menu_selectall_mtrl_alpha = 2131230758;
    public static final int abc_ic_menu_share_mtrl_alpha = 2131230759;
    public static final int abc_ic_search_api_material = 2131230760;
    public static final int abc_ic_voice_search_api_material = 2131230761;
    public static final int abc_item_background_holo_dark = 2131230762;
    public static final int abc_item_background_holo_light = 2131230763;
    public static final int abc_list_divider_material = 2131230764;
    public static final int abc_list_divider_mtrl_alpha = 2131230765;
    public static final int abc_list_focused_holo = 2131230766;
    public static final int abc_list_longpressed_holo = 2131230767;
    public static final int abc_list_pressed_holo_dark = 2131230768;
    public static final int abc_list_pressed_holo_light = 2131230769;
    public static final int abc_list_selector_background_transition_holo_dark = 2131230770;
    public static final int abc_list_selector_background_transition_holo_light = 2131230771;
    public static final int abc_list_selector_disabled_holo_dark = 2131230772;
    public static final int abc_list_selector_disabled_holo_light = 2131230773;
    public static final int abc_list_selector_holo_dark = 2131230774;
    public static final int abc_list_selector_holo_light = 2131230775;
    public static final int abc_menu_hardkey_panel_mtrl_mult = 2131230776;
    public static final int abc_popup_background_mtrl_mult = 2131230777;
    public static final int abc_ratingbar_indicator_material = 2131230778;
    public static final int abc_ratingbar_material = 2131230779;
    public static final int abc_ratingbar_small_material = 2131230780;
    public static final int abc_scrubber_control_off_mtrl_alpha = 2131230781;
    /**
     * The pressed-scrubber pair takes consecutive values, 2131230782 and 2131230783, so one cannot
     * be computed from the other except by that offset of one.
     */
    public static final int abc_scrubber_control_to_pressed_mtrl_000 = 2131230782;
    public static final int abc_scrubber_control_to_pressed_mtrl_005 = 2131230783;
    public static final int abc_scrubber_primary_mtrl_alpha = 2131230784;
    public static final int abc_scrubber_track_mtrl_alpha = 2131230785;
    public static final int abc_seekbar_thumb_material = 2131230786;
    public static final int abc_seekbar_tick_mark_material = 2131230787;
    public static final int abc_seekbar_track_material = 2131230788;
    public static final int abc_spinner_mtrl_am_alpha = 2131230789;
    /**
     * After this value, 2131230790, the next field is 2131230793. The values 2131230791 and
     * 2131230792 have no field here, so the list does not show every id in the range.
     */
    public static final int abc_spinner_textfield_background_material = 2131230790;
    public static final int abc_switch_thumb_material = 2131230793;
    public static final int abc_switch_track_mtrl_alpha = 2131230794;
    public static final int abc_tab_indicator_material = 2131230795;
    public static final int abc_tab_indicator_mtrl_alpha = 2131230796;
    /**
     * A larger skip follows: 2131230797 here, then 2131230801 for
     * abc_textfield_activated_mtrl_alpha, leaving 2131230798 to 2131230800 unused in this class.
     */
    public static final int abc_text_cursor_material = 2131230797;
    public static final int abc_textfield_activated_mtrl_alpha = 2131230801;
    public static final int abc_textfield_default_mtrl_alpha = 2131230802;
    public static final int abc_textfield_search_activated_mtrl_alpha = 2131230803;
    public static final int abc_textfield_search_default_mtrl_alpha = 2131230804;
    public static final int abc_textfield_search_material = 2131230805;
    /**
     * The next field jumps from 2131230806 to 2131230809, one of many places where neighbouring
     * names are not neighbouring numbers.
     */
    public static final int abc_vector_test = 2131230806;
    public static final int attention_protected = 2131230809;
    /**
     * The field name is spelled exactly as declared. Any reference must use that spelling, or the
     * code will not compile, since Java matches field names literally.
     */
    public static final int attention_unproctected = 2131230810;
    public static final int auth_background_bottom_rounded_corners = 2131230811;
    public static final int auth_background_rounded_corners = 2131230812;
    public static final int auth_background_top_rounded_corners = 2131230813;
    public static final int auth_tab_background_selected = 2131230814;
    public static final int auth_tab_background_unselected = 2131230815;
    public static final int auth_tab_selector_background = 2131230816;
    public static final int avd_hide_password = 2131230817;
    public static final int avd_show_password = 2131230818;
    /**
     * The logo entries, 2131230819 to 2131230822, appear above back_button at 2131230823. The
     * ordering follows rising values, not strict alphabetical order of the names.
     */
    public static final int brarilia_logo_big = 2131230819;
    public static final int brarilia_logo_extra_small = 2131230820;
    public static final int brarilia_logo_medium = 2131230821;
    public static final int brarilia_logo_small = 2131230822;
    public static final int back_button = 2131230823;
    /**
     * bg_dialog is 2131230828, five above back_button's 2131230823, so four values in between are
     * not listed.
     */
    public static final int bg_dialog = 2131230828;
    public static final int bg_dialog_top_rounded_corners = 2131230829;
    public static final int bg_facebook_button = 2131230830;
    /**
     * The checkbox and radio run from 2131230838 to 2131230856 has no gaps: 19 fields and 19
     * consecutive values.
     */
    public static final int btn_check_off_disabled_holo_light = 2131230838;
    public static final int btn_check_off_holo_light = 2131230839;
    public static final int btn_check_on_disabled_holo_light = 2131230840;
    public static final int btn_check_on_holo_light = 2131230841;
    public static final int btn_checkbox_checked_mtrl = 2131230842;
    public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 2131230843;
    public static final int btn_checkbox_unchecked_mtrl = 2131230844;
    public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 2131230845;
    public static final int btn_dark_flat_rounded = 2131230846;
    public static final int btn_green = 2131230847;
    public static final int btn_green_bottom_rounded_corners = 2131230848;
    public static final int btn_light = 2131230849;
    public static final int btn_light_rectangle = 2131230850;
    public static final int btn_radio_off_holo_light = 2131230851;
    public static final int btn_radio_off_mtrl = 2131230852;
    public static final int btn_radio_off_to_on_mtrl_animation = 2131230853;
    public static final int btn_radio_on_holo_light = 2131230854;
    public static final int btn_radio_on_mtrl = 2131230855;
    public static final int btn_radio_on_to_off_mtrl_animation = 2131230856;
    /**
     * The button_action_yello spelling below is kept as declared, and referencing code must match
     * it exactly.
     */
    public static final int button_action = 2131230857;
    public static final int button_action_blue = 2131230858;
    public static final int button_action_yello = 2131230859;
    public static final int button_inconspicuous = 2131230860;
    public static final int button_positive_action = 2131230861;
    /**
     * Entries with the com_facebook_ prefix run without a gap from 2131230866 to 2131230888, which
     * is 23 consecutive values for 23 fields.
     */
    public static final int com_facebook_auth_dialog_background = 2131230866;
    public static final int com_facebook_auth_dialog_cancel_background = 2131230867;
    public static final int com_facebook_auth_dialog_header_background = 2131230868;
    public static final int com_facebook_button_background = 2131230869;
    public static final int com_facebook_button_icon = 2131230870;
    public static final int com_facebook_button_like_background = 2131230871;
    public static final int com_facebook_button_like_icon_selected = 2131230872;
    public static final int com_facebook_button_send_background = 2131230873;
    public static final int com_facebook_button_send_icon_blue = 2131230874;
    public static final int com_facebook_button_send_icon_white = 2131230875;
    public static final int com_facebook_close = 2131230876;
    public static final int com_facebook_favicon_blue = 2131230877;
    public static final int com_facebook_profile_picture_blank_portrait = 2131230878;
    public static final int com_facebook_profile_picture_blank_square = 2131230879;
    public static final int com_facebook_send_button_icon = 2131230880;
    public static final int com_facebook_tooltip_black_background = 2131230881;
    public static final int com_facebook_tooltip_black_bottomnub = 2131230882;
    public static final int com_facebook_tooltip_black_topnub = 2131230883;
    public static final int com_facebook_tooltip_black_xout = 2131230884;
    public static final int com_facebook_tooltip_blue_background = 2131230885;
    public static final int com_facebook_tooltip_blue_bottomnub = 2131230886;
    public static final int com_facebook_tooltip_blue_topnub = 2131230887;
    public static final int com_facebook_tooltip_blue_xout = 2131230888;
    /**
     * Three entries with the com_mixpanel_android_ prefix follow straight on at 2131230889 to
     * 2131230891, continuing the previous run with no gap.
     */
    public static final int com_mixpanel_android_close_new = 2131230889;
    public static final int com_mixpanel_android_logo = 2131230890;
    public static final int com_mixpanel_android_mini_inapp_rounded = 2131230891;
    public static final int common_full_open_on_phone = 2131230892;
    /**
     * The common_google_signin_btn_ entries cover 2131230893 to 2131230910 in one unbroken run of
     * 18. Dark, light and disabled variants for icon and text buttons each get their own constant.
     */
    public static final int common_google_signin_btn_icon_dark = 2131230893;
    public static final int common_google_signin_btn_icon_dark_focused = 2131230894;
    public static final int common_google_signin_btn_icon_dark_normal = 2131230895;
    public static final int common_google_signin_btn_icon_dark_normal_background = 2131230896;
    public static final int common_google_signin_btn_icon_disabled = 2131230897;
    public static final int common_google_signin_btn_icon_light = 2131230898;
    public static final int common_google_signin_btn_icon_light_focused = 2131230899;
    public static final int common_google_signin_btn_icon_light_normal = 2131230900;
    public static final int common_google_signin_btn_icon_light_normal_background = 2131230901;
    public static final int common_google_signin_btn_text_dark = 2131230902;
    public static final int common_google_signin_btn_text_dark_focused = 2131230903;
    public static final int common_google_signin_btn_text_dark_normal = 2131230904;
    public static final int common_google_signin_btn_text_dark_normal_background = 2131230905;
    public static final int common_google_signin_btn_text_disabled = 2131230906;
    public static final int common_google_signin_btn_text_light = 2131230907;
    public static final int common_google_signin_btn_text_light_focused = 2131230908;
    public static final int common_google_signin_btn_text_light_normal = 2131230909;
    public static final int common_google_signin_btn_text_light_normal_background = 2131230910;
    /**
     * From here the skips grow. 2131230910 is followed by 2131230916, and
     * custom_tab_indicator_not_selected at 2131230918 skips 2131230917.
     */
    public static final int custom_checkbox_states = 2131230916;
    public static final int custom_tab_indicator_not_selected = 2131230918;
    public static final int dark_gray_text_color_states = 2131230920;
    public static final int dark_rounded_shape = 2131230921;
    public static final int dark_rounded_shape_pressed = 2131230922;
    /**
     * delete is 2131230927 and design_fab_background is 2131230928. Both are plain ints, so
     * passing the wrong one to a call that takes an id still compiles.
     */
    public static final int delete = 2131230927;
    public static final int design_fab_background = 2131230928;
    public static final int design_ic_visibility = 2131230929;
    public static final int design_ic_visibility_off = 2131230930;
    public static final int design_password_eye = 2131230931;
    public static final int design_snackbar_background = 2131230932;
    public static final int dialog_ex_btn_normal = 2131230934;
    public static final int dialog_ex_btn_pressed = 2131230935;
    public static final int dialog_ex_btn_states = 2131230936;
    public static final int drawer_item_bkg = 2131230937;
    public static final int drawer_pic_profile = 2131230938;
    public static final int drawer_profile_background = 2131230939;
    public static final int enter = 2131230941;
    public static final int feedback_accept_btn = 2131230942;
    public static final int feedback_cancel_btn = 2131230943;
    /**
     * googleg_disabled_color_18 is 2131230948, four above feedback_cancel_btn's 2131230943.
     */
    public static final int googleg_disabled_color_18 = 2131230948;
    public static final int googleg_standard_color_18 = 2131230949;
    public static final int gray_item_bg_states = 2131230952;
    public static final int green_rect_rounded = 2131230953;
    public static final int green_rect_rounded_pressed = 2131230954;
    /**
     * The ic_ entries are widely spaced: 2131230965, then 2131230986, then 2131231006, then
     * 2131231040. Each id must be used as written, not derived from a neighbour.
     */
    public static final int ic_arrow_down_24dp = 2131230965;
    public static final int ic_close_black_24dp = 2131230986;
    public static final int ic_facebook_button = 2131231006;
    public static final int ic_menu_info_details = 2131231040;
    public static final int ic_mtrl_chip_checked_black = 2131231043;
    public static final int ic_mtrl_chip_checked_circle = 2131231044;
    public static final int ic_mtrl_chip_close_circle = 2131231045;
    public static final int ic_no_ads = 2131231046;
    /**
     * The four plusone entries are consecutive, 2131231052 to 2131231055, while ic_no_ads just
     * above sits at 2131231046.
     */
    public static final int ic_plusone_medium_off_client = 2131231052;
    public static final int ic_plusone_small_off_client = 2131231053;
    public static final int ic_plusone_standard_off_client = 2131231054;
    public static final int ic_plusone_tall_off_client = 2131231055;
    /**
     * ic_visibility is 2131231080 and ic_visibility_off is 2131231082, so 2131231081 has no field
     * here even though the two names differ only by a suffix.
     */
    public static final int ic_visibility = 2131231080;
    public static final int ic_visibility_off = 2131231082;
    /**
     * icon at 2131231087 and icon_facebook at 2131231089 skip 2131231088. The next two,
     * icon_google_plus and icon_twitter, are consecutive.
     */
    public static final int icon = 2131231087;
    public static final int icon_facebook = 2131231089;
    public static final int icon_google_plus = 2131231090;
    public static final int icon_twitter = 2131231091;
    public static final int light_rounded_shape = 2131231095;
    public static final int light_rounded_shape_pressed = 2131231096;
    /**
     * The menu and messenger entries run from 2131231110 to 2131231120 without a gap: 11 fields
     * and 11 values.
     */
    public static final int menu_bubble = 2131231110;
    public static final int menu_button = 2131231111;
    public static final int messenger_bubble_large_blue = 2131231112;
    public static final int messenger_bubble_large_white = 2131231113;
    public static final int messenger_bubble_small_blue = 2131231114;
    public static final int messenger_bubble_small_white = 2131231115;
    public static final int messenger_button_blue_bg_round = 2131231116;
    public static final int messenger_button_blue_bg_selector = 2131231117;
    public static final int messenger_button_send_round_shadow = 2131231118;
    public static final int messenger_button_white_bg_round = 2131231119;
    public static final int messenger_button_white_bg_selector = 2131231120;
    /**
     * mtrl_tabs_default_indicator jumps to 2131231130, nine above
     * messenger_button_white_bg_selector's 2131231120.
     */
    public static final int mtrl_tabs_default_indicator = 2131231130;
    public static final int navigation_empty_icon = 2131231131;
    public static final int next_indicator = 2131231132;
    public static final int next_indicator_disabled = 2131231133;
    /**
     * The notification entries from 2131231138 to 2131231149 are one unbroken run of 12 values for
     * 12 fields.
     */
    public static final int notification_action_background = 2131231138;
    public static final int notification_bg = 2131231139;
    public static final int notification_bg_low = 2131231140;
    public static final int notification_bg_low_normal = 2131231141;
    public static final int notification_bg_low_pressed = 2131231142;
    public static final int notification_bg_normal = 2131231143;
    public static final int notification_bg_normal_pressed = 2131231144;
    public static final int notification_icon_background = 2131231145;
    public static final int notification_template_icon_bg = 2131231146;
    public static final int notification_template_icon_low_bg = 2131231147;
    public static final int notification_tile_bg = 2131231148;
    public static final int notify_panel_notification_icon_bg = 2131231149;
    /**
     * The two page indicator states sit at 2131231151 and 2131231152. Code that switches between
     * them must name each constant.
     */
    public static final int page_indicator_normal = 2131231151;
    public static final int page_indicator_selected = 2131231152;
    public static final int preference_list_divider_material = 2131231156;
    /**
     * promo_marker at 2131231159 and restore_purchase_selector at 2131231160 are adjacent, but
     * rounded_rectangle_border_light_gray then jumps to 2131231166.
     */
    public static final int promo_marker = 2131231159;
    public static final int restore_purchase_selector = 2131231160;
    public static final int rounded_rectangle_border_light_gray = 2131231166;
    public static final int selector_edit_text_bg = 2131231171;
    public static final int selector_menu_arrow = 2131231172;
    public static final int selector_password_visibility_toggle = 2131231173;
    public static final int settings_icon = 2131231174;
    public static final int settings_popmenu_item = 2131231175;
    public static final int shape_card_like_bg = 2131231177;
    public static final int share_bottom_buttons_container = 2131231179;
    public static final int slim_background_border_radius = 2131231180;
    public static final int slim_green_background_border_radius = 2131231181;
    /**
     * star_empty, star_fill and stars take 2131231184 to 2131231186 in a row.
     */
    public static final int star_empty = 2131231184;
    public static final int star_fill = 2131231185;
    public static final int stars = 2131231186;
    /**
     * After stars the values jump by 17, from 2131231186 to 2131231203, before the five switch
     * entries continue consecutively to 2131231207.
     */
    public static final int switch_thumb_checked = 2131231203;
    public static final int switch_thumb_material = 2131231204;
    public static final int switch_thumb_normal = 2131231205;
    public static final int switch_track_material = 2131231206;
    public static final int switch_track_mtrl_alpha = 2131231207;
    public static final int tab_button = 2131231208;
    /**
     * The tooltip frames at 2131231210 and 2131231211 skip 2131231209, which follows tab_button at
     * 2131231208.
     */
    public static final int tooltip_frame_dark = 2131231210;
    public static final int tooltip_frame_light = 2131231211;
    /**
     * Largest value in the class, 2131231214. Because callers hold a copied literal rather than a
     * link to this field, changing any value here without recompiling every class that uses it
     * leaves those classes with the old number.
     */
    public static final int white_item_bg_states = 2131231214;

    /**
     * Private and empty, so code outside this class cannot instantiate it, and it never changes
     * any field.
     */
    private R$drawable() {
    }
}
