/*
 * Singleton bridge to native binder functions in the library raw_binder. Each public method
 * forwards to its native counterpart. init, enterLoop and registerCanCallback turn a native status
 * of 0 into true and any other value into false, while lookupService and transact return the
 * native int unchanged.
 */
package com.fenvevia.ckzs.can;

import kotlin.jvm.internal.Intrinsics;

public final class RawBinderNative {
    public static final RawBinderNative INSTANCE = new RawBinderNative();
    private static final String TAG = "RawBinderNative";

    static {
        // Runs on first use of the class; if the library cannot be loaded, the class itself fails
        // to initialize and no method can be called.
        System.loadLibrary("raw_binder");
    }

    private RawBinderNative() {
    }

    private final native void nativeCleanup();

    private final native int nativeEnterLoop();

    private final native void nativeExitLoop();

    private final native int nativeInit();

    private final native boolean nativeIsLooping();

    private final native int nativeLookupService(String name);

    private final native int nativeRegisterCanCallback(int area, Object callback);

    private final native int nativeTransact(int handle, int code, byte[] data, int[] length, byte[] replyBuf);

    public final void cleanup() {
        nativeCleanup();
    }

    public final boolean enterLoop() {
        // true only for a native return of exactly 0; any other status, including positive values,
        // reads as failure.
        return nativeEnterLoop() == 0;
    }

    public final void exitLoop() {
        nativeExitLoop();
    }

    public final boolean init() {
        return nativeInit() == 0;
    }

    public final boolean isLooping() {
        return nativeIsLooping();
    }

    public final int lookupService(String str) {
        Intrinsics.checkNotNullParameter(str, "name");
        return nativeLookupService(str);
    }

    public final boolean registerCanCallback(int area, Object callback) {
        Intrinsics.checkNotNullParameter(callback, "callback");
        return nativeRegisterCanCallback(area, callback) == 0;
    }

    /**
     * Only replyBuf is null-checked here; data and length go to native code as given, and the
     * native int result is returned unchanged.
     */
    public final int transact(int handle, int code, byte[] data, int[] length, byte[] replyBuf) {
        Intrinsics.checkNotNullParameter(replyBuf, "replyBuf");
        return nativeTransact(handle, code, data, length, replyBuf);
    }
}
