/*
 * Stand-in for the car's DiLink service manager (a vendor library no registry serves): init
 * keeps the application context, which isInitialized and getContext report.
 */
package com.fenvevia.dilink;

import android.content.Context;

public final class DiLinkServiceManager {
    private static Context sContext;

    private DiLinkServiceManager() {
    }

    public static synchronized void init(Context context) {
        sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static boolean isInitialized() {
        return sContext != null;
    }

    public static Context getContext() {
        return sContext;
    }
}
