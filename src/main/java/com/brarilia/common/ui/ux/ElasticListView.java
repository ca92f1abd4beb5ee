/*
 * A ListView that supports the elastic overscroll used by the parallax dashboards. It reads a
 * maximum overscroll distance in pixels from the ElasticScrollView styleable and uses it to
 * replace the framework's vertical overscroll limit in overScrollBy. It forwards scroll-changed
 * and overscrolled callbacks to a single optional ScrollListener. Overscroll is switched on after
 * inflation so the bounce also works when the content fits on screen.
 */
package com.brarilia.common.ui.ux;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ListView;

import com.brarilia.common.R;

import elastic.ScrollListener;
import elastic.ElasticView;

public class ElasticListView extends ListView implements ElasticView {

    /**
     * Pixel limit from the maxOverscrollDistance attribute. 0, the default, leaves the framework's
     * own limit in place.
     */
    public int maxOverscrollDistance = 0;

    /**
     * Only one listener is kept, and setOnScrollListener replaces it. When it is null, callbacks
     * are skipped.
     */
    public ScrollListener scrollListener;

    public ElasticListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs);
    }

    public final void readAttributes(AttributeSet attrs) {
        // The attribute is read from the scroll view's styleable, so both elastic views accept the
        // same XML attribute.
        final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.ElasticScrollView);

        maxOverscrollDistance = a.getDimensionPixelSize(R.styleable.ElasticScrollView_maxOverscrollDistance, 0);

        a.recycle();
    }

    @Override
    public boolean canScrollVertically(int direction) {
        // Always reports that it can scroll, so parent views never take the vertical drag away
        // from this list, even at an edge.
        return true;
    }

    @Override
    public int getMaxOverscrollDistance() {
        return maxOverscrollDistance;
    }

    @SuppressLint("NewApi")
    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        // allow overscrolling even when the content fits
        setOverScrollMode(OVER_SCROLL_ALWAYS);
    }

    // Overridden View methods
    @Override
    public void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        if (scrollListener != null) {
            scrollListener.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        }
    }

    @Override
    public void onScrollChanged(int left, int top, int oldLeft, int oldTop) {
        super.onScrollChanged(left, top, oldLeft, oldTop);
        if (scrollListener != null) {
            scrollListener.onScrolled(this, left, top, oldLeft, oldTop);
        }
    }

    @Override
    public boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY,
                                   boolean isTouchEvent) {
        // An attribute of 120px makes every call allow up to 120px past either end. With the
        // attribute at 0, the value the framework passed in is kept.
        maxOverScrollY = maxOverscrollDistance > 0 ? maxOverscrollDistance : maxOverScrollY;

        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
    }

    @Override
    public void setOnScrollListener(ScrollListener scrollListener) {
        this.scrollListener = scrollListener;
    }

}
