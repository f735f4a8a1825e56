/*
 * Over-scroll adapter for a FrameLayout whose edge checks follow one axis fixed at construction:
 * isInAbsoluteStart and isInAbsoluteEnd ask the view whether it can scroll further in the negative
 * or positive direction, and a rebound flag toggled by setCanRebound gates both pre-conditions.
 */
package com.fenvevia.viewsup.adapters;

import android.view.View;
import android.widget.FrameLayout;

public class NestedFrameLayoutScrollDecorAdapter
        implements IOverScrollDecoratorAdapter,IOverScroller, NestedFragLayoutAdapter
{

    protected boolean mIsCanRebound = true;
    protected final FrameLayout mView;
    protected boolean isHorizontal ;

    public NestedFrameLayoutScrollDecorAdapter(FrameLayout mView, boolean isHorizontal) {
        this.mView = mView;
        this.isHorizontal = isHorizontal;
    }

    @Override
    public View getView() {
        return mView;
    }

    @Override
    public void setCanRebound(boolean canRebound) {
        this.mIsCanRebound = canRebound;
    }

    @Override
    public boolean preConditionStart() {
        return mIsCanRebound;
    }

    @Override
    public boolean preConditionEnd() {
        return mIsCanRebound;
    }

    @Override
    public boolean isInAbsoluteStart() {
        // Direction -1 asks about scrolling toward the top or left, and 1 toward the bottom or
        // right; a view with no scrollable content returns true for both edges at once.
        return !(isHorizontal ? mView.canScrollHorizontally(-1) : mView.canScrollVertically(-1));
    }

    @Override
    public boolean isInAbsoluteEnd() {
        return !(isHorizontal ? mView.canScrollHorizontally(1) : mView.canScrollVertically(1));
    }

    @Override
    public boolean isHorizontal() {
        return isHorizontal;
    }
}
