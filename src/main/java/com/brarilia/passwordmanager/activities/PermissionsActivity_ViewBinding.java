/*
 * Binds PermissionsActivity's views by id from source, casting each one and assigning it to the
 * activity's fields. It also wires the three enable buttons to buttonClick through debouncing
 * click listeners. unbind reverses all of this: it nulls the fields, detaches the listeners, and
 * can run only once. The button views are kept in fields of their own so their listeners can still
 * be cleared after the target fields are nulled.
 */
package com.brarilia.passwordmanager.activities;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.brarilia.passwordmanager.R;

public class PermissionsActivity_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind, which also serves as the marker that bindings were already cleared.
   */
  private PermissionsActivity target;

  /**
   * Kept here because unbind nulls the target's fields before it removes the listeners.
   */
  private View accessibilityButton;
  private View usageStatsButton;
  private View drawOnTopButton;

  /**
   * Each "required" lookup fails with an exception when an id is missing or the view has the wrong
   * type. The description string names the field, so the error points at it.
   */
  public PermissionsActivity_ViewBinding(final PermissionsActivity target, View source) {
    this.target = target;

    View view;
    target.accessibilityLayout = Utils.findRequiredViewAsType(source, R.id.accessibility_layout, "field 'accessibilityLayout'", LinearLayout.class);
    target.accessibilityIcon = Utils.findRequiredViewAsType(source, R.id.accessibility_icon, "field 'accessibilityIcon'", ImageView.class);
    target.accessibilityTitle = Utils.findRequiredViewAsType(source, R.id.acc_title, "field 'accessibilityTitle'", TextView.class);
    target.accessibilitySubtitle = Utils.findRequiredViewAsType(source, R.id.acc_subtitle, "field 'accessibilitySubtitle'", TextView.class);
    // The raw View is kept for the listener and the cast TextView goes into the field. The
    // description names both the field and the click method.
    view = Utils.findRequiredView(source, R.id.enable_accessibility_btn, "field 'enableAccessibilityBtn' and method 'buttonClick'");
    target.enableAccessibilityBtn = Utils.castView(view, R.id.enable_accessibility_btn, "field 'enableAccessibilityBtn'", TextView.class);
    accessibilityButton = view;
    // DebouncingOnClickListener ignores rapid repeat clicks, so a double tap calls buttonClick
    // once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        // The clicked view is passed through so buttonClick can switch on its id.
        target.buttonClick(clicked);
      }
    });
    target.usageStatsLayout = Utils.findRequiredViewAsType(source, R.id.usage_stats_layout, "field 'usageStatsLayout'", LinearLayout.class);
    target.usageStatsIcon = Utils.findRequiredViewAsType(source, R.id.usage_stats_icon, "field 'usageStatsIcon'", ImageView.class);
    target.usageStatsTitle = Utils.findRequiredViewAsType(source, R.id.usage_stats_title, "field 'usageStatsTitle'", TextView.class);
    target.usageStatsSubtitle = Utils.findRequiredViewAsType(source, R.id.usage_stats_subtitle, "field 'usageStatsSubtitle'", TextView.class);
    view = Utils.findRequiredView(source, R.id.enable_usage_stats_btn, "field 'enableUsageStatsBtn' and method 'buttonClick'");
    target.enableUsageStatsBtn = Utils.castView(view, R.id.enable_usage_stats_btn, "field 'enableUsageStatsBtn'", TextView.class);
    usageStatsButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.buttonClick(clicked);
      }
    });
    target.drawOnTopLayout = Utils.findRequiredViewAsType(source, R.id.draw_on_top_layout, "field 'drawOnTopLayout'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.enable_draw_on_top_btn, "field 'enableDrawOnTopBtn' and method 'buttonClick'");
    target.enableDrawOnTopBtn = Utils.castView(view, R.id.enable_draw_on_top_btn, "field 'enableDrawOnTopBtn'", TextView.class);
    drawOnTopButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.buttonClick(clicked);
      }
    });
    target.drawOnTopIcon = Utils.findRequiredViewAsType(source, R.id.draw_on_top_icon, "field 'drawOnTopIcon'", ImageView.class);
    target.drawOnTopTitle = Utils.findRequiredViewAsType(source, R.id.draw_on_top_title, "field 'drawOnTopTitle'", TextView.class);
    target.drawOnTopSubtitle = Utils.findRequiredViewAsType(source, R.id.draw_on_top_subtitle, "field 'drawOnTopSubtitle'", TextView.class);
    target.scrollView = Utils.findRequiredViewAsType(source, R.id.scrollView, "field 'scrollView'", ScrollView.class);
  }

  @Override
  public void unbind() {
    PermissionsActivity target = this.target;
    // A second unbind throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.accessibilityLayout = null;
    target.accessibilityIcon = null;
    target.accessibilityTitle = null;
    target.accessibilitySubtitle = null;
    target.enableAccessibilityBtn = null;
    target.usageStatsLayout = null;
    target.usageStatsIcon = null;
    target.usageStatsTitle = null;
    target.usageStatsSubtitle = null;
    target.enableUsageStatsBtn = null;
    target.drawOnTopLayout = null;
    target.enableDrawOnTopBtn = null;
    target.drawOnTopIcon = null;
    target.drawOnTopTitle = null;
    target.drawOnTopSubtitle = null;
    target.scrollView = null;

    // Detaching the listeners stops the views from holding the anonymous listeners, which
    // reference target.
    accessibilityButton.setOnClickListener(null);
    accessibilityButton = null;
    usageStatsButton.setOnClickListener(null);
    usageStatsButton = null;
    drawOnTopButton.setOnClickListener(null);
    drawOnTopButton = null;
  }
}
