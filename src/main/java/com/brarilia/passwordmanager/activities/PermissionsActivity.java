/*
 * Settings screen with three permission cards: the accessibility service, drawing over other apps,
 * and usage-stats access. Each card has a title, a subtitle and an enable button. onResume
 * re-checks all three every time the screen is shown, including on return from Settings. It
 * records the results in the granted flags, redraws each card, and scrolls to the first missing
 * permission when some but not all are granted. The buttons open the matching system settings
 * page. Views and the click handler are bound by ButterKnife in onCreate.
 */
package com.brarilia.passwordmanager.activities;

import android.animation.ObjectAnimator;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import androidx.appcompat.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.brarilia.passwordmanager.R;
import com.brarilia.passwordmanager.utils.AppUtils;
import com.brarilia.passwordmanager.utils.EnvironmentUtil;

import net.AccessibilityUtils;
import prefs.ActivityNavigator;

public class PermissionsActivity extends LockAppCompatActivity {

    private static final String TAG = PermissionsActivity.class.getSimpleName();
    @BindView(R.id.accessibility_layout)
    LinearLayout accessibilityLayout;
    @BindView(R.id.accessibility_icon)
    ImageView accessibilityIcon;
    @BindView(R.id.acc_title)
    TextView accessibilityTitle;
    @BindView(R.id.acc_subtitle)
    TextView accessibilitySubtitle;
    @BindView(R.id.enable_accessibility_btn)
    TextView enableAccessibilityBtn;
    @BindView(R.id.usage_stats_layout)
    LinearLayout usageStatsLayout;
    @BindView(R.id.usage_stats_icon)
    ImageView usageStatsIcon;
    @BindView(R.id.usage_stats_title)
    TextView usageStatsTitle;
    @BindView(R.id.usage_stats_subtitle)
    TextView usageStatsSubtitle;
    @BindView(R.id.enable_usage_stats_btn)
    TextView enableUsageStatsBtn;
    @BindView(R.id.draw_on_top_layout)
    LinearLayout drawOnTopLayout;
    @BindView(R.id.enable_draw_on_top_btn)
    TextView enableDrawOnTopBtn;
    @BindView(R.id.draw_on_top_icon)
    ImageView drawOnTopIcon;
    @BindView(R.id.draw_on_top_title)
    TextView drawOnTopTitle;
    @BindView(R.id.draw_on_top_subtitle)
    TextView drawOnTopSubtitle;
    @BindView(R.id.scrollView)
    ScrollView scrollView;


    /**
     * These hold the latest results from onResume and are used only to choose whether and where to
     * scroll.
     */
    private boolean drawOnTopGranted = false;
    private boolean usageStatsGranted = false;
    private boolean accessibilityGranted = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permissions);
        // Must run after setContentView so the bound ids exist in the inflated layout.
        ButterKnife.bind(this);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().show();
    }

    @Override
    public final boolean onSupportNavigateUp() {
        // The up arrow behaves the same as the back button.
        onBackPressed();
        return super.onSupportNavigateUp();
    }

    @Override
    public void onResume() {
        super.onResume();
        ///////////////////////////////////ACCESSIBILITY//////////////////////////////////////////////
        if (AccessibilityUtils.isEnabled(this)) {
            accessibilityGranted = true;
            updateAccessibilityState(true);
        } else {
            accessibilityGranted = false;
            updateAccessibilityState(false);
        }
        ///////////////////////////////DRAW ON TOP////////////////////////////////////////////////////

        if (Settings.canDrawOverlays(this)) {
            drawOnTopGranted = true;
            updateDrawOnTopState(true);
        } else {
            drawOnTopGranted = false;
            updateDrawOnTopState(false);
        }
        ///////////////////////////////USAGE STATS////////////////////////////////////////////////////
        if (EnvironmentUtil.hasUsageStatsPermission(this)) {
            usageStatsGranted = true;
            updateUsageStatsState(true);
        } else {
            usageStatsGranted = false;
            updateUsageStatsState(false);
        }
        // True unless all three flags are equal. Example: all granted or none granted means no
        // scroll. If accessibility is granted but overlay is not, it scrolls to the overlay card.
        // The target is the first missing permission in the order accessibility, overlay, usage
        // stats.
        if (accessibilityGranted ^ drawOnTopGranted || accessibilityGranted ^ usageStatsGranted) {
            if (!accessibilityGranted) {
                scrollToView(accessibilityLayout);
            } else if (!drawOnTopGranted) {
                scrollToView(drawOnTopLayout);
            } else if (!usageStatsGranted) {
                scrollToView(usageStatsLayout);
            }
        }
    }

    /**
     * When granted, the button and subtitle are hidden and the title reads as enabled. Otherwise
     * they are shown with a prompt title, and the button is disabled only in the granted case.
     */
    private void updateAccessibilityState(boolean value) {
        int text;
        if (value) {
            enableAccessibilityBtn.setVisibility(View.GONE);
            accessibilitySubtitle.setVisibility(View.GONE);
            text = R.string.accessibility_service_enabled;
        } else {
            enableAccessibilityBtn.setVisibility(View.VISIBLE);
            accessibilitySubtitle.setVisibility(View.VISIBLE);
            text = R.string.enable_accessibility_service_snack_bar;
        }
        enableAccessibilityBtn.setEnabled(!value);
        accessibilityTitle.setText(text);
    }

    /**
     * Follows the same pattern as updateAccessibilityState for the usage-stats card.
     */
    private void updateUsageStatsState(boolean value) {
        int text;
        if (value) {
            text = R.string.usage_stats_enabled;
            usageStatsSubtitle.setVisibility(View.GONE);
            enableUsageStatsBtn.setVisibility(View.GONE);
        } else {
            text = R.string.enable_usage_stats_permission;
            usageStatsSubtitle.setVisibility(View.VISIBLE);
            enableUsageStatsBtn.setVisibility(View.VISIBLE);
        }
        enableUsageStatsBtn.setEnabled(!value);
        usageStatsTitle.setText(text);
    }

    /**
     * Follows the same pattern for the overlay card.
     */
    private void updateDrawOnTopState(boolean value) {
        int text;
        if (value) {
            text = R.string.draw_on_to_enabled;
            enableDrawOnTopBtn.setVisibility(View.GONE);
            drawOnTopSubtitle.setVisibility(View.GONE);
        } else {
            text = R.string.enable_overlay_draw_permission;
            enableDrawOnTopBtn.setVisibility(View.VISIBLE);
            drawOnTopSubtitle.setVisibility(View.VISIBLE);
        }
        enableDrawOnTopBtn.setEnabled(!value);
        drawOnTopTitle.setText(text);
    }

    @OnClick({R.id.enable_accessibility_btn, R.id.enable_draw_on_top_btn, R.id.enable_usage_stats_btn})
    public void buttonClick(View view) {
        // Dispatches on the id of the clicked button; the three ids come from the @OnClick list.
        switch (view.getId()) {
            case R.id.enable_accessibility_btn:
                ActivityNavigator.tryStartActivity(this, new Intent("android.settings.ACCESSIBILITY_SETTINGS"));
                break;
            case R.id.enable_draw_on_top_btn:
                // The package: URI makes Settings open this app's own overlay entry. A failure to
                // launch is ignored, leaving the card unchanged.
                Intent intent = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION",
                        Uri.parse("package:" + getPackageName()));
                try {
                    launchActivity(this, intent);
                } catch (SecurityException | ActivityNotFoundException e) {
                }
                break;
            case R.id.enable_usage_stats_btn:
                try {
                    launchActivity(this, new Intent("android.settings.USAGE_ACCESS_SETTINGS"));
                } catch (ActivityNotFoundException | SecurityException e) {
                    // If the usage-access page cannot be opened, it falls back to the general
                    // system settings.
                    AppUtils.openSystemSettings(this);
                }
                break;
        }
    }

    /**
     * Scrolls to a view from a scrollview
     *
     * @param view view to scroll to
     */
    private final void scrollToView(final View view) {
        // Posted so it runs after layout, when getTop() has its laid-out value.
        scrollView.post(new Runnable() {
            @Override
            public final void run() {
                // scrollY is animated over 1000 ms to the view's top edge, in its parent's
                // coordinates.
                ObjectAnimator.ofInt(scrollView, "scrollY", view.getTop()).setDuration(1000).start();
            }
        });
    }
}
