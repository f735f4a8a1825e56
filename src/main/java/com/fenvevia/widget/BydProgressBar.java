/*
 * Extends ProgressBar with a rotating animation for the library's indeterminate style and
 * restyling on night-mode or theme changes. The constructor creates an endless 0→360° rotation of
 * the whole view only when the style is indeterminate and not marked custom. setVisibility,
 * attach, detach and window-visibility callbacks start the rotation only while the view is visible
 * and attached, and end it otherwise. On a configuration change whose night bits differ, or when a
 * theme id is pending, the progress and indeterminate drawables are reloaded from the explicit
 * style.
 */
package com.fenvevia.widget;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

import com.fenvevia.widget.animation.BydLinearInterpolatorInternal;
import com.fenvevia.widget.utils.ViewUtil;

public class BydProgressBar extends ProgressBar {
    /**
     * Null unless the rotation applies; every lifecycle method checks for null before using it.
     */
    private ObjectAnimator mLoadingAnimator = null;
    private final Context mContext;
    /**
     * Style id resolved from sysProgressBarSt, used to re-read drawables after a configuration
     * change.
     */
    private final int mExplicitStyleId;
    private int mLastUiMode;
    /**
     * One-shot theme id applied at the next configuration change, then reset to 0.
     */
    private int mThemeId;

    public BydProgressBar(Context context) {
        this(context, null);
    }

    public BydProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.sysProgressBarSt);
    }

    public BydProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, R.style.Sys_ProgressBar_Circle);
    }

    public BydProgressBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        mContext = context;
        mLastUiMode = mContext.getResources().getConfiguration().uiMode;
        mExplicitStyleId = ViewUtil.getCurrentWidgetExplicitStyle(context, attrs, R.attr.sysProgressBarSt);
        // The flags are read with the library default style attribute and resource, whatever style
        // was passed in.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BydProgressBar, R.attr.sysProgressBarSt, R.style.Sys_ProgressBar_Circle);
        boolean indeterminate = a.getBoolean(R.styleable.BydProgressBar_android_indeterminate, false);
        boolean customIndeterminate = a.getBoolean(R.styleable.BydProgressBar_bydCustomIndeterminate, false);
        // A custom indeterminate style keeps ProgressBar's own drawable animation and gets no view
        // rotation.
        if (indeterminate && !customIndeterminate) {
            mLoadingAnimator = ObjectAnimator.ofFloat(this, "rotation", 0f, 360f);
            mLoadingAnimator.setInterpolator(new BydLinearInterpolatorInternal());
            mLoadingAnimator.setRepeatCount(ValueAnimator.INFINITE);
            mLoadingAnimator.setRepeatMode(ValueAnimator.RESTART);
            mLoadingAnimator.start();
            // One full turn per 1000 ms, with the linear interpolator giving constant speed.
            mLoadingAnimator.setDuration(1000);
        }
        a.recycle();


    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (mLoadingAnimator != null) {
            if (visibility == View.VISIBLE) {
                // A view that is visible but not yet attached does not start here;
                // onAttachedToWindow starts it later.
                if (isAttachedToWindow() && !mLoadingAnimator.isRunning()) {
                    mLoadingAnimator.start();
                    return;
                }
            }
            // Any non-visible state ends the rotation, which snaps the view to its final rotation
            // value.
            if (visibility != View.VISIBLE) {
                if (mLoadingAnimator.isRunning() || mLoadingAnimator.isStarted()) {
                    mLoadingAnimator.end();
                }
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (getVisibility() == VISIBLE) {
            if (mLoadingAnimator != null && !mLoadingAnimator.isRunning()) {
                mLoadingAnimator.start();
            }

        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // A hidden view was already stopped by setVisibility, so only a visible one needs ending
        // here.
        if (getVisibility() == VISIBLE) {
            if (mLoadingAnimator != null && (mLoadingAnimator.isRunning() || mLoadingAnimator.isStarted())) {
                mLoadingAnimator.end();
            }

        }
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (mLoadingAnimator != null) {
            switch (visibility) {
                case View.GONE:
                case View.INVISIBLE:
                    mLoadingAnimator.end();
                    break;
                case View.VISIBLE:
                    // Restarts only if the view itself is also visible, so a hidden bar stays
                    // stopped when its window reappears.
                    if (getVisibility() == VISIBLE && !mLoadingAnimator.isRunning()) mLoadingAnimator.start();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        int newUiMode = mContext.getResources().getConfiguration().uiMode;

        // Returns early when the night bits are equal and no theme is pending, e.g. a rotation
        // without a mode switch.
        if ((mLastUiMode & Configuration.UI_MODE_NIGHT_MASK) == (newUiMode & Configuration.UI_MODE_NIGHT_MASK) &&
                mThemeId == 0) {
            return;
        }

        mLastUiMode = newUiMode;
        if (mThemeId != 0) {
            mContext.setTheme(mThemeId);
            mThemeId = 0;
        }
        TypedArray a = mContext.getTheme().obtainStyledAttributes(mExplicitStyleId, R.styleable.BydProgressBar);
        Drawable progressDrawable = a.getDrawable(R.styleable.BydProgressBar_android_progressDrawable);
        if (progressDrawable != null) {
            setProgressDrawable(progressDrawable);
        }
        Drawable indeterminateDrawable = a.getDrawable(R.styleable.BydProgressBar_android_indeterminateDrawable);
        if (indeterminateDrawable != null) {
            // The new drawable takes the old one's bounds so it draws at the same size before the
            // next layout.
            indeterminateDrawable.setBounds(getIndeterminateDrawable().getBounds());
            setIndeterminateDrawable(indeterminateDrawable);
        }
        a.recycle();

    }

    /**
     * Stores the theme id, which forces the reload path in onConfigurationChanged even without a
     * night-mode change.
     */
    public void onConfigurationChanged(Configuration newConfig, int themeId) {
        mThemeId = themeId;
        onConfigurationChanged(newConfig);

    }

}
