/*
 * Over-scroll adapter for any View, vertical unless the two-argument constructor says otherwise;
 * edge checks defer to the view's own canScrollHorizontally or canScrollVertically, and one
 * canRebound flag gates both pre-conditions.
 */
package com.fenvevia.viewsup.adapters;

import android.view.View;

public class StaticOverScrollDecorAdapter implements IOverScrollDecoratorAdapter , NestedFragLayoutAdapter{

    protected final View mView;

    protected boolean canRebound = true ;

    private boolean isHorizontal = false ;

    /**
     * Leaves isHorizontal false, so the vertical checks are used.
     */
    public StaticOverScrollDecorAdapter(View mView){
        this.mView = mView ;
    }

    public StaticOverScrollDecorAdapter(View mView, boolean isHorizontal){
        this.mView = mView ;
        this.isHorizontal = isHorizontal ;
    }

    @Override
    public View getView() {
        return mView;
    }

    @Override
    public boolean isInAbsoluteStart() {
        // For a view that cannot scroll at all, such as a plain View, both edge checks return
        // true, so either edge counts as reached.
        return !(isHorizontal() ? mView.canScrollHorizontally(-1) : mView.canScrollVertically(-1)) ;
    }

    @Override
    public boolean isInAbsoluteEnd() {
        return !(isHorizontal() ? mView.canScrollHorizontally(1) : mView.canScrollVertically(1));
    }

    @Override
    public boolean isHorizontal() {
        return isHorizontal;
    }

    @Override
    public void setCanRebound(boolean canRebound) {
        this.canRebound = canRebound ;
    }

    @Override
    public boolean preConditionStart() {
        return canRebound;
    }

    @Override
    public boolean preConditionEnd() {
        return canRebound;
    }
}
