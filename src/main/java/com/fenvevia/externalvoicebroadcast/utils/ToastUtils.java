/*
 * Shows toasts through one shared Toast slot: each call cancels the toast still on screen before
 * showing the new one, so rapid messages replace each other instead of queueing. The int overloads
 * first resolve a string resource.
 */
package com.fenvevia.externalvoicebroadcast.utils;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {
    /**
     * Holds the most recently shown toast for all callers and contexts, so the next call can
     * cancel it.
     */
    private static Toast toast;

    public static void showLongToast(Context context,String content) {
        Toast(context, content, Toast.LENGTH_LONG);
    }

    public static void showShortToast(Context context,String content) {
        Toast(context, content, Toast.LENGTH_SHORT);
    }

    public static void showLongToast(Context context,int content) {
        String string = context.getResources().getString(content);
        Toast(context, string, Toast.LENGTH_LONG);
    }

    public static void showShortToast(Context context,int content) {
        String string = context.getResources().getString(content);
        Toast(context, string, Toast.LENGTH_SHORT);
    }

    private static void Toast(Context context,String content, int duration) {
        if (null != toast) {
            toast.cancel();
            toast = null;
        }
        toast = Toast.makeText(context, content, duration);
        toast.show();
    }
}
