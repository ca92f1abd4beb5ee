/*
 * Holds identifiers for integer resources, such as durations and limits, that code in this package
 * reads by name; each field is a constant with a literal value, and the class cannot be
 * instantiated.
 */
package com.brarilia.common;

public final class R$integer {
   public static final int abc_config_activityDefaultDur = 2131427328;
   public static final int abc_config_activityShortDur = 2131427329;
   public static final int angle_rtl_180 = 2131427335;
   public static final int app_bar_elevation_anim_duration = 2131427336;
   public static final int bottom_sheet_slide_duration = 2131427341;
   public static final int cancel_button_image_alpha = 2131427342;
   public static final int config_tooltipAnimTime = 2131427352;
   public static final int design_snackbar_text_max_lines = 2131427354;
   public static final int design_tab_indicator_anim_duration_ms = 2131427355;
   /**
    * Each field holds the identifier of a resource, not the resource's number itself; for example,
    * design_snackbar_text_max_lines holds 2131427354, and the actual line count comes from calling
    * Resources.getInteger with that id.
    */
   public static final int google_play_services_version = 2131427356;
   public static final int hide_password_duration = 2131427357;
   public static final int mtrl_btn_anim_delay_ms = 2131427367;
   public static final int mtrl_btn_anim_duration_ms = 2131427368;
   public static final int mtrl_chip_anim_duration = 2131427374;
   public static final int mtrl_tab_indicator_anim_duration_ms = 2131427375;
   public static final int show_password_duration = 2131427378;
   public static final int status_bar_notification_info_maxnum = 2131427379;

   private R$integer() {
   }
}
