/*
 * Dashboard built on an ElasticScrollView with id pxscrollview_elastic_scrollview, with content,
 * header, top overscroll background, toolbar and notification bar inflated from ViewStubs. Any of
 * these may be null when its layout id is -1. The header moves down at the parallax rate as
 * content scrolls, so it appears to move at half speed. The base class's onScrolled then handles
 * the top background and bars. The bottom overscroll background takes the content's background
 * color, and scrollY is worked out relative to the screen height.
 */
package com.brarilia.common.ui.ux;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

import com.brarilia.common.R;

public class ParallaxScrollViewDashboard extends ParallaxDashboardView {
    /**
     * Header translation at setup time. The parallax offset is added to it.
     */
    public float headerBaseY = 0;

    public View scrollContent;
    public ScrollView scrollView;
    public View headerView;
    public View contentView;

    public ParallaxScrollViewDashboard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void bindViews() {
        scrollable = (ElasticScrollView) findViewById(R.id.pxscrollview_elastic_scrollview);
        scrollable.setOnScrollListener(this);
        scrollView = (ScrollView) scrollable;
        // The scroll view's single child, whose height is used to tell when the user is
        // overscrolling past the bottom.
        scrollContent = scrollView.getChildAt(0);

        bottomOverscrollBg = findViewById(R.id.pxscrollview_bottom_overscsroll_bg_view);
    }

    @Override
    public void setupContent(int contentLayoutId, int headerLayoutId, int topOverscrollLayoutId, int toolbarLayoutId, int notificationBarLayoutId) {
        contentView = inflateStub(R.id.pxscrollview_content_stub, contentLayoutId);
        headerView = inflateStub(R.id.pxscrollview_header_stub, headerLayoutId);
        topOverscrollBg = inflateStub(R.id.pxscrollview_top_overscroll_bg_stub, topOverscrollLayoutId);
        toolbarView = inflateStub(R.id.pxscrollview_toolbar_stub, toolbarLayoutId);
        notificationBarView = inflateStub(R.id.pxscrollview_nofitication_bar_stub, notificationBarLayoutId);

        updateLayout();
    }

    @Override
    public void updateLayout() {
        // use the content's background color
        if (contentView != null) {
            // Fills the area exposed past the bottom with the content's color.
            setBackgroundFromDrawable(bottomOverscrollBg, contentView.getBackground());
        }

        if (headerView != null) {
            // Read before the base updateLayout runs, and only the top background is moved there,
            // so the header base reflects its layout value.
            headerBaseY = getViewTranslationY(headerView);
        }

        super.updateLayout();
    }

    @SuppressLint("NewApi")
    public void setBackgroundFromDrawable(View v, Drawable d) {
        if (v != null && d != null) {
            // Any non-ColorDrawable background falls back to color 0, which is fully transparent.
            int color = 0;
            if (d instanceof ColorDrawable) {
                ColorDrawable cd = (ColorDrawable) d;
                color = cd.getColor();
            }
            v.setBackgroundColor(color);
        }
    }

    @Override
    public void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        this.scrollY = scrollY;

        if (scrollContent != null) {
            // Example: screen 1920, content 3000, scrollY 1200 gives 120. A positive value
            // together with the positive raw position makes the base class show the bottom
            // background.
            this.scrollY = screenHeight - scrollContent.getHeight() + scrollY;
        }

        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
    }

    @Override
    public void onScrolled(View view, int l, int t, int oldl, int oldt) {
        // scroll header
        if (headerView != null) {
            // At t = 400 the header sits 200px below its base, cancelling half of the content's
            // upward movement.
            setViewTranslationY(headerView, headerBaseY + (t * getParallaxMultiplier()));
        }

        super.onScrolled(view, l, t, oldl, oldt);
    }

}
