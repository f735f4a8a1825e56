package com.fenvevia.viewsup.adapters;

import android.view.View;

/**
 * Reports a view and whether it rests at either end of its scroll axis.
 */
public interface IOverScroller {

    View getView();

    /**
     * Checks if view is in start position in scrolling orientation
     *
     * @return true if scrollable view is in start position
     */
    boolean isInAbsoluteStart();

    /**
     * Checks if view is in end position in scrolling orientation
     *
     * @return true if scrollable view is in end position
     */
    boolean isInAbsoluteEnd();

}
