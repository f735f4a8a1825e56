/*
 * Integer codes for idle, dragging at the start or end side, and bouncing back.
 */
package com.fenvevia.viewsup;

public interface IOverScrollState {
    public static final int STATE_IDLE = 0;
    public static final int STATE_DRAG_START_SIDE = 1;
    public static final int STATE_DRAG_END_SIDE = 2;
    public static final int STATE_BOUNCE_BACK = 3;
}
