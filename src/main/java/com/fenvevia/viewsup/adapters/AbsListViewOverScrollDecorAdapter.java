package com.fenvevia.viewsup.adapters;

import android.view.View;
import android.widget.AbsListView;

public class AbsListViewOverScrollDecorAdapter implements IOverScrollDecoratorAdapter {
    // <editor-fold desc="Members">
    protected final AbsListView mView;
    private boolean mCanRebound = true;
    // </editor-fold>

    // <editor-fold desc="Constructor">
    public AbsListViewOverScrollDecorAdapter(AbsListView listView) {
        mView = listView;
    }
    // </editor-fold>

    // <editor-fold desc="Public Methods">
    @Override
    public View getView() {
        return mView;
    }

    @Override
    public boolean isInAbsoluteStart() {
        // Both edge checks read a child view, so an empty list counts as neither at the start nor
        // at the end.
        return mView.getChildCount() > 0 && !canScrollListUp();
    }

    @Override
    public boolean isInAbsoluteEnd() {
        return mView.getChildCount() > 0 && !canScrollListDown();
    }

    /**
     * Helper method for deciding if list can still scrolled up.
     *
     * @return True if list can be scrolled up
     */
    public boolean canScrollListUp() {
        final int index = 0; //first child
        final int firstItemTop = mView.getChildAt(index).getTop();
        // The list can still scroll up if items lie above the first visible one, or if the first
        // child's top sits above the top padding (partly scrolled out).
        return mView.getFirstVisiblePosition() > 0 || firstItemTop < mView.getListPaddingTop();
    }

    /**
     * Helper method for deciding if list can still scrolled down.
     *
     * @return True if list can be scrolled down
     */
    public boolean canScrollListDown() {
        final int totalItemCount = mView.getChildCount();
        final int totalItemsCount = mView.getCount();
        // This is one past the last visible index. For example, first visible 3 with 5 children
        // gives 8, so a count of 8 means the last item is on screen.
        final int lastVisibleItemPosition = mView.getFirstVisiblePosition() + totalItemCount;
        // This needs at least one child; callers reach it only through the child-count guard.
        final int lastItemBottom = mView.getChildAt(totalItemCount - 1).getBottom();
        return lastVisibleItemPosition < totalItemsCount || lastItemBottom > (mView.getHeight() - mView.getListPaddingBottom());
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
    // </editor-fold>
}
