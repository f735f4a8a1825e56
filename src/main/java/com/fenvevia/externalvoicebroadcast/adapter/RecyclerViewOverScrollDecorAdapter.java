/*
 * Tells an over-scroll decorator whether a RecyclerView with a LinearLayoutManager sits at its
 * start or end edge. setView resolves the RecyclerView from the given view and picks a vertical or
 * horizontal helper from the manager's orientation; checkLayoutManager builds that helper later if
 * setView could not. The start check always answers false. The end check answers true only once
 * the list has scrolled past its first item and the helper reports it cannot scroll further
 * forward.
 */
package com.fenvevia.externalvoicebroadcast.adapter;

import android.util.Log;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvevia.externalvoicebroadcast.R;
import com.fenvevia.viewsup.adapters.ICustomerOverScrollDecoratorAdapter;

/**
 * Edge checks for the over-scroll decorator. Only a RecyclerView with a LinearLayoutManager is
 * supported, vertical or horizontal.
 */
public class RecyclerViewOverScrollDecorAdapter extends ICustomerOverScrollDecoratorAdapter<RecyclerView> {

    public static final String TAG = "RecyclerViewOverScrollDecorAdapter";
    protected RecyclerView mRecyclerView;
    protected Impl mImpl;

    @Override
    public boolean setView(View v) {
        try {
            // A failure while resolving the view is printed and reported as false, leaving the
            // adapter unset.
            mRecyclerView = translate2RecyclerView(v);
        } catch (Exception exception) {
            exception.printStackTrace();
            return false;
        }
        RecyclerView.LayoutManager layoutManager = mRecyclerView.getLayoutManager();
        if (layoutManager instanceof LinearLayoutManager) {
            int orientation = ((LinearLayoutManager) layoutManager).getOrientation();
            if (orientation == LinearLayoutManager.VERTICAL) {
                mImpl = new ImplVerticalLayout();
            } else {
                mImpl = new ImplHorizontalLayout();
            }
        } else {
            Log.d(TAG, "#setView: The LayoutManager of Recyclerview is not LinearLayoutManager");
        }
        return true;
    }

    @Override
    public RecyclerView getView() {
        return mRecyclerView;
    }

    @Override
    public Class<RecyclerView> getChildClass() {
        return RecyclerView.class;
    }

    @Override
    public boolean isInAbsoluteStart() {
        checkLayoutManager();
        // After validating the manager this always reports false, so the decorator never sees the
        // list at its start edge.
        return false;
    }

    @Override
    public boolean isInAbsoluteEnd() {
        checkLayoutManager();
        // moreThanOnePage is evaluated first, so mImpl is not consulted while item 0 is still
        // fully visible.
        return moreThanOnePage() && mImpl.isInAbsoluteEnd();
    }

    private boolean moreThanOnePage() {
        LinearLayoutManager linearlayoutManager =
                (LinearLayoutManager) mRecyclerView.getLayoutManager();
        int firstCompletelyVisiblePosition =
                linearlayoutManager != null ? linearlayoutManager.findFirstCompletelyVisibleItemPosition() : 0;
        // True only when the first fully visible item is past index 0; e.g. with item 3 fully
        // visible first it returns true, with item 0 it returns false. A null manager counts as 0
        // and gives false.
        return firstCompletelyVisiblePosition > 0;
    }

    private void checkLayoutManager() {
        RecyclerView.LayoutManager layoutManager = mRecyclerView.getLayoutManager();
        // An existing helper is kept, even if the manager or its orientation has changed since it
        // was created.
        if (mImpl != null) {
            return;
        }
        if (!(layoutManager instanceof LinearLayoutManager)) {
            throw new IllegalArgumentException(
                    "The LayoutManager of Recyclerview must be LinearLayoutManager");
        }
        int orientation = ((LinearLayoutManager) layoutManager).getOrientation();
        // Any orientation other than VERTICAL is treated as horizontal.
        if (orientation == LinearLayoutManager.VERTICAL) {
            mImpl = new ImplVerticalLayout();
        } else {
            mImpl = new ImplHorizontalLayout();
        }
    }

    @Override
    public RecyclerView translate2RecyclerView(View v) {
        // The class must match exactly, so a RecyclerView subclass is not taken directly and is
        // instead searched for by the sound effect list id inside v.
        if (v.getClass() == getChildClass()) {
            return (RecyclerView) v;
        } else {
            return v.findViewById(R.id.sound_effect_recycler_view);
        }
    }

    protected interface Impl {
        boolean isInAbsoluteStart();

        boolean isInAbsoluteEnd();
    }

    protected class ImplVerticalLayout implements Impl {

        @Override
        public boolean isInAbsoluteStart() {
            checkLayoutManager();
            // Direction -1 asks about scrolling toward the start; it returns true when no more
            // upward scroll is possible.
            return !mRecyclerView.canScrollVertically(-1);
        }

        @Override
        public boolean isInAbsoluteEnd() {
            checkLayoutManager();
            return !mRecyclerView.canScrollVertically(1);
        }
    }

    protected class ImplHorizontalLayout implements Impl {

        @Override
        public boolean isInAbsoluteStart() {
            checkLayoutManager();
            return !mRecyclerView.canScrollHorizontally(-1);
        }

        @Override
        public boolean isInAbsoluteEnd() {
            checkLayoutManager();
            return !mRecyclerView.canScrollHorizontally(1);
        }
    }
}
