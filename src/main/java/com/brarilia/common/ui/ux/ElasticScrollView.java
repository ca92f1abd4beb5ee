package com.brarilia.common.ui.ux;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

import com.brarilia.common.R;

import elastic.ScrollListener;
import elastic.ElasticView;

public class ElasticScrollView extends ScrollView implements ElasticView {

    /**
     * Overscroll limit in pixels from the layout attribute. 0 keeps the framework limit.
     */
    public int maxOverscrollDistance = 0;

    public ScrollListener scrollListener;

    /**
     * Set on ACTION_DOWN and cleared on ACTION_UP or ACTION_CANCEL. While it is true, the spring-back runnable does
     * nothing.
     */
    public boolean touching = false;

    /**
     * Scroll position the runnable returns to: 0 for the top edge, or child height minus view
     * height for the bottom edge.
     */
    public int targetScroll = 0;

    public ElasticScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs);
    }

    private void readAttributes(AttributeSet attrs) {
        final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.ElasticScrollView);

        maxOverscrollDistance = a.getDimensionPixelSize(R.styleable.ElasticScrollView_maxOverscrollDistance, 0);

        a.recycle();
    }

    /**
     * Posted by onOverScrolled. It smooth-scrolls vertically to targetScroll and keeps the current
     * horizontal position.
     */
    public Runnable scrollBackRunnable = new Runnable() {
        @Override
        public void run() {

            if (!touching) {
                smoothScrollTo(getScrollX(), targetScroll);
            }

        }
    };

    @Override
    public boolean canScrollVertically(int direction) {
        // Always true, so parents never intercept vertical drags, even at the ends.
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

        // scroll back to the nearest edge once overscrolled past it
        if (scrollY <= 0) {
            targetScroll = 0;
            // Removing the pending callback before posting again keeps at most one spring-back
            // queued. Each new overscroll event pushes it another 50 ms later.
            removeCallbacks(scrollBackRunnable);
            postDelayed(scrollBackRunnable, 50);
        } else {
            int height = getHeight();
            // Assumes the ScrollView has its usual single child. Its height is the full scrollable
            // extent.
            int bottom = getChildAt(0).getHeight();

            // Example: child 2000, view 800, scrollY 1300 gives 2000 - 1300 - 800 = -100, so the
            // view is past the bottom and targetScroll becomes 1200.
            if (bottom - scrollY - height < 0) {
                targetScroll = bottom - height;
                removeCallbacks(scrollBackRunnable);
                postDelayed(scrollBackRunnable, 50);
            }
        }

    }

    @Override
    public void onScrollChanged(int left, int top, int oldLeft, int oldTop) {
        super.onScrollChanged(left, top, oldLeft, oldTop);
        if (scrollListener != null) {
            scrollListener.onScrolled(this, left, top, oldLeft, oldTop);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                touching = true;
                break;
            }
            // CANCEL falls through to UP, so an interrupted gesture also clears the flag and lets
            // a pending spring-back run.
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                touching = false;
            }
        }

        // The event is still passed on in every case, so normal scrolling and flinging are
        // unchanged.
        return super.onTouchEvent(ev);
    }

    @Override
    public boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY,
                                   boolean isTouchEvent) {
        // Replaces the vertical limit only when the attribute is positive.
        maxOverScrollY = maxOverscrollDistance > 0 ? maxOverscrollDistance : maxOverScrollY;

        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
    }

    @Override
    public void setOnScrollListener(ScrollListener scrollListener) {
        this.scrollListener = scrollListener;
    }

}
