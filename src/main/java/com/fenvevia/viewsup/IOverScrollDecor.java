package com.fenvevia.viewsup;

import android.view.View;
import android.view.animation.Interpolator;

import com.fenvevia.viewsup.adapters.IOverScroller;

/**
 * Over-scroll decorator interface
 */
public interface IOverScrollDecor extends OverScrollUpdateListener, IOverScroller {
    /**
     * Returns decorated view
     *
     * @return decorated view
     */
    
    View getView();

    /**
     * Sets animation max duration
     *
     * @param duration The maximum length of animation in milliseconds (actual duration may be less than maxDuration)
     */
    void setMaxDuration(long duration);

    /**
     * Returns over-scroll state
     *
     * @return over-scroll state
     * @see IOverScrollState
     */
    int getCurrentState();

    /**
     * Sets custom animation interpolator
     *
     * @param interpolator interpolator
     */
    void setCustomInterpolator(Interpolator interpolator);

    /**
     * Cancels over-scroll handling
     */
    void detach();

    /**
     * Sets max over-scroll distance
     *
     * @param distance Max over-scroll distance in pixels
     */
    void setMaxDistance(float distance);

    /**
     * Enables or disables rebound for this decorator; what false changes is left to the
     * implementing class.
     */
    public void setCanRebound(boolean canRebound);
}
