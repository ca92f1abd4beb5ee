/*
 * Activity whose every setContentView overload finds the parallax dashboard view in the new layout
 * and configures it with the stored per-section heights and sticky flags. Heights live in an array
 * indexed by enum ordinal and start as -1 after onCreate. Heights and flags must be set before
 * setContentView, because configureDashboardView passes them only then, and the returned view is
 * kept in dashboardView.
 */
package com.brarilia.common.activities;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.brarilia.common.R;
import com.brarilia.common.ui.ux.ParallaxDashboardView;
import com.brarilia.common.ui.ux.ParallaxListViewDashboard;
import com.brarilia.common.ui.ux.ParallaxScrollViewDashboard;

import java.util.Arrays;

public class ParallaxDashboardActivity extends BaseFragmentActivity {

    /** Heights of the parallax dashboard views, indexed by {@link ViewStubType}; -1 when unset */
    public int[] viewStubHeights = new int[ViewStubType.values().length];
    public ParallaxDashboardView dashboardView = null;

    public boolean toolbarSticky;
    public boolean notificationBarSticky;

    public enum ViewStubType {
        CONTENT, HEADER, HEADER_BACKGROUND, TOOLBAR, NOTIFICATION_BAR;

        /**
         * Slot in viewStubHeights; reordering the constants changes which slot each section reads
         * and writes.
         */
        public int getIndex() {
            return ordinal();
        }
    }

    /**
     * Finds the inflated parallax dashboard view and sets up its content with the stored heights
     * and stickiness. Called after every setContentView.
     */
    public final ParallaxDashboardView configureDashboardView() {
        // Tries the scroll-view container first, then the list-view one; because of the casts, a
        // view with one of these ids but another type throws ClassCastException instead of being
        // skipped.
        ParallaxDashboardView dashboardView = (ParallaxScrollViewDashboard) findViewById(R.id.pxscrollview_dashboard_container);
        if (dashboardView == null) {
            dashboardView = (ParallaxListViewDashboard) findViewById(R.id.pxlistview_dashboard_container);
        }

        // Neither container id exists in the layout just set.
        if (dashboardView == null) {
            throw new IllegalStateException("Parallax dashboard layout has to be inflated before calling this method");
        }

        dashboardView.setupContent(viewStubHeights[ViewStubType.CONTENT.getIndex()],
                viewStubHeights[ViewStubType.HEADER.getIndex()],
                viewStubHeights[ViewStubType.HEADER_BACKGROUND.getIndex()],
                viewStubHeights[ViewStubType.TOOLBAR.getIndex()],
                viewStubHeights[ViewStubType.NOTIFICATION_BAR.getIndex()]);

        dashboardView.setNotificationBarStickiness(notificationBarSticky);
        dashboardView.setToolbarStickiness(toolbarSticky);

        return dashboardView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Until this runs the array holds zeros, so a configureDashboardView call made earlier
        // would pass 0 rather than the -1 unset marker.
        Arrays.fill(viewStubHeights, -1);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        dashboardView = configureDashboardView();
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        dashboardView = configureDashboardView();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        dashboardView = configureDashboardView();
    }
}
