/*
 * Callback that receives the decorator, its current state code and an offset.
 */
package com.fenvevia.viewsup;

public interface IOverScrollUpdateListener {
    void onOverScrollUpdate(IOverScrollDecor decor, int state, float offset);
}
