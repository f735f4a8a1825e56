package com.fenvevia.viewsup.adapters;

public interface IOverScrollDecoratorAdapter extends IOverScroller {

    /**
     * Allows to control if there is possible to "pull" view past its start edge
     *
     * @return true if "pull" is permitted
     */
    boolean preConditionStart();

    /**
     * Allows to control if there is possible to "pull" view past its end edge
     *
     * @return true if "pull" is permitted
     */
    boolean preConditionEnd();

    /**
     * The adapters here return this flag from both preConditionStart and preConditionEnd.
     */
    public void setCanRebound(boolean canRebound);

}
