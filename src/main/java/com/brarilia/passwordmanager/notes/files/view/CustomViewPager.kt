/*
 * A ViewPager that can leave drag moves to a child view, as an optional listener decides on each
 * event. It tracks the primary pointer id through down, up, cancel and secondary-pointer-up
 * events. When the listener reports BOTH and a pointer is tracked, move events are not
 * intercepted, so the pager does not swipe. In every other case, events fall through to
 * ViewPager's own interception.
 */
package com.brarilia.passwordmanager.notes.files.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.core.view.MotionEventCompat
import androidx.viewpager.widget.ViewPager

class CustomViewPager(context: Context, attrs: AttributeSet?) : ViewPager(context, attrs) {
    /**
     * Marks that no pointer is being tracked.
     */
    private val invalidPointerId = -1

    /**
     * Starts at 0 rather than the invalid value, so a BOTH move before any down event is still not
     * intercepted.
     */
    private var activePointerId = 0

    private var interceptListener: OnInterceptTouchListener? = null

    enum class InterceptType {
        NONE, BOTH
    }

    interface OnInterceptTouchListener {
        fun getInterceptType(): InterceptType
    }

    fun setOnInterceptTouchListener(interceptTouchListener: OnInterceptTouchListener) {
        this.interceptListener = interceptTouchListener
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // With no listener set, this is false and the pager behaves normally.
        val interceptBoth = this.interceptListener?.getInterceptType() == InterceptType.BOTH

        // Masking strips the pointer-index bits, so multi-touch actions compare as plain action
        // codes.
        val action = ev.action.and(MotionEvent.ACTION_MASK)

        when (action) {
            MotionEvent.ACTION_MOVE -> {
                if (interceptBoth) {
                    // Declines interception without calling super.
                    if (activePointerId != invalidPointerId) {
                        return false
                    } else {
                        return super.onInterceptTouchEvent(ev)
                    }
                }
            }
            MotionEvent.ACTION_DOWN -> {
                activePointerId = MotionEventCompat.getPointerId(ev, 0);
            }
            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL -> {
                activePointerId = invalidPointerId;
            }
            // Example: with pointers at indices 0 and 1, if the tracked one at index 0 lifts,
            // tracking moves to the pointer at index 1.
            MotionEventCompat.ACTION_POINTER_UP -> {
                val index = MotionEventCompat.getActionIndex(ev)
                val pointerId = MotionEventCompat.getPointerId(ev, index)
                if (pointerId == activePointerId) {
                    // This was our active pointer going up. Choose a new
                    // active pointer and adjust accordingly.
                    val newPointerIndex = if (index == 0) 1 else 0;
                    activePointerId = MotionEventCompat.getPointerId(ev, newPointerIndex)
                }
            }
        }
        // Every case except a handled BOTH move ends here.
        return super.onInterceptTouchEvent(ev)
    }
}
