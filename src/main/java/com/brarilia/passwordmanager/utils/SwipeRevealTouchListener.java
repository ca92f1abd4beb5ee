/*
 * Lets list rows be dragged sideways to reveal action views behind them, tracking the open row
 * through the shared revealedView field and the isLeftOpen and isRightOpen flags.
 * attachListenersWithCallback installs the touch handler, and optionally a click handler, on each
 * row. handleTouchEvent records the start on ACTION_DOWN and closes any other open row. It follows
 * the finger on ACTION_MOVE within the reveal widths, and on ACTION_UP or ACTION_CANCEL snaps the
 * row open or closed with a 200 ms animation. The rows must share one instance for opening one row
 * to close another.
 */
package com.brarilia.passwordmanager.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

@SuppressLint("NewApi")
public class SwipeRevealTouchListener{

    public View revealedView;
    public SwipeClickCallback callback;

    /**
     * Scaled system touch slop in pixels; horizontal movement smaller than this is not treated as
     * a swipe.
     */
    public int touchSlop;
    /**
     * Raw screen X of the last ACTION_DOWN and the row's translation at that moment; moves are
     * measured from these.
     */
    public float downX;
    public float startTranslation;
    /**
     * True from the first move past the slop until the gesture ends; ACTION_UP and ACTION_CANCEL
     * settle the row only when it is set.
     */
    public boolean isSwiping;

    public final Context context;
    public boolean isLeftOpen = false;
    public boolean isRightOpen = false;

    public SwipeRevealTouchListener(final Context context) {
        this(context, null);
    }

    public SwipeRevealTouchListener(final Context context, SwipeClickCallback callback) {
        this.context = context;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        this.callback = callback;
    }

    public void resetRevealedView() {
        if (revealedView != null) {
            closeView(revealedView);
        }
    }

    public final float getTranslation(View view) {
        return view.getTranslationX();
    }

    public void attachListeners(final View swipe, final View left) {
        attachListenersWithCallback(swipe, left, null);
    }

    /**
     * The click listener is added only with a callback, since onItemClicked calls it without a
     * null check. closeView resets the row to zero translation, which also clears the open state
     * if this view was the revealed one.
     */
    public void attachListenersWithCallback(final View swipe, final View left, final View right) {
        if (callback != null) {
            swipe.setOnClickListener(this::onItemClicked);
        }
        swipe.setOnTouchListener((v, event) -> SwipeRevealTouchListener.this.onTouchEvent(left, right, v, event));
        closeView(swipe);
    }

    public final void onItemClicked(View view) {
        callback.onSwipeItemClick(view);
    }

    public final boolean onTouchEvent(final View left, final View right, final View swipe, final MotionEvent event) {
        return handleTouchEvent(swipe, left, right, event);
    }

    /**
     * Every branch returns false, so the view's own click and press handling still receives each
     * event.
     */
    public final boolean handleTouchEvent(View swipe, View left, View right, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                downX = event.getRawX();
                startTranslation = getTranslation(swipe);
                // Touching a different row closes the one that is open.
                if (revealedView != null && revealedView != swipe) {
                    closeView(revealedView);
                }
                return false;
            }
            case MotionEvent.ACTION_UP: {
                if (isSwiping) {

                    // Thresholds are a quarter of each reveal width. With a left view 200 px wide,
                    // a drag past -50 opens it to -200, and an already open left row closes when
                    // dragged back to less than 150 from rest.
                    final int leftWidth = left.getWidth();
                    final int rightWidth = (right == null) ? 0 : right.getWidth();
                    final float leftOpenOnSwipe = leftWidth * 0.25f;
                    final float rightOpenOnSwipe = rightWidth * 0.25f;
                    final float minSwipeToClose = leftOpenOnSwipe * 3f;
                    final float absTranslation = Math.abs(getTranslation(swipe));
                    boolean openLeft = -getTranslation(swipe) > leftOpenOnSwipe;
                    boolean openRight = getTranslation(swipe) > rightOpenOnSwipe;

                    float endTranslation = openLeft ? -leftWidth : 0f;
                    endTranslation = openRight ? rightWidth : endTranslation;

                    // An open flag set by another row does not apply to this one, so it is cleared
                    // before deciding.
                    if (revealedView != null && revealedView != swipe) {
                        isLeftOpen = false;
                        isRightOpen = false;
                    }
                    if (isLeftOpen && absTranslation < minSwipeToClose) {
                        closeView(swipe);
                        isLeftOpen = false;
                    } else if (isRightOpen && absTranslation < rightOpenOnSwipe) {
                        closeView(swipe);
                        isRightOpen = false;
                    } else if (openRight) {
                        animateTranslation(swipe, endTranslation);
                        isRightOpen = true;
                        isLeftOpen = false;
                        revealedView = swipe;
                    } else if (openLeft) {
                        animateTranslation(swipe, endTranslation);
                        isLeftOpen = true;
                        isRightOpen = false;
                        revealedView = swipe;
                    } else {
                        closeView(swipe);
                    }
                    isSwiping = false;
                    // Rewriting the action to ACTION_CANCEL means the view's onTouchEvent, which
                    // gets the same event after this listener returns false, does not treat the
                    // swipe as a click.
                    event.setAction(MotionEvent.ACTION_CANCEL);
                    return false;
                }
                return false;
            }
            case MotionEvent.ACTION_CANCEL: {
                // Settles the row with the same rules as ACTION_UP, so a gesture taken over by a
                // parent still snaps open or closed.
                if (isSwiping) {

                    final int leftWidth = left.getWidth();
                    final int rightWidth = (right == null) ? 0 : right.getWidth();
                    final float leftOpenOnSwipe = leftWidth * 0.25f;
                    final float rightOpenOnSwipe = rightWidth * 0.25f;
                    final float minSwipeToClose = leftOpenOnSwipe * 3f;
                    final float absTranslation = Math.abs(getTranslation(swipe));
                    boolean openLeft = -getTranslation(swipe) > leftOpenOnSwipe;
                    boolean openRight = getTranslation(swipe) > rightOpenOnSwipe;

                    float endTranslation = openLeft ? -leftWidth : 0f;
                    endTranslation = openRight ? rightWidth : endTranslation;

                    if (revealedView != null && revealedView != swipe) {
                        isLeftOpen = false;
                        isRightOpen = false;
                    }

                    if (isLeftOpen && absTranslation < minSwipeToClose) {
                        closeView(swipe);
                        isLeftOpen = false;
                    } else if (isRightOpen && absTranslation < rightOpenOnSwipe) {
                        closeView(swipe);
                        isRightOpen = false;
                    } else if (openRight) {
                        animateTranslation(swipe, endTranslation);
                        isRightOpen = true;
                        isLeftOpen = false;
                        revealedView = swipe;
                    } else if (openLeft) {
                        animateTranslation(swipe, endTranslation);
                        isLeftOpen = true;
                        isRightOpen = false;
                        revealedView = swipe;
                    } else {
                        closeView(swipe);
                    }
                    isSwiping = false;
                    event.setAction(MotionEvent.ACTION_CANCEL);
                    return false;
                }
                return false;
            }
            case MotionEvent.ACTION_MOVE: {
                final float xDiff = event.getRawX() - downX;
                // Movement under the slop is left to normal tap handling and does not mark a
                // swipe.
                if (Math.abs(xDiff) < touchSlop) {
                    return false;
                }

                isSwiping = true;
                swipe.setPressed(false);

                // Stops the parent, such as a scrolling list, from intercepting the rest of the
                // gesture.
                swipe.getParent().requestDisallowInterceptTouchEvent(true);

                // Drags from where the row was at ACTION_DOWN: an open left row at -200 dragged 60
                // px right moves to -140.
                float translation = startTranslation + xDiff;

                // Leftward drags stop at minus the left width and rightward drags at the right
                // width. Without a right view that limit is 0, so such rows cannot move right of
                // rest.
                if (xDiff < 0) {
                    final float leftReveal = -left.getWidth();
                    if (translation >= leftReveal) {
                        setTranslation(translation, swipe);
                    } else {
                        setTranslation(leftReveal, swipe);
                    }
                } else {
                    final float rightReveal = (right != null) ? right.getWidth() : 0f;
                    if (translation <= rightReveal) {
                        setTranslation(translation, swipe);
                    } else {
                        setTranslation(rightReveal, swipe);
                    }
                }
                return false;
            }
        }
        return false;
    }

    public void closeView(final View view) {
        // Clears the open state only when view is the row in revealedView.
        if (revealedView == view) {
            revealedView = null;
            isRightOpen = false;
            isLeftOpen = false;
        }
        animateTranslation(view, 0f);
    }

    /**
     * Setting the listener on the view's animator replaces any earlier one. A cancelled animation
     * snaps the view to 0, while a finished one clears the pressed state and sets the final
     * translation directly.
     */
    public final void animateTranslation(final View view, final float translation) {
        view.animate().setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
                setTranslationFromAnimator(SwipeRevealTouchListener.this, 0.0f, view);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                view.setPressed(false);
                view.invalidate();
                setTranslationFromAnimator(SwipeRevealTouchListener.this, translation, view);
            }
        });
        view.animate().setDuration(200).translationX(translation);
    }

    public static void setTranslationFromAnimator(SwipeRevealTouchListener listener, float translation, View view) {
        listener.setTranslation(translation, view);
    }

    public final void setTranslation(float translation, View view) {
        view.setTranslationX(translation);
    }

    /**
     * Receives the row view that was tapped, when a callback was given to the constructor.
     */
    public interface SwipeClickCallback {
        void onSwipeItemClick(View view);
    }
}
