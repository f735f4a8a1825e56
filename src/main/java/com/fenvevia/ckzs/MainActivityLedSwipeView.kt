/*
 * Container for the LED page that watches two-finger gestures and closes the page on a leftward
 * swipe by both fingers.
 */
package com.fenvevia.ckzs

import android.view.MotionEvent
import android.widget.FrameLayout
import kotlin.math.abs

/**
 * LED 页内部拦截双指左滑的容器 View，左滑时关闭 LED 页。
 */
internal class MainActivityLedSwipeView(
    private val activity: MainActivity
) : FrameLayout(activity) {

    /**
     * Start positions of pointers 0 and 1, taken when the second finger goes down.
     */
    var sx1 = 0f; var sy1 = 0f; var sx2 = 0f; var sy2 = 0f
    var swipeTriggered = false

    /**
     * Consumes every touch that reaches this container, so none falls through to views behind the
     * page.
     */
    override fun onTouchEvent(ev: MotionEvent): Boolean = true
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (ev.pointerCount < 2) return false
        when (ev.actionMasked) {
            MotionEvent.ACTION_POINTER_DOWN -> {
                sx1 = ev.getX(0); sy1 = ev.getY(0)
                sx2 = ev.getX(1); sy2 = ev.getY(1)
                swipeTriggered = false
            }
            MotionEvent.ACTION_MOVE -> {
                // After a close, further moves are ignored until the next ACTION_POINTER_DOWN
                // resets the flag.
                if (swipeTriggered) return false
                val dx0 = ev.getX(0) - sx1; val dx1 = ev.getX(1) - sx2
                val dy0 = abs(ev.getY(0) - sy1); val dy1 = abs(ev.getY(1) - sy2)
                val threshold = activity.dp(60)
                // Both fingers must move left by more than dp(60) while each drifts vertically
                // less than dp(50); returning true takes the rest of the gesture from child views.
                if (dx0 < -threshold && dx1 < -threshold && dy0 < activity.dp(50) && dy1 < activity.dp(50)) {
                    swipeTriggered = true
                    activity.closeLedControlPage()
                    return true
                }
            }
        }
        return false
    }
}
