package com.fenvevia.viewsup;

/**
 * The listener side of an over-scroll decorator: where it reports its state changes and its
 * offset updates. Until set, the decorator reports to the no-op stubs of ListenerStubs.
 */
public interface OverScrollUpdateListener {

    /**
     * State changes go to this listener and offset updates to the one set below. Each call
     * replaces the listener set before.
     */
    void setOverScrollStateListener(IOverScrollStateListener listener);

    void setOverScrollUpdateListener(IOverScrollUpdateListener listener);
}
