/*
 * Defines two subclasses of BydSoundPoolHelper, each with a fixed sound list and one shared
 * instance held in a static weak reference. build returns the cached helper while it is still
 * reachable; otherwise it creates a new one from the application context and caches it. Both build
 * methods are synchronized, so concurrent callers cannot create two helpers at once. Once no
 * caller holds the helper, it can be collected, and the next build creates a new pool and thread.
 */
package com.fenvevia.widget.voice;

import android.content.Context;

import com.fenvevia.widget.R;

import java.lang.ref.WeakReference;

public class BydSoundPoolOuter {

    public static class BydNumberPickerSoundPool extends BydSoundPoolHelper {

        private static volatile WeakReference<BydSoundPoolHelper> mHelperWeakReference;
        /**
         * A single entry, so play() with no index plays it.
         */
        public static final int[] mVoicesFile = new int[] {R.raw.wheel_sound};

        protected BydNumberPickerSoundPool(Context context) {
            super(context);
        }

        @Override
        protected int[] getVoicesFile() {
            return mVoicesFile;
        }

        public static synchronized BydSoundPoolHelper build(Context context) {
            if (mHelperWeakReference != null) {
                BydSoundPoolHelper helper = mHelperWeakReference.get();
                if (helper != null) {
                    return helper;
                }
            }
            // The application context keeps the cached helper from referencing a shorter-lived
            // context.
            BydSoundPoolHelper helper = new BydNumberPickerSoundPool(context.getApplicationContext());
            mHelperWeakReference = new WeakReference<>(helper);
            return helper;
        }
    }

    public static class BydFrequencySoundPool extends BydSoundPoolHelper {

        private static volatile WeakReference<BydSoundPoolHelper> mHelperWeakReference;
        /**
         * Index 0 is the open sound and index 1 the close sound, so callers choose one with
         * play(0) or play(1).
         */
        public static final int[] mVoicesFile = new int[] {R.raw.switch_open_sound, R.raw.switch_close_sound};

        protected BydFrequencySoundPool(Context context) {
            super(context);
        }

        @Override
        protected int[] getVoicesFile() {
            return mVoicesFile;
        }

        public static synchronized BydSoundPoolHelper build(Context context) {
            if (mHelperWeakReference != null) {
                BydSoundPoolHelper helper = mHelperWeakReference.get();
                if (helper != null) {
                    return helper;
                }
            }
            BydSoundPoolHelper helper = new BydFrequencySoundPool(context.getApplicationContext());
            mHelperWeakReference = new WeakReference<>(helper);
            return helper;
        }
    }
}
