/*
 * Stand-in for the car's android.view.UnionWindowManager (a vendor framework class no registry
 * serves): background blur of a window. Blur on sets FLAG_BLUR_BEHIND with the settable radius,
 * off clears it; the last request stays readable with isBlurRequested.
 */
package android.view;

import android.content.Context;

public class UnionWindowManager {
    private static UnionWindowManager sInstance;
    private static int sBlurRadius = 60;
    private boolean mBlurRequested;

    public static synchronized UnionWindowManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new UnionWindowManager();
        }
        return sInstance;
    }

    public static void setBlurRadius(int radius) {
        sBlurRadius = radius;
    }

    public boolean isBlurRequested() {
        return mBlurRequested;
    }

    public WindowManager.LayoutParams setUnionWindowBackgroundBlur(WindowManager.LayoutParams params, boolean blur) {
        mBlurRequested = blur;
        if (blur) {
            params.flags |= WindowManager.LayoutParams.FLAG_BLUR_BEHIND;
            params.setBlurBehindRadius(sBlurRadius);
        } else {
            params.flags &= ~WindowManager.LayoutParams.FLAG_BLUR_BEHIND;
            params.setBlurBehindRadius(0);
        }
        return params;
    }
}
