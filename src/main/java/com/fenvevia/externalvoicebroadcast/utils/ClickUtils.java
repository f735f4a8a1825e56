/*
 * Throttles clicks app-wide with one static timestamp shared by every caller, so a click on one
 * button can block a click on another within the interval.
 */
package com.fenvevia.externalvoicebroadcast.utils;

/**
 * 重复点击工具类
 */
public class ClickUtils {
    private static long lastClickTime;
    private static final long DEFAULT_INTERVAL = 500;
    /**
     * 判断两次点击的间隔，如果不超过500毫秒，则认为是快速点击。
     * @return 返回true方可执行点击事件
     */
    public static boolean isClickable() {
        return isClickable(DEFAULT_INTERVAL);
    }
    /**
     * 判断两次点击的间隔，如果不超过给定毫秒数，则认为是快速点击。
     * @param intervalMillis 时间间隔判断
     * @return true方可执行点击事件
     */
    public static boolean isClickable(long intervalMillis) {
        long currentTime = System.currentTimeMillis();
        // Strictly greater: with the last accepted click at 1000 ms and a 500 ms interval, 1500 is
        // rejected and 1501 accepted; rejected clicks leave the timestamp unchanged.
        if ((currentTime - lastClickTime) > intervalMillis) {
            lastClickTime = currentTime;
            return true;
        }
        return false;
    }
}
