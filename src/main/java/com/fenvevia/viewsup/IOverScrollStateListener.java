/*
 * Callback that receives the decorator together with its old and new state codes.
 */
package com.fenvevia.viewsup;

public interface IOverScrollStateListener {
    void onOverScrollStateChange(IOverScrollDecor decor, int oldState, int newState);
}
