package com.fenvevia.ckzs;

import kotlin.jvm.internal.Intrinsics;

import android.app.Activity;

import kotlin.jvm.functions.Function0;

public final class UiThreadHelper {

    public static final void safeUiRun(Activity activity, Function0 block) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        Intrinsics.checkNotNullParameter(block, "block");
        try {
            activity.runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    runBlock(block);
                }
            });
        } catch (Exception ignored) {
        }
    }

    private static final void runBlock(Function0 block) {
        // Posted from another thread, the block runs later on the UI thread, outside the try in
        // safeUiRun, so its own exceptions are caught here.
        try {
            block.invoke();
        } catch (Exception ignored) {
        }
    }
}
