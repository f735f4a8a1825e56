/*
 * Extends the platform Switch to add track animation, theme reloading, its own click sound and a
 * fixed left-to-right layout. Checking the switch runs the track's current AnimatedVectorDrawable,
 * but only once the view is attached and laid out. The thumb position is reached through
 * reflection on Switch's private thumb-position field and cancelPositionAnimator method, which
 * lets the code snap the thumb to its end state. A night-mode change, or a theme passed to the
 * two-argument onConfigurationChanged, reloads the thumb and track from the widget's explicit
 * style.
 */
package com.fenvevia.widget;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Switch;

import com.fenvevia.widget.utils.UiKitLogUtil;
import com.fenvevia.widget.utils.ViewUtil;
import com.fenvevia.widget.voice.BydSoundPoolHelper;
import com.fenvevia.widget.voice.BydSoundPoolOuter;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Represents a switch.
 *
 * <p>The switch widget is a dual-state widget with a thumb and a track, for
 * ON or OFF options</p>
 */
public class BydSwitch extends Switch {

    private static final String TAG = "BydSwitch";

    private final Context mContext;

    /**
     * Starts true and changes only in setChecked(boolean, boolean). The new value persists for
     * every later setChecked call, and while it is false animateTrack does nothing.
     */
    private boolean mIsCanAnimate = true;
    /**
     * Pending theme style from the two-argument onConfigurationChanged. Zero means none, and it is
     * reset to 0 once applied.
     */
    private int mThemeId;
    /**
     * Only the night bits of this are compared, so other uiMode changes do not reload the
     * drawables.
     */
    private int mLastUiMode;
    /**
     * Zero means no explicit style was found, so configuration changes never reload the thumb or
     * track.
     */
    private int mExplicitStyleId;
    /**
     * Holds the most recent thumb animator so the next one, detaching or an enabled change can
     * stop it.
     */
    private ObjectAnimator mAnimator;
    /**
     * Current child of the track drawable, cached by animateTrack so removeAllAnimate can stop it.
     */
    private Drawable mTrackDrawable;
    /**
     * Runs as a field initializer, so it is built before the constructor body assigns mContext.
     */
    private final BydSoundPoolHelper mSoundPoolHelper = BydSoundPoolOuter.BydFrequencySoundPool.build(getContext());
    /**
     * Stays null if the field lookup fails, and then thumb animation and snapping are skipped.
     */
    private Field mCacheThumbPositionField;
    /**
     * Resolved lazily on the first cancelOriginalAnimate call, then reused.
     */
    private Method mCancelPositionAnimatorMethod;

    public BydSwitch(Context context) {
        this(context, null);
    }

    public BydSwitch(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.sysSwitchSt);
    }

    public BydSwitch(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, R.style.Sys_Switch);
    }

    public BydSwitch(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        mContext = context;
        mLastUiMode = mContext.getResources().getConfiguration().uiMode;
        mExplicitStyleId = ViewUtil.getCurrentWidgetExplicitStyle(context, attrs, R.attr.sysSwitchSt);
        // Looked up once per instance; the later thumb code reads this cached Field.
        initThumbPositionField();
    }

    @Override
    public void setChecked(boolean checked) {
        // Read before super changes the state, so the track animates only on a real flip. For
        // example, true to true gives false and no animation.
        boolean actionAnimate = (isChecked() != checked);
        super.setChecked(checked);
        UiKitLogUtil.d(TAG, "setChecked-1! checked:" + checked + ", actionAnimate: " + actionAnimate);
        UiKitLogUtil.d(TAG, "setChecked-1! stack: " + Log.getStackTraceString(new Throwable()));
        if (actionAnimate) {
            animateTrack();
        }
    }

    public void setChecked(boolean checked, boolean animate) {
        super.setChecked(checked);
        UiKitLogUtil.d(TAG, "setChecked-2! checked:" + checked + ", animate: " + animate);
        UiKitLogUtil.d(TAG, "setChecked-2! stack: " + Log.getStackTraceString(new Throwable()));

        mIsCanAnimate = animate;
        // Called even when the state is unchanged. With animate false it returns at once because
        // of the flag set above.
        animateTrack();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        UiKitLogUtil.d(TAG, "onDraw!");
    }

    /**
     * Stops all running animations when the enabled state changes.
     */
    @Override
    public void setEnabled(boolean enabled) {
        // Must be compared before super updates the enabled state.
        boolean isNeedStopAnimate = (isEnabled() != enabled);
        super.setEnabled(enabled);
        if (isNeedStopAnimate) {
            removeAllAnimate();
        }
    }

    /**
     * jump to the destination
     */
    private void cancelNativeAnimate() {
        // Stops Switch's own position animator first so it cannot overwrite the value written
        // below.
        cancelOriginalAnimate();
        if (mCacheThumbPositionField != null) {
            try {
                // Checked writes 1f and unchecked writes 0f, the two ends of the thumb travel.
                mCacheThumbPositionField.setFloat(this, isChecked() ? 1f : 0f);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
            // Makes the drawables show the current state without running their transitions.
            jumpDrawablesToCurrentState();
        }
    }

    private void animateThumb() {
        if (!mIsCanAnimate) {
            cancelNativeAnimate();
            return;
        }
        // A view that is detached or not yet laid out has nothing to animate, so any running
        // animator is cancelled instead.
        if (isAttachedToWindow() && isLaidOut()) {
            actionThumbAnimator(isChecked());
        } else {
            if (mAnimator != null) {
                mAnimator.cancel();
            }
        }
    }

    private void actionThumbAnimator(boolean checked) {
        cancelOriginalAnimate();
        // Only one thumb animator runs at a time; a running one is cancelled before a new one is
        // built.
        if (mAnimator != null && mAnimator.isRunning()) mAnimator.cancel();
        if (mCacheThumbPositionField == null) return;
        try {
            // Starts from the live position, so a reversal mid-flight continues smoothly, for
            // example from 0.4 back to 0.
            float value = (float) mCacheThumbPositionField.get(this);
            ObjectAnimator animator = null;
            if (checked) {
                animator = ObjectAnimator.ofFloat(this, "thumbPosition", value, 1);
            } else {
                animator = ObjectAnimator.ofFloat(this, "thumbPosition", value, 0);
            }
            mAnimator = animator;
            animator.setDuration(mContext.getResources().getInteger(R.integer.byd_pvt_duration_extra_short_2));
            animator.setInterpolator(AnimationUtils.loadInterpolator(mContext, R.anim.byd_pvt_interpolator_standard));
            // Starting this animator cancels other running ObjectAnimators that have the same
            // target and property.
            animator.setAutoCancel(true);
            animator.start();
        } catch (Exception e) {
            Log.w(TAG, "actionThumbAnimator failed: " + e);
        }
    }

    private void initThumbPositionField() {
        try {
            // Declared on Switch itself, so the lookup does not depend on subclasses.
            mCacheThumbPositionField = Switch.class.getDeclaredField("mThumbPosition");
            mCacheThumbPositionField.setAccessible(true);
        } catch (NoSuchFieldException e) {
            Log.d(TAG, "get thumbPosition failed: " + e);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Ends animations so nothing keeps running after the view leaves the window.
        removeAllAnimate();
    }

    /**
     * remove all animation
     */
    private void removeAllAnimate() {
        // end() jumps the animator to its final value rather than leaving the thumb partway.
        if (mAnimator != null) mAnimator.end();
        if (mTrackDrawable != null && mTrackDrawable instanceof AnimatedVectorDrawable) {
            ((AnimatedVectorDrawable) mTrackDrawable).stop();
        }
    }

    private void cancelOriginalAnimate() {
        try {
            if (mCancelPositionAnimatorMethod == null) {
                mCancelPositionAnimatorMethod = Switch.class.getDeclaredMethod("cancelPositionAnimator");
                mCancelPositionAnimatorMethod.setAccessible(true);
            }
            // Any lookup or call failure is logged and ignored, and callers continue without it.
            mCancelPositionAnimatorMethod.invoke(this);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            Log.w(TAG, "cancelOriginalAnimate failed e: " + e);
        }
    }

    private void animateTrack() {
        UiKitLogUtil.d(TAG, "animateTrack!" + "   trackDrawable: " + getTrackDrawable() + ",   "
                + "isAttachedToWindow: " + isAttachedToWindow() + ",   " + "isLaidOut: " + " " + isLaidOut());
        // When animation is off, the track keeps whatever state the drawable already shows.
        if (!mIsCanAnimate) return;
        if (getTrackDrawable() != null) {
            // getCurrent() returns the child the state currently selects, which is the one that
            // may be an AnimatedVectorDrawable.
            mTrackDrawable = getTrackDrawable().getCurrent();
            if (mTrackDrawable instanceof AnimatedVectorDrawable) {
                if (isAttachedToWindow() && isLaidOut()) {
                    ((AnimatedVectorDrawable) mTrackDrawable).start();
                } else {
                    ((AnimatedVectorDrawable) mTrackDrawable).stop();
                }
            }
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Read from the context's resources, not from newConfig.
        final int changedUiMode = mContext.getResources().getConfiguration().uiMode;
        // For example, going from night-no to night-yes changes the masked bits and triggers a
        // reload. A pending mThemeId forces a reload even when the mode is unchanged.
        if ((mLastUiMode & Configuration.UI_MODE_NIGHT_MASK)
                != (changedUiMode & Configuration.UI_MODE_NIGHT_MASK) || mThemeId != 0) {
            mLastUiMode = changedUiMode;
            if (mThemeId != 0) {
                // The theme must be applied before it is read below, so the drawables resolve
                // against it.
                mContext.setTheme(mThemeId);
                mThemeId = 0;
            }

            if (mExplicitStyleId != 0) {
                Resources.Theme theme = mContext.getTheme();
                TypedArray typedArray = theme.obtainStyledAttributes(mExplicitStyleId, R.styleable.BydSwitch);
                // A null thumb or track leaves the current drawable in place.
                Drawable thumb = typedArray.getDrawable(R.styleable.BydSwitch_android_thumb);
                if (thumb != null) {
                    setThumbDrawable(thumb);
                }
                Drawable track = typedArray.getDrawable(R.styleable.BydSwitch_android_track);
                if (track != null) {
                    setTrackDrawable(track);
                }
                // Brings the newly set drawables into the current checked and enabled state.
                refreshDrawableState();
                typedArray.recycle();
            }
        }
    }

    /**
     * Applies the given theme, if any, and handles the configuration change.
     * When the theme does not need to change, the theme parameter should be set to 0.
     *
     * @param newConfig   Theme configuration.
     * @param themeStyleId    Theme style id.
     */
    public void onConfigurationChanged(Configuration newConfig, int themeStyleId) {
        // Stored before the call, which then applies it and clears it.
        mThemeId = themeStyleId;
        onConfigurationChanged(newConfig);
    }

    @Override
    public void playSoundEffect(int soundConstant) {
        if (isSoundEffectsEnabled() && BydSoundPoolHelper.isSoundSwitchOpen(getContext())) {
            // The clip index depends only on the checked state and ignores soundConstant. Nothing
            // plays when sound effects or the global sound switch are off.
            mSoundPoolHelper.play(isChecked() ? 0 : 1);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Keep the switch left-to-right even when the layout is RTL.
        if (ViewUtil.isLayoutRtl(this)) {
            // The direction change happens before super lays out, so this pass already uses
            // left-to-right.
            setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        }
        super.onLayout(changed, left, top, right, bottom);
    }
}
