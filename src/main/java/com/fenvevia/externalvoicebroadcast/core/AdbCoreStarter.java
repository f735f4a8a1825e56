package com.fenvevia.externalvoicebroadcast.core;

import android.content.Context;

import com.fenvevia.ckzs.CoreServiceLauncher;

/**
 * Brings up the core service (the JSON service on port 8889 that ModiAmpBridge talks to) when the
 * application starts, the way CoreServiceLauncher launches it.
 */
public final class AdbCoreStarter {
    private AdbCoreStarter() {
    }

    /**
     * Call at application start; this only delegates, so how and when the service comes up is
     * CoreServiceLauncher's behaviour.
     */
    public static void install(Context context) {
        CoreServiceLauncher.INSTANCE.startCoreServiceAsync(context);
    }
}
