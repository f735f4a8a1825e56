package com.fenvevia.viewsup.adapters;

import android.view.View;
import android.widget.HorizontalScrollView;

/**
 * Edge checks of a HorizontalScrollView for the bounce decorator: at the start when it cannot scroll back, at
 * the end when it cannot scroll on.
 */
public class HorizontalScrollViewOverScrollDecorAdapter implements IOverScrollDecoratorAdapter {

    protected final HorizontalScrollView mView;
    /**
     * This starts true. While it is false, both preconditions report false at either edge.
     */
    private boolean mCanRebound = true;

    public HorizontalScrollViewOverScrollDecorAdapter(HorizontalScrollView view) {
        mView = view;
    }

    @Override
    public View getView() {
        return mView;
    }

    @Override
    public boolean isInAbsoluteStart() {
        // canScrollHorizontally is false both at the edge and when the content cannot scroll at
        // all, so start and end can both hold at once.
        return !mView.canScrollHorizontally(-1);
    }

    @Override
    public boolean isInAbsoluteEnd() {
        return !mView.canScrollHorizontally(1);
    }

    @Override
    public void setCanRebound(boolean canRebound) {
        mCanRebound = canRebound;
    }

    @Override
    public boolean preConditionStart() {
        return mCanRebound;
    }

    @Override
    public boolean preConditionEnd() {
        return mCanRebound;
    }
}
