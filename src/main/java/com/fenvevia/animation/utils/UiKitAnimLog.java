/*
 * Wraps android.util.Log so a message is written only while the system property
 * debug.uikit.anim.log reads true. Every log call reads the property again by reflection on
 * android.os.SystemProperties, so a change applies at once.
 */
package com.fenvevia.animation.utils;

import android.util.Log;

import java.lang.reflect.Method;

public class UiKitAnimLog {

    private UiKitAnimLog() {

    }

    /**
     * 通过 adb shell setprop debug.uikit.anim.log [true/false]
     * 控制 UiKitAnimLog 可见
     */
    private static boolean logDebug() {
        return invokeSystemProperties("debug.uikit.anim.log");
    }

    /**
     * Calls SystemProperties.getBoolean(key, false) through reflection. Any failure, such as the
     * class or method not being found, is logged and yields false, which keeps logging off.
     */
    public static boolean invokeSystemProperties(String key) {
        boolean result = false;
        try {
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            // Parameters Types
            @SuppressWarnings("rawtypes")
            Class[] paramTypes = {String.class, boolean.class};
            Method getBoolean = systemProperties.getMethod("getBoolean", paramTypes);
            // Parameters
            Object[] params = {key, false};
            // The method is static, so the invoke target is null. An unset property gives the
            // false default.
            result = (Boolean) getBoolean.invoke(null, params);
        } catch (Exception e) {
            Log.d("UiKitLogUtil", "Exception e:" + e);
        }
        return result;
    }

    public static void d(String tag, String msg) {
        if (logDebug()) {
            Log.d(tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        if (logDebug()) {
            Log.i(tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        if (logDebug()) {
            Log.w(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (logDebug()) {
            Log.e(tag, msg);
        }
    }

    public static void v(String tag, String msg) {
        if (logDebug()) {
            Log.v(tag, msg);
        }
    }
}
