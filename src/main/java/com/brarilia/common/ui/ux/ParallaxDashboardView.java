/*
 * Base layout for a dashboard screen that sits on an elastic scrollable and reacts to its scroll
 * callbacks with parallax and auto-hiding bars. Subclasses bind the scrollable and the bottom
 * overscroll background in bindViews, which runs from onFinishInflate. They then inflate the
 * optional views into ViewStubs in setupContent and end with updateLayout. As the content scrolls,
 * onScrolled moves the top overscroll background at the parallax rate and hides the toolbar and
 * notification bar once they are scrolled past. Subclasses set the scrollY field before calling
 * onOverScrolled, which uses it to decide whether the bottom background is shown.
 */
package com.brarilia.common.ui.ux;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewStub;
import android.widget.RelativeLayout;

import elastic.ScrollListener;
import elastic.ElasticView;

public abstract class ParallaxDashboardView extends RelativeLayout implements ScrollListener {
    /**
     * Set by the subclass in bindViews. Most methods here dereference it, so it must be bound
     * before any scroll callback or updateLayout runs.
     */
    public ElasticView scrollable;

    public View toolbarView;
    public View notificationBarView;
    public View topOverscrollBg;
    public View bottomOverscrollBg;

    /**
     * Subclass-computed overscroll measure. onOverScrolled reads it, and a positive value together
     * with a positive raw scroll position shows the bottom background.
     */
    public int scrollY;

    /**
     * Base translation of the top overscroll background, fixed by updateLayout. Scroll offsets are
     * applied relative to it.
     */
    public float parallaxOffset = 0f;

    public int screenHeight;

    public boolean notificationBarSticky;
    public boolean toolbarSticky;

    public ParallaxDashboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public abstract void bindViews();

    public abstract void setupContent(int contentLayoutId, int headerLayoutId, int topOverscrollLayoutId, int toolbarLayoutId, int notificationBarLayoutId);

    public float getParallaxMultiplier() {
        // Rate at which parallax layers move compared with the content. At 0.5, a 200px scroll
        // moves them 100px.
        return 0.5f;
    }

    public void updateLayout() {
        int maxOverscroll = scrollable.getMaxOverscrollDistance();
        final LayoutParams layoutParams = (LayoutParams) bottomOverscrollBg.getLayoutParams();

        // The bottom background is made 10% taller than the overscroll limit, for example 220px
        // for a 200px limit, so it covers the whole bounce.
        layoutParams.height = (int) (maxOverscroll * 1.1f);
        bottomOverscrollBg.setLayoutParams(layoutParams);

        if (topOverscrollBg != null) {
            // Starts from the view's current translation and moves it up by half the overscroll
            // limit. With a 200px limit and no existing translation, the result is -100.
            parallaxOffset = getViewTranslationY(topOverscrollBg);

            parallaxOffset -= scrollable.getMaxOverscrollDistance() * getParallaxMultiplier();

            setViewTranslationY(topOverscrollBg, parallaxOffset);
        }
    }

    public View inflateStub(int stubId, int layoutId) {
        // Passing -1 means the section is absent and yields null, as does a missing stub. Callers
        // store the result directly, so the views they hold may be null.
        if (layoutId != -1) {
            final ViewStub viewStub = (ViewStub) findViewById(stubId);
            if (viewStub != null) {
                viewStub.setLayoutResource(layoutId);
                return viewStub.inflate();
            }
        }
        return null;
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        // Views are bound before anything else, because setupContent and the scroll callbacks
        // depend on them.
        bindViews();

        final DisplayMetrics dm = new DisplayMetrics();
        @SuppressWarnings("deprecation")
        final Display display = ((Activity) getContext()).getWindowManager().getDefaultDisplay();

        display.getMetrics(dm);
        screenHeight = dm.heightPixels;
    }

    @Override
    public void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        // The field holds the subclass's measure and the parameter holds the raw position. Both
        // must be positive for the background to show, so it is hidden at the top and during
        // normal scrolling.
        final boolean overscrolling = (this.scrollY > 0 && scrollY > 0);
        bottomOverscrollBg.setVisibility(overscrolling ? VISIBLE : INVISIBLE);
    }

    public final boolean hasHiddenTag(View view) {
        // Assumes any tag on these bar views is an Integer. Another tag type throws
        // ClassCastException here.
        Integer tag = (Integer) view.getTag();
        return tag != null && (tag == View.INVISIBLE || tag == View.GONE);
    }

    @Override
    public void onScrolled(View view, int l, int t, int oldl, int oldt) {
        // scroll overscroll bg
        if (topOverscrollBg != null) {
            // At t = 300 with the 0.5 multiplier, the background sits 150px above its base, so it
            // moves more slowly than the content.
            setViewTranslationY(topOverscrollBg, parallaxOffset - (t * getParallaxMultiplier()));
        }

        // toolbar and notification bar
        if (!notificationBarSticky) {
            updateVisibility(notificationBarView, t, true);
        }

        if (!toolbarSticky) {
            updateVisibility(toolbarView, t, false);
        }
    }

    public void updateVisibility(View view, int offset, boolean gone) {
        if (view != null) {
            // A bar is hidden once the scroll offset exceeds its own height. The notification bar
            // becomes GONE and the toolbar INVISIBLE. It is only made visible again if the tag
            // shows that this class hid it, so visibility set elsewhere is left alone.
            if (offset > view.getHeight()) {
                setVisibilityWithTag(view, gone ? View.GONE : View.INVISIBLE);
            } else if (hasHiddenTag(view)) {
                setVisibilityWithTag(view, View.VISIBLE);
            }
        }
    }

    public final void setVisibilityWithTag(View view, int visibility) {
        // The tag records the visibility this class applied, which is what hasHiddenTag later
        // reads. Skipping unchanged values avoids redundant setVisibility calls.
        if (view.getVisibility() != visibility) {
            view.setVisibility(visibility);
            view.setTag(visibility);
        }
    }

    @SuppressLint("NewApi")
    public float getViewTranslationY(View view) {
        if (view != null) {
            return view.getTranslationY();
        }
        return 0;
    }

    @SuppressLint("NewApi")
    public void setViewTranslationY(View view, float valueY) {
        if (view != null) {
            view.setTranslationY(valueY);
        }
    }

    public int getMaxOverscrollDistance() {
        return scrollable.getMaxOverscrollDistance();
    }

    public void setToolbarStickiness(boolean sticky) {
        this.toolbarSticky = sticky;
    }

    public void setNotificationBarStickiness(boolean sticky) {
        this.notificationBarSticky = sticky;
    }
}
