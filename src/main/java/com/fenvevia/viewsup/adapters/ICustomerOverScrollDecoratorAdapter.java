/*
 * Base for adapters that wrap a view of a subclass-chosen type T: one rebound flag gates both
 * pre-conditions, and translate2RecyclerView casts a view to T only when its runtime class equals
 * getChildClass.
 */
package com.fenvevia.viewsup.adapters;

import android.view.View;

public abstract class ICustomerOverScrollDecoratorAdapter<T extends View> implements IOverScrollDecoratorAdapter{

    protected boolean mIsCanRebound = true ;
    @Override
    public abstract T getView();

    public abstract Class<T> getChildClass() ;

    public abstract boolean setView(View view) ;

    @Override
    public boolean preConditionStart() {
        return mIsCanRebound ;
    }

    @Override
    public boolean preConditionEnd() {
        return mIsCanRebound ;
    }

    @Override
    public void setCanRebound(boolean canRebound) {
        this.mIsCanRebound = canRebound ;
    }

    public T translate2RecyclerView(View view){
        // The match is by exact class, so even a subclass of T is rejected with a
        // RuntimeException.
        if (view.getClass() != getChildClass()){
            throw new RuntimeException(this + "\n你需要修改这里的逻辑,根据当前View转变成一个 " + getView());
        }
        return (T)(view) ;
    }

}
