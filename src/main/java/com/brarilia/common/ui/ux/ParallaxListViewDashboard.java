/*
 * Dashboard built on an ElasticListView with id pxlistview_elastic_listview, which reports its
 * scroll events back to this view. The header is inflated and added as the list's single header.
 * The top overscroll background, toolbar and notification bar come from ViewStubs, and any of them
 * may be missing. A separate content layout is rejected, because the list rows are the content.
 */
package com.brarilia.common.ui.ux;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.brarilia.common.R;

public class ParallaxListViewDashboard extends ParallaxDashboardView {
    public ParallaxListViewDashboard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void bindViews() {
        scrollable = (ElasticListView) findViewById(R.id.pxlistview_elastic_listview);
        // Registers this dashboard so onScrolled and onOverScrolled receive the list's events.
        scrollable.setOnScrollListener(this);

        bottomOverscrollBg = findViewById(R.id.pxlistview_bottom_overscroll_bg_view);
    }

    @Override
    public void setupContent(int contentLayoutId, int headerLayoutId, int topOverscrollLayoutId, int toolbarLayoutId, int notificationBarLayoutId) {
        if (contentLayoutId != -1) {
            // Callers must pass -1 for the content layout. Any other value throws.
            throw new RuntimeException("Content layout is not applicable for parallax list view dashboard");
        }

        // headerLayoutId is always inflated, so unlike the stubbed sections it cannot be -1.
        View headerView = View.inflate(getContext(), headerLayoutId, null);
        ((ElasticListView) scrollable).addHeaderView(headerView);

        topOverscrollBg = inflateStub(R.id.pxlistview_top_overscroll_bg_stub, topOverscrollLayoutId);
        toolbarView = inflateStub(R.id.pxlistview_toolbar_stub, toolbarLayoutId);
        notificationBarView = inflateStub(R.id.pxlistview_nofitication_bar_stub, notificationBarLayoutId);

        // Runs after the stubs are inflated so the top background exists when its parallax offset
        // is computed.
        updateLayout();
    }

    @Override
    public void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        // Records scrollY, then lets the base class update the bottom background visibility.
        this.scrollY = scrollY;
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
    }
}
