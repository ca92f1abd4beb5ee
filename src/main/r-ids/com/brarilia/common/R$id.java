/*
 * Holds integer identifiers that name view ids and other id resources for Android code in this
 * package, so the code can refer to them by name instead of by raw number. Each field is a public
 * static final int with a literal value, so the class has no state that changes and no methods to
 * call in any order. Callers read the constants directly, for example by passing one to
 * findViewById or using one as a case label. The values climb from the top of the list to the
 * bottom, and the names are sorted character by character, so each value is distinct.
 */
package com.brarilia.common;

/**
 * Serves only as a namespace for constants; being final and having only a private constructor, it
 * can be neither subclassed nor instantiated from outside. In Java the binary name of a class id
 * nested in a class R is also R$id, so declaring such a nested class in this same package would
 * clash with this top-level class.
 */
public final class R$id {
   /**
    * Every field here is a compile-time constant, so javac copies the literal into each class that
    * reads it rather than looking it up at run time. If a value here changes, any class compiled
    * against the old one keeps the old number until it is recompiled, and lookups by id can then
    * point at the wrong view.
    */
   public static final int accessibility_action_clickable_span = 2131361807;
   /**
    * The thirty-two numbered entries from here to accessibility_custom_action_9 occupy the
    * unbroken range 2131361808 to 2131361839, one apart. Their order follows the names compared as
    * strings, not the numeric suffixes, so _1 is followed by _10 through _19 before _2 appears.
    */
   public static final int accessibility_custom_action_0 = 2131361808;
   public static final int accessibility_custom_action_1 = 2131361809;
   public static final int accessibility_custom_action_10 = 2131361810;
   public static final int accessibility_custom_action_11 = 2131361811;
   public static final int accessibility_custom_action_12 = 2131361812;
   public static final int accessibility_custom_action_13 = 2131361813;
   public static final int accessibility_custom_action_14 = 2131361814;
   public static final int accessibility_custom_action_15 = 2131361815;
   public static final int accessibility_custom_action_16 = 2131361816;
   public static final int accessibility_custom_action_17 = 2131361817;
   public static final int accessibility_custom_action_18 = 2131361818;
   public static final int accessibility_custom_action_19 = 2131361819;
   /**
    * A worked case of the string ordering: accessibility_custom_action_2 is 2131361820 while
    * accessibility_custom_action_10 is 2131361810, so the id for a suffix cannot be found as a
    * base value plus that suffix. Code that maps an index to one of these ids needs an explicit
    * table that names each constant.
    */
   public static final int accessibility_custom_action_2 = 2131361820;
   public static final int accessibility_custom_action_20 = 2131361821;
   public static final int accessibility_custom_action_21 = 2131361822;
   public static final int accessibility_custom_action_22 = 2131361823;
   public static final int accessibility_custom_action_23 = 2131361824;
   public static final int accessibility_custom_action_24 = 2131361825;
   public static final int accessibility_custom_action_25 = 2131361826;
   public static final int accessibility_custom_action_26 = 2131361827;
   public static final int accessibility_custom_action_27 = 2131361828;
   public static final int accessibility_custom_action_28 = 2131361829;
   public static final int accessibility_custom_action_29 = 2131361830;
   public static final int accessibility_custom_action_3 = 2131361831;
   public static final int accessibility_custom_action_30 = 2131361832;
   public static final int accessibility_custom_action_31 = 2131361833;
   public static final int accessibility_custom_action_4 = 2131361834;
   public static final int accessibility_custom_action_5 = 2131361835;
   public static final int accessibility_custom_action_6 = 2131361836;
   public static final int accessibility_custom_action_7 = 2131361837;
   public static final int accessibility_custom_action_8 = 2131361838;
   public static final int accessibility_custom_action_9 = 2131361839;
   /**
    * The value jumps from 2131361839 on the line above to 2131361859 here, a step of 20, so the
    * values in this class are not contiguous. Code must not find a neighbouring id by adding or
    * subtracting from another one; it should always refer to the named constant.
    */
   public static final int action = 2131361859;
   public static final int action0 = 2131361860;
   /**
    * A smaller gap also occurs here: action0 is 2131361860 and action_bar is 2131361862, with no
    * constant in this class holding 2131361861. Even names that sit next to each other
    * alphabetically can be more than one apart, so adjacency in the list says nothing about
    * adjacency in value.
    */
   public static final int action_bar = 2131361862;
   public static final int action_bar_activity_content = 2131361863;
   public static final int action_bar_container = 2131361864;
   public static final int action_bar_root = 2131361865;
   public static final int action_bar_spinner = 2131361866;
   public static final int action_bar_subtitle = 2131361867;
   public static final int action_bar_title = 2131361868;
   public static final int action_container = 2131361870;
   public static final int action_context_bar = 2131361871;
   public static final int action_divider = 2131361872;
   public static final int action_image = 2131361873;
   public static final int action_menu_divider = 2131361874;
   public static final int action_menu_presenter = 2131361875;
   public static final int action_mode_bar = 2131361876;
   public static final int action_mode_bar_stub = 2131361877;
   public static final int action_mode_close_button = 2131361878;
   public static final int action_text = 2131361879;
   public static final int actions = 2131361880;
   public static final int activity_chooser_view_content = 2131361882;
   public static final int add = 2131361883;
   public static final int adjust_height = 2131361887;
   public static final int adjust_width = 2131361888;
   /**
    * Mixed-case names sort by character code, so adjust_width (2131361888) comes before
    * adsConsentContainer (2131361889), because 'j' is less than 's' at the fourth character.
    * Renaming a field has no effect on its value in this class, but a maintainer keeping the list
    * in order should place it by this comparison.
    */
   public static final int adsConsentContainer = 2131361889;
   public static final int adsConsentContentLayout = 2131361890;
   public static final int adsConsentDesc1 = 2131361891;
   public static final int adsConsentDesc2 = 2131361892;
   public static final int adsConsentTitle = 2131361893;
   public static final int alertTitle = 2131361898;
   public static final int app_icon = 2131361906;
   public static final int app_name = 2131361907;
   public static final int app_name_header = 2131361908;
   public static final int async = 2131361911;
   public static final int authLayout = 2131361918;
   public static final int auth_button = 2131361921;
   public static final int auto = 2131361926;
   public static final int automatic = 2131361931;
   public static final int av_cross_promo = 2131361932;
   public static final int blocking = 2131361941;
   public static final int bottom = 2131361945;
   public static final int box_count = 2131361954;
   public static final int browser_actions_header_text = 2131361957;
   public static final int browser_actions_menu_item_icon = 2131361958;
   public static final int browser_actions_menu_item_text = 2131361959;
   public static final int browser_actions_menu_items = 2131361960;
   public static final int browser_actions_menu_view = 2131361961;
   public static final int btn_divider1 = 2131361991;
   public static final int btn_divider2 = 2131361992;
   public static final int btn_icon = 2131361994;
   public static final int btn_middle = 2131361995;
   public static final int btn_negative = 2131361996;
   public static final int btn_positive = 2131361997;
   public static final int btn_text = 2131361998;
   public static final int button = 2131362001;
   /**
    * A name that is a prefix of another sorts first, so button is 2131362001 and
    * buttonContinueOtp, which extends it, is 2131362002. The same pattern holds for checkbox
    * (2131362030) and checkboxTrustDevice (2131362031) further down.
    */
   public static final int buttonContinueOtp = 2131362002;
   public static final int buttonPanel = 2131362005;
   public static final int cancel_action = 2131362013;
   public static final int cancel_button = 2131362015;
   public static final int cb_dialog = 2131362022;
   public static final int center = 2131362023;
   public static final int checkbox = 2131362030;
   public static final int checkboxTrustDevice = 2131362031;
   public static final int checked = 2131362032;
   public static final int chronometer = 2131362038;
   /**
    * The ten constants that share the prefix starting here run from 2131362050 to 2131362059
    * without a gap. The next group of nine, with a different shared prefix, continues straight on
    * from 2131362060 to 2131362068. Value ranges alone therefore do not show where one group ends
    * and the next begins; only the names do.
    */
   public static final int com_facebook_body_frame = 2131362050;
   public static final int com_facebook_button_xout = 2131362051;
   public static final int com_facebook_device_auth_instructions = 2131362052;
   public static final int com_facebook_fragment_container = 2131362053;
   public static final int com_facebook_login_fragment_progress_bar = 2131362054;
   public static final int com_facebook_smart_instructions_0 = 2131362055;
   public static final int com_facebook_smart_instructions_or = 2131362056;
   public static final int com_facebook_tooltip_bubble_view_bottom_pointer = 2131362057;
   public static final int com_facebook_tooltip_bubble_view_text_body = 2131362058;
   public static final int com_facebook_tooltip_bubble_view_top_pointer = 2131362059;
   public static final int com_mixpanel_android_button_exit_wrapper = 2131362060;
   public static final int com_mixpanel_android_image_close = 2131362061;
   public static final int com_mixpanel_android_notification_bottom_wrapper = 2131362062;
   public static final int com_mixpanel_android_notification_button = 2131362063;
   public static final int com_mixpanel_android_notification_gradient = 2131362064;
   public static final int com_mixpanel_android_notification_image = 2131362065;
   public static final int com_mixpanel_android_notification_second_button = 2131362066;
   public static final int com_mixpanel_android_notification_subtext = 2131362067;
   public static final int com_mixpanel_android_notification_title = 2131362068;
   /**
    * After 2131362068 on the line above, the value here is 2131362072, a step of four. Any check
    * that tests whether an id falls inside a group by comparing it against the first and last
    * values of that group would wrongly accept numbers in such gaps.
    */
   public static final int confirmation_code = 2131362072;
   public static final int container = 2131362074;
   public static final int content = 2131362075;
   public static final int contentPanel = 2131362076;
   public static final int content_divider = 2131362077;
   public static final int contextDesc = 2131362078;
   public static final int continueAction = 2131362080;
   public static final int coordinator = 2131362082;
   public static final int custom = 2131362097;
   public static final int customIcon = 2131362098;
   public static final int customPanel = 2131362099;
   public static final int custom_drawer_layout_id = 2131362100;
   public static final int custom_drawer_stub = 2131362101;
   public static final int dark = 2131362103;
   public static final int decor_content_parent = 2131362107;
   public static final int default_activity_button = 2131362108;
   public static final int default_drawer_layout_id = 2131362109;
   public static final int default_drawer_stub = 2131362110;
   public static final int desc = 2131362116;
   public static final int description = 2131362118;
   public static final int design_bottom_sheet = 2131362119;
   public static final int design_menu_item_action_area = 2131362120;
   public static final int design_menu_item_action_area_stub = 2131362121;
   public static final int design_menu_item_text = 2131362122;
   public static final int design_navigation_view = 2131362123;
   public static final int deviceAdminAlertLayout = 2131362124;
   public static final int dialogTitleIcon = 2131362125;
   public static final int dialogTitleTextView = 2131362126;
   public static final int dialog_btn_negative = 2131362127;
   public static final int dialog_btn_positive = 2131362129;
   public static final int dialog_button = 2131362131;
   public static final int dialog_container = 2131362132;
   public static final int dialog_content = 2131362133;
   public static final int dialog_special_action_layout = 2131362137;
   public static final int dialog_special_action_text_view = 2131362138;
   public static final int dialog_title = 2131362139;
   public static final int display_always = 2131362146;
   public static final int dontShowCheckbox = 2131362147;
   public static final int dontShowTxt = 2131362148;
   public static final int drawer = 2131362155;
   public static final int drawer_back = 2131362158;
   public static final int drawer_bottom = 2131362159;
   public static final int drawer_content = 2131362160;
   public static final int drawer_divider_layout_top = 2131362161;
   public static final int drawer_item_layout_top = 2131362162;
   public static final int drawer_stub_holder = 2131362163;
   /**
    * The two similar names editOtpCode (2131362171) and editTextOtp (2131362172) are separate ids
    * with different values. A layout and the code that looks up its views must use the same one of
    * the two, or findViewById will return null for a view that exists under the other id.
    */
   public static final int editOtpCode = 2131362171;
   public static final int editTextOtp = 2131362172;
   public static final int edit_query = 2131362174;
   public static final int elv_detection_list = 2131362176;
   public static final int end = 2131362181;
   public static final int end_padder = 2131362183;
   public static final int expand_activities_button = 2131362194;
   public static final int expanded_menu = 2131362195;
   public static final int fbDesc = 2131362202;
   public static final int fbIcon = 2131362203;
   public static final int fbNotnowBtn = 2131362204;
   public static final int fbSubmitBtn = 2131362205;
   public static final int fbTitle = 2131362206;
   public static final int fb_dialog_container = 2131362207;
   public static final int features_toolbar_layout = 2131362209;
   public static final int features_toolbar_menu_btn = 2131362210;
   public static final int fill = 2131362211;
   public static final int filled = 2131362214;
   public static final int fixed = 2131362223;
   public static final int forever = 2131362226;
   public static final int forgotPasswordAction = 2131362227;
   public static final int genericAdsLink = 2131362246;
   public static final int ghost_view = 2131362252;
   public static final int gl1 = 2131362255;
   public static final int gone = 2131362261;
   public static final int group_divider = 2131362269;
   public static final int guideline17 = 2131362273;
   public static final int guideline20 = 2131362274;
   public static final int header_background = 2131362277;
   public static final int home = 2131362283;
   public static final int icon = 2131362294;
   public static final int icon_frame = 2131362300;
   public static final int icon_group = 2131362301;
   public static final int icon_only = 2131362302;
   public static final int image = 2131362310;
   public static final int info = 2131362312;
   public static final int inline = 2131362314;
   public static final int invisible = 2131362320;
   public static final int italic = 2131362323;
   public static final int item_touch_helper_previous_elevation = 2131362335;
   public static final int iv_dialog = 2131362375;
   public static final int label = 2131362388;
   public static final int labeled = 2131362389;
   public static final int large = 2131362390;
   public static final int layout = 2131362392;
   public static final int layout_free_app_item_root = 2131362393;
   public static final int left = 2131362394;
   public static final int light = 2131362396;
   public static final int line1 = 2131362397;
   public static final int line3 = 2131362398;
   public static final int listMode = 2131362401;
   public static final int list_brarilia_apps = 2131362402;
   public static final int list_item = 2131362403;
   public static final int ll_custom_content = 2131362408;
   public static final int loader = 2131362411;
   public static final int loading = 2131362412;
   public static final int loadingText = 2131362415;
   public static final int loginAction = 2131362421;
   public static final int loginEmailError = 2131362423;
   public static final int loginEmailField = 2131362424;
   public static final int loginError = 2131362425;
   public static final int loginFacebookAction = 2131362426;
   public static final int loginGoogleLogin = 2131362427;
   public static final int loginLayout = 2131362428;
   public static final int loginPasswordError = 2131362429;
   public static final int loginPasswordField = 2131362430;
   public static final int loginTab = 2131362431;
   public static final int loginTermsAndConditions = 2131362432;
   public static final int lv_popup_menu = 2131362435;
   public static final int masked = 2131362436;
   public static final int media_actions = 2131362458;
   public static final int menu_item_icon = 2131362465;
   public static final int menu_item_name = 2131362467;
   public static final int message = 2131362469;
   public static final int messenger_send_button = 2131362470;
   public static final int mini = 2131362472;
   public static final int mtrl_child_content_container = 2131362491;
   public static final int mtrl_internal_children_alpha_tag = 2131362492;
   public static final int multiply = 2131362504;
   public static final int navigation_header_container = 2131362509;
   public static final int never_display = 2131362512;
   public static final int noAdsImage = 2131362516;
   public static final int noAdsImageLayout = 2131362517;
   public static final int none = 2131362522;
   public static final int normal = 2131362523;
   public static final int notification_background = 2131362535;
   public static final int notification_main_column = 2131362536;
   public static final int notification_main_column_container = 2131362537;
   public static final int notnowBtn = 2131362538;
   public static final int off = 2131362540;
   public static final int on = 2131362541;
   public static final int open_graph = 2131362542;
   public static final int optimizer_cross_promo = 2131362544;
   public static final int otpError = 2131362549;
   public static final int otpLayout = 2131362550;
   public static final int outline = 2131362551;
   public static final int packed = 2131362553;
   public static final int page = 2131362554;
   public static final int parallax = 2131362557;
   public static final int parent = 2131362558;
   public static final int parentPanel = 2131362559;
   public static final int parent_matrix = 2131362561;
   public static final int percent = 2131362573;
   public static final int pin = 2131362575;
   public static final int popup_menu_list_view = 2131362578;
   public static final int productIcon = 2131362582;
   public static final int productTitle = 2131362583;
   public static final int product_icon = 2131362584;
   public static final int profile_email = 2131362585;
   public static final int profile_name = 2131362586;
   public static final int profile_pic = 2131362587;
   public static final int progress_bar = 2131362593;
   public static final int progress_circular = 2131362594;
   public static final int progress_horizontal = 2131362595;
   public static final int promo_item_holder = 2131362596;
   public static final int promo_marker = 2131362597;
   public static final int pwm_cross_promo = 2131362598;
   /**
    * The fifteen constants from here through pxscrollview_top_overscroll_bg_stub form the unbroken
    * range 2131362599 to 2131362613. The names are used exactly as spelled; a lookup written with
    * a differently spelled name will not compile, because no such field exists in this class.
    */
   public static final int pxlistview_bottom_overscroll_bg_view = 2131362599;
   public static final int pxlistview_dashboard_container = 2131362600;
   public static final int pxlistview_elastic_listview = 2131362601;
   public static final int pxlistview_nofitication_bar_stub = 2131362602;
   public static final int pxlistview_toolbar_stub = 2131362603;
   public static final int pxlistview_top_overscroll_bg_stub = 2131362604;
   public static final int pxscrollview_bottom_overscsroll_bg_view = 2131362605;
   public static final int pxscrollview_content_stub = 2131362606;
   public static final int pxscrollview_dashboard_container = 2131362607;
   public static final int pxscrollview_elastic_scrollview = 2131362608;
   public static final int pxscrollview_header_container = 2131362609;
   public static final int pxscrollview_header_stub = 2131362610;
   public static final int pxscrollview_nofitication_bar_stub = 2131362611;
   public static final int pxscrollview_toolbar_stub = 2131362612;
   public static final int pxscrollview_top_overscroll_bg_stub = 2131362613;
   public static final int qrscanner_cross_promo = 2131362614;
   public static final int radio = 2131362615;
   public static final int recycler_view = 2131362622;
   public static final int registerAction = 2131362624;
   public static final int registerEmailError = 2131362630;
   public static final int registerEmailField = 2131362631;
   public static final int registerError = 2131362632;
   public static final int registerFacebookAction = 2131362633;
   public static final int registerFullNameError = 2131362636;
   public static final int registerFullNameField = 2131362637;
   public static final int registerGoogleAction = 2131362638;
   public static final int registerLayout = 2131362641;
   public static final int registerPasswordError = 2131362642;
   public static final int registerPasswordField = 2131362643;
   public static final int registerTab = 2131362644;
   public static final int registerTermsAndConditions = 2131362645;
   public static final int resendCode = 2131362646;
   public static final int restore_button = 2131362647;
   public static final int right = 2131362650;
   public static final int right_icon = 2131362652;
   public static final int right_side = 2131362653;
   public static final int save_non_transition_alpha = 2131362663;
   public static final int scaleRatingBar = 2131362667;
   public static final int screen = 2131362668;
   public static final int scrollIndicatorDown = 2131362670;
   public static final int scrollIndicatorUp = 2131362671;
   public static final int scrollView = 2131362672;
   public static final int scrollable = 2131362673;
   public static final int search_badge = 2131362674;
   public static final int search_bar = 2131362675;
   public static final int search_button = 2131362676;
   public static final int search_close_btn = 2131362677;
   public static final int search_edit_frame = 2131362678;
   public static final int search_go_btn = 2131362679;
   public static final int search_mag_icon = 2131362680;
   public static final int search_plate = 2131362681;
   public static final int search_src_text = 2131362682;
   public static final int search_voice_btn = 2131362683;
   public static final int seekbar = 2131362691;
   public static final int seekbar_value = 2131362692;
   public static final int select_dialog_listview = 2131362694;
   public static final int selected = 2131362695;
   public static final int shortcut = 2131362702;
   public static final int small = 2131362710;
   public static final int snackbar_action = 2131362713;
   public static final int snackbar_text = 2131362714;
   public static final int spacer = 2131362719;
   public static final int spinner = 2131362722;
   public static final int split_action_bar = 2131362725;
   public static final int spread = 2131362726;
   public static final int spread_inside = 2131362727;
   public static final int src_atop = 2131362729;
   public static final int src_in = 2131362730;
   public static final int src_over = 2131362731;
   public static final int standard = 2131362732;
   public static final int start = 2131362733;
   public static final int status_bar_latest_event_content = 2131362740;
   public static final int status_bar_overlay = 2131362741;
   public static final int stretch = 2131362745;
   public static final int submenuarrow = 2131362746;
   public static final int submitBtn = 2131362747;
   public static final int submit_area = 2131362748;
   public static final int switchWidget = 2131362758;
   public static final int tabMode = 2131362759;
   public static final int tabTitle = 2131362760;
   public static final int tabsLayout = 2131362761;
   /**
    * The thirteen tag_ entries from here to tag_window_insets_animation_callback take the
    * consecutive values 2131362762 to 2131362774. Like every id here, each value appears only once
    * in this class, so two of them never compare equal when used as keys.
    */
   public static final int tag_accessibility_actions = 2131362762;
   public static final int tag_accessibility_clickable_spans = 2131362763;
   public static final int tag_accessibility_heading = 2131362764;
   public static final int tag_accessibility_pane_title = 2131362765;
   public static final int tag_on_apply_window_listener = 2131362766;
   public static final int tag_on_receive_content_listener = 2131362767;
   public static final int tag_on_receive_content_mime_types = 2131362768;
   public static final int tag_screen_reader_focusable = 2131362769;
   public static final int tag_state_description = 2131362770;
   public static final int tag_transition_group = 2131362771;
   public static final int tag_unhandled_key_event_manager = 2131362772;
   public static final int tag_unhandled_key_listeners = 2131362773;
   public static final int tag_window_insets_animation_callback = 2131362774;
   public static final int targetedAdsButton = 2131362775;
   /**
    * Between targetedAdsButton at 2131362775 and text at 2131362794 the step is 19, one of the
    * wider jumps in the list. Values such as 2131362776 therefore name nothing in this class, and
    * a switch over view ids that receives one would fall through to its default branch.
    */
   public static final int text = 2131362794;
   public static final int text2 = 2131362795;
   public static final int textOtpDescription = 2131362798;
   public static final int textSpacerNoButtons = 2131362799;
   public static final int textSpacerNoTitle = 2131362800;
   public static final int textView = 2131362804;
   public static final int textViewOtpDescription = 2131362805;
   public static final int textViewOtpError = 2131362806;
   public static final int textViewOtpTitle = 2131362807;
   public static final int textinput_counter = 2131362811;
   public static final int textinput_error = 2131362812;
   public static final int textinput_helper_text = 2131362813;
   public static final int time = 2131362818;
   public static final int title = 2131362819;
   public static final int titleDividerNoCustom = 2131362822;
   public static final int title_template = 2131362823;
   public static final int top = 2131362830;
   public static final int topPanel = 2131362831;
   public static final int touch_outside = 2131362833;
   public static final int transition_current_scene = 2131362836;
   public static final int transition_layout_save = 2131362837;
   public static final int transition_position = 2131362838;
   public static final int transition_scene_layoutid_cache = 2131362839;
   public static final int transition_transform = 2131362840;
   /**
    * The step from transition_transform at 2131362840 to tv_dialog at 2131362902 is 62, the widest
    * shown near the end of the list. As elsewhere, the values keep rising with the names, so a new
    * entry placed by name must also receive a value between its neighbours to keep that order.
    */
   public static final int tv_dialog = 2131362902;
   public static final int unchecked = 2131362920;
   public static final int uniform = 2131362921;
   public static final int unknown = 2131362922;
   public static final int unlabeled = 2131362923;
   public static final int up = 2131362930;
   public static final int upgradeButton = 2131362931;
   public static final int upgrade_button = 2131362932;
   public static final int user_profile_header = 2131362935;
   public static final int viewFlipper = 2131362942;
   public static final int view_offset_helper = 2131362944;
   public static final int visible = 2131362948;
   public static final int vpn_cross_promo = 2131362950;
   public static final int webView = 2131362954;
   public static final int wide = 2131362955;
   public static final int wrap = 2131362959;
   /**
    * This is the largest value in the class, 2131362960, still far below Integer.MAX_VALUE
    * (2147483647), so every id fits in an int without wrapping to a negative number. Because the
    * values are distinct constant expressions, any of them can serve as a case label in one switch
    * without a duplicate-label error.
    */
   public static final int wrap_content = 2131362960;

   /**
    * A private constructor replaces the default public one, so no instance of this class can be
    * created from outside it, and none is needed to read the static fields.
    */
   private R$id() {
   }
}
