/*
 * Wraps android.util.Log so that debug, info, warning, error and verbose messages are written only
 * when the system property debug.uikit.log is true. The property is read by reflection through
 * android.os.SystemProperties on every logging call, so toggling it takes effect without a
 * restart.
 */
package com.fenvevia.widget.utils;

import android.util.Log;

import java.lang.reflect.Method;

public class UiKitLogUtil {
    private UiKitLogUtil() {
    }

    private static boolean logDebug() {
        final String key = "debug.uikit.log";
        // This is re-read on each call rather than cached, so one log line costs one reflective
        // lookup.
        return invokeSystemProperties(key);
    }


    /**
     * 通过反射读取系统布尔属性，读取失败时返回false
     */
    public static boolean invokeSystemProperties(String key) {
        boolean debug = false;
        try {
            // Any reflection failure is caught below and falls back to false, so logging stays
            // off.
            Class<?> klass = Class.forName("android.os.SystemProperties");
            Method method = klass.getMethod("getBoolean", String.class, boolean.class);
            // The property's own default is false, so an unset key also disables logging.
            debug = (boolean) method.invoke(null, key, false);
        } catch (Exception e) {
            Log.d("UiKitLogUtil", "Exception e:" + e);
        }
        return debug;
    }

    public static void d(String tag, String msg) {
        // The message string is already built before this check runs, even when logging is off.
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
