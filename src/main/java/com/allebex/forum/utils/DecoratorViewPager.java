/*
 * A ViewPager meant to sit inside up to two scrolling parents. Every touch it dispatches asks both
 * parents not to intercept. It disables parent1 on each down and enables it again once a gesture
 * is not clearly horizontal or has ended. downX and downY carry the start of a gesture between
 * calls, and setNestedpParent must be called before touches arrive for any parent to be affected.
 */
package com.allebex.forum.utils;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;

public class DecoratorViewPager extends ViewPager {

    private ViewGroup parent1;
    private ViewGroup parent2;

    public DecoratorViewPager(Context context) {
        super(context);
    }

    public DecoratorViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sets only parent1; a parent2 set earlier stays in place.
     */
    public void setNestedpParent(ViewGroup parent) {
        this.parent1 = parent;
    }

    public void setNestedpParent(ViewGroup parent1, ViewGroup parent2) {
        this.parent1 = parent1;
        this.parent2 = parent2;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (parent1 != null) {
            parent1.requestDisallowInterceptTouchEvent(true);
        }
        if (parent2 != null) {
            parent2.requestDisallowInterceptTouchEvent(true);
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Raw screen coordinates of the last ACTION_DOWN, read by later ACTION_MOVE events.
     */
    float downX = 0;
    float downY = 0;
    
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (parent1 != null) {
            parent1.requestDisallowInterceptTouchEvent(true);
        }

        if (parent2 != null) {
            parent2.requestDisallowInterceptTouchEvent(true);
        }
        boolean mScrolling = false;
        float curX;
        float curY;
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getRawX();
                downY = ev.getRawY();
                mScrolling = false;
                if (parent1 != null) {
                    // parent1 stays disabled from the down until a move is judged not horizontal
                    // or the gesture ends.
                    parent1.setEnabled(false);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Example: a down at (100, 200) and a move to (115, 205) give a horizontal 15 that
                // beats the vertical 5 and exceeds 10, so the pager claims the gesture. A move to
                // (105, 230) is mostly vertical, so parent1 is enabled again.
                curX = ev.getRawX();
                curY = ev.getRawY();
                // intercept only a mostly horizontal move of more than 10px
                if (Math.abs(downX - curX) > Math.abs(downY - curY)) {
                    if (Math.abs(downX - curX) > 10.0f) {
                        mScrolling = true;
                    } else {
                        mScrolling = false;
                        if (parent1 != null) {
                            parent1.setEnabled(true);
                        }
                    }
                } else {
                    mScrolling = false;
                    if (parent1 != null) {
                        parent1.setEnabled(true);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mScrolling = false;
                if (parent1 != null) {
                    parent1.setEnabled(true);
                }
                break;
            default:
                break;
        }
        // When the gesture is not claimed, ViewPager's own rules decide, so it may still
        // intercept.
        if (!mScrolling) {
            return super.onInterceptTouchEvent(ev);
        }
        return mScrolling;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (parent1 != null) {
            parent1.requestDisallowInterceptTouchEvent(true);
            int action = ev.getAction();
            // Enabling parent1 again here covers gestures the pager has already claimed, whose up
            // or cancel events no longer pass through onInterceptTouchEvent.
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                parent1.setEnabled(true);
            }
        }

        if (parent2 != null) {
            parent2.requestDisallowInterceptTouchEvent(true);
        }
        return super.onTouchEvent(ev);
    }
}
