package com.fenvevia.viewsup.adapters;

import android.view.View;
import android.widget.ScrollView;

/**
 * Edge checks of a ScrollView for the bounce decorator: at the start when it cannot scroll back, at
 * the end when it cannot scroll on.
 */
public class ScrollViewOverScrollDecorAdapter implements IOverScrollDecoratorAdapter {

    protected final ScrollView mView;
    /**
     * This starts true. While it is false, both preconditions report false at either edge.
     */
    private boolean mCanRebound = true;

    public ScrollViewOverScrollDecorAdapter(ScrollView view) {
        mView = view;
    }

    @Override
    public View getView() {
        return mView;
    }

    @Override
    public boolean isInAbsoluteStart() {
        // canScrollVertically is false both at the edge and when the content cannot scroll at all,
        // so start and end can both hold at once.
        return !mView.canScrollVertically(-1);
    }

    @Override
    public boolean isInAbsoluteEnd() {
        return !mView.canScrollVertically(1);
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
