/*
 * A single-header ElasticListView whose header moves at half speed. On overscroll, or when the
 * header is partly scrolled off the top, shiftHeader offsets the header's translation from the
 * base recorded when it was added. onScrollChanged also replaces the list's relative scroll
 * position with an estimated absolute content offset before it reaches the ScrollListener.
 */
package com.brarilia.common.ui.ux;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class ParallaxListView extends ElasticListView {
    public View headerView;
    /**
     * Translation the header had when it was added. Every shift is applied relative to this value.
     */
    public float headerBaseY = 0;

    public ParallaxListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void addHeaderView(View v) {
        super.addHeaderView(v);
        // Only one header is allowed, and adding a second throws.
        if (getHeaderViewsCount() > 1) {
            throw new IllegalStateException("parallax list view has only one header");
        }

        headerView = v;
        headerBaseY = getHeaderTranslationY(headerView);
    }

    @Override
    public void addHeaderView(View v, Object data, boolean isSelectable) {
        super.addHeaderView(v, data, isSelectable);
        if (getHeaderViewsCount() > 1) {
            throw new IllegalStateException("parallax list view has only one header");
        }

        headerView = v;
        headerBaseY = getHeaderTranslationY(headerView);
    }

    @SuppressLint("NewApi")
    public final float getHeaderTranslationY(View view) {
        if (view != null) {
            return view.getTranslationY();
        }
        return 0;
    }

    @SuppressLint("NewApi")
    public final void setHeaderTranslationY(View view, float valueY) {
        if (view != null) {
            view.setTranslationY(valueY);
        }
    }

    public final void shiftHeader(int distance) {
        if (headerView != null) {
            // Moves half the given distance. For example, -80 (overscrolled at the top) shifts the
            // header 40px up from its base.
            setHeaderTranslationY(headerView, headerBaseY + 0.5f * distance);
        }
    }

    @Override
    public void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        shiftHeader(scrollY);
    }

    @Override
    public void onScrollChanged(int left, int top, int oldLeft, int oldTop) {
        // report the absolute scroll offset of the list content
        final View child = getChildAt(0);
        if (child != null) {
            // Estimates the absolute offset by assuming every row has the first visible child's
            // height. Example: position 3, rows 100px, child top -30 gives 30 + 300 plus the
            // header translation.
            top = -child.getTop() + (int) getHeaderTranslationY(headerView) + getFirstVisiblePosition() * child.getHeight();
        }

        super.onScrollChanged(left, top, oldLeft, oldTop);

        // getTop is negative once the header is partly above the list top, so headerTop is
        // positive only in that case. A header 60px off the top is shifted down by 30.
        final int headerTop = headerView != null ? -headerView.getTop() : 0;
        if (headerTop > 0) {
            shiftHeader(headerTop);
        }
    }
}
