package com.fenvevia.animation.scrollview;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.EdgeEffect;
import android.widget.FrameLayout;

import androidx.core.os.BuildCompat;

import com.fenvevia.animation.utils.UiKitAnimLog;

/**
 * 边缘效果分发   <br>
 */
public class BydEdgeEffectCompat {

    private static final String TAG = "BydEdgeEffectCompat";
    private BydEdgeEffect mEdgeEffect;

    @Deprecated
    public BydEdgeEffectCompat(Context context, int direction, FrameLayout view) {
        // The deprecated instance methods all forward to this single effect.
        mEdgeEffect = new BydEdgeEffect(context, direction, view);
    }

    /**
     * Constructs an {@link EdgeEffect} object usable on this platform.
     *
     * @param context The context from which styled attributes may be obtained.
     * @param attrs   The styled attribute set.
     */
    public static BydEdgeEffect create(Context context, AttributeSet attrs, int direction, FrameLayout view) {
        UiKitAnimLog.d(TAG, "create: isAtLeastS=" + BuildCompat.isAtLeastS());
        // Only the API 31+ path goes through the constructor that takes attrs. Below that, attrs
        // is ignored.
        if (BuildCompat.isAtLeastS()) {
            return Api31Impl.create(context, attrs, direction, view);
        } else {
            return new BydEdgeEffect(context, direction, view);
        }
    }

    /**
     * Return the pull distance of this BydEdgeEffect. This value has been defined
     * using different measurements across API levels of the platform so it is not a good
     * measure of how hard an edge was pulled in terms of finger movement.
     *
     * @param edgeEffect The {@link BydEdgeEffect} to be used.
     * @return The pull distance of the BydEdgeEffect
     */
    public static float getDistance(EdgeEffect edgeEffect) {
        if (BuildCompat.isAtLeastS()) {
            return Api31Impl.getDistance(edgeEffect);
        } else {
            // Below API 31 the distance is always reported as 0.
            return 0;
        }
    }

    /**
     * Set the size of this edge effect in pixels.
     *
     * @param width  Effect width in pixels
     * @param height Effect height in pixels
     */
    @Deprecated
    public void setSize(int width, int height) {
        mEdgeEffect.setSize(width, height);
    }


    @Deprecated
    public boolean isFinished() {
        return mEdgeEffect.isFinished();
    }


    @Deprecated
    public void finish() {
        mEdgeEffect.finish();
    }


    @Deprecated
    public boolean onPull(float deltaDistance) {
        mEdgeEffect.onPull(deltaDistance);
        // Always reports true, whatever the effect did.
        return true;
    }


    @Deprecated
    public boolean onPull(float deltaDistance, float displacement) {
        onPull(mEdgeEffect, deltaDistance,
                displacement);
        return true;
    }

    /**
     * A helper method to provide a consistent API to {@link EdgeEffect#onPull(float, float)} across
     * SDK versions.
     *
     * @param edgeEffect The EdgeEffect to be used
     * @param deltaDistance Change in distance since the last call. Values may be 0 (no change in
     *                      pull) or negative (pull back).
     * @param displacement The displacement from the starting side in the given direction.
     */
    public static void onPull(EdgeEffect edgeEffect, float deltaDistance,
            float displacement) {
        edgeEffect.onPull(deltaDistance, displacement);
    }

    /**
     * A helper method to provide a consistent API to {@link EdgeEffect#onPullDistance(float,
     * float)} across
     * SDK versions.
     *
     * @param edgeEffect The EdgeEffect to be used
     * @param deltaDistance Change in distance since the last call. Values may be 0 (no change in
     *                      pull) or negative (pull back).
     * @param displacement The displacement from the starting side in the given direction.
     *
     * @return The amount of deltaDistance that was consumed by this pull event
     */
    public static float onPullDistance(EdgeEffect edgeEffect, float deltaDistance, float displacement) {
        if (BuildCompat.isAtLeastS()) {
            return Api31Impl.onPullDistance(edgeEffect, deltaDistance, displacement);
        } else {
            onPull(edgeEffect, deltaDistance, displacement);
            // Below API 31 the whole delta is reported as consumed.
            return deltaDistance;
        }
    }

    @Deprecated
    public boolean onRelease() {
        mEdgeEffect.onRelease();
        // Reports whether the effect has already finished after the release.
        return mEdgeEffect.isFinished();
    }

    @Deprecated
    public boolean onAbsorb(int velocity) {
        mEdgeEffect.onAbsorb(velocity);
        return true;
    }


    @Deprecated
    public boolean draw(Canvas canvas) {
        return mEdgeEffect.draw(canvas);
    }

    /**
     * Holds the calls that exist only on API 31+, so they run only after the isAtLeastS check.
     */
    private static class Api31Impl {
        private static final String TAG = "Api31Impl";

        public static BydEdgeEffect create(Context context, AttributeSet attrs, int direction, FrameLayout view) {
            UiKitAnimLog.d(TAG, "create: direction=" + direction + ", view=" + view);
            // Any failure falls back to the constructor that takes only direction and view.
            try {
                return new BydEdgeEffect(context, attrs, direction, view);
            } catch (Throwable e) {
                return new BydEdgeEffect(context, direction, view);
            }
        }

        public static float onPullDistance(EdgeEffect edgeEffect, float deltaDistance, float displacement) {
            try {
                // Returns how much of the delta was consumed. The fallback still applies the pull
                // but reports 0 consumed.
                return edgeEffect.onPullDistance(deltaDistance, displacement);
            } catch (Throwable e) {
                edgeEffect.onPull(deltaDistance, displacement);
                return 0f;
            }
        }

        public static float getDistance(EdgeEffect edgeEffect) {
            try {
                // Reports 0 if the distance cannot be read.
                return edgeEffect.getDistance();
            } catch (Throwable e) {
                return 0f;
            }
        }
    }

}
