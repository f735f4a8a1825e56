/*
 * An image view built on LottieAnimationView that shows either a static drawable or a Lottie
 * animation, and gives press feedback by putting a mask drawable in the foreground on press and
 * fading it with an animator on release. The icon setters record which kind of icon is current,
 * and press handling plays the animation only in Lottie mode. Touch presses play it on release,
 * while ENTER or DPAD_CENTER presses play it on key down. Disabled views drop to 0.35 alpha. On a
 * night-mode or explicit theme change, the press mask, its animator and the background are
 * reloaded from the explicit style.
 */
package com.fenvevia.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieProperty;
import com.airbnb.lottie.model.KeyPath;
import com.fenvevia.widget.utils.BydWidgetAnimatorUtil;
import com.fenvevia.widget.utils.ViewUtil;

public class BydImageView extends LottieAnimationView {
    /**
     * Set by whichever icon setter ran last; press handling calls playAnimation only while it is
     * true.
     */
    private boolean mHasLottieDrawable = false;
    /**
     * Set on ACTION_DOWN so ACTION_UP requests focus only for a gesture that began on this view.
     */
    private boolean mIsTouchDown = false;
    /**
     * Stays true while ENTER or DPAD_CENTER is held, so auto-repeated key-down events do not
     * restart the press feedback.
     */
    private boolean mIsKeyDown = false;

    /**
     * Built from mPressMask and rebuilt whenever the mask is reloaded, because it is tied to the
     * drawable it was created with.
     */
    private ValueAnimator mMaskPressAnimator;
    private Drawable mPressMask;

    /**
     * Only its night-mode bits matter; they are compared on each configuration change.
     */
    private int mLastUiMode;
    private Context mContext;
    /**
     * Zero means no explicit style was found, and configuration changes then reload nothing.
     */
    private int mExplicitStyleId;
    private static final float DISABLE_ALPHA = 0.35f;
    private static final float NORMAL_ALPHA = 1.0f;
    /**
     * Theme requested through the two-argument onConfigurationChanged; it is applied once and then
     * reset to 0.
     */
    private int mThemeId;

    /**
     * Touch handling checks this copy, while key handling checks isEnabled().
     */
    private boolean mIsEnabled;

    public BydImageView(Context context) {
        this(context, null);
    }

    public BydImageView(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.sysImageViewSt);
    }

    public BydImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        mLastUiMode = context.getResources().getConfiguration().uiMode;
        mExplicitStyleId = ViewUtil.getCurrentWidgetExplicitStyle(context, attrs, R.attr.sysImageViewSt);
        // Values come from the XML attributes first, then the defStyleAttr theme style, then
        // Sys_ImageView.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.BydImageView, defStyleAttr, R.style.Sys_ImageView);
        mPressMask = ta.getDrawable(R.styleable.BydImageView_bydPressMask);
        Drawable imgdrawable = ta.getDrawable(R.styleable.BydImageView_android_icon);
        int lottieResId = ta.getResourceId(R.styleable.BydImageView_byd_lottie_rawRes, 0);
        String lottieFileName = ta.getString(R.styleable.BydImageView_byd_lottie_fileName);
        mIsEnabled = ta.getBoolean(R.styleable.BydImageView_android_enabled, true);
        ta.recycle();

        if (imgdrawable != null) {
            setNormalIcon(imgdrawable);
        }

        // If both a raw resource and a file name are given, both calls run, and the file name is
        // applied second.
        if (lottieResId != 0) {
            setLottieAnimIcon(lottieResId);
        }

        if (lottieFileName != null) {
            setLottieAnimIcon(lottieFileName);
        }

        // Only the disabled case needs action here, so an enabled default keeps the alpha from the
        // style.
        if (!mIsEnabled) {
            setEnabled(false);
            setAlpha(DISABLE_ALPHA);
        }

        mMaskPressAnimator = BydWidgetAnimatorUtil.getPressAlphaAnimator(this, mPressMask);
    }

    public void setNormalIcon(Drawable drawable) {
        mHasLottieDrawable = false;
        setImageDrawable(drawable);
    }

    public void setNormalIcon(int resId) {
        mHasLottieDrawable = false;
        setImageResource(resId);
    }

    public void setLottieAnimIcon(int resId) {
        mHasLottieDrawable = true;
        setAnimation(resId);
    }

    public void setLottieAnimIcon(String fileName) {
        mHasLottieDrawable = true;
        setAnimation(fileName);
    }

    /**
     * Alpha is forced to 0.35 when disabled and 1.0 when enabled, so any alpha set elsewhere is
     * overwritten on each call.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        mIsEnabled = enabled;

        if (!enabled) {
            setAlpha(DISABLE_ALPHA);
        } else {
            setAlpha(NORMAL_ALPHA);
        }
    }

    /**
     * KeyPath "**" matches every layer, and SRC_IN replaces each layer's color while keeping its
     * shape alpha.
     */
    public void setLottieAnimIconColor(int color) {
        KeyPath keyPath = new KeyPath("**");
        addValueCallback(keyPath, LottieProperty.COLOR_FILTER, frameInfo ->
                new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
    }

    /**
     * If the animator is not ready, the mask is removed directly; otherwise the animator is ended.
     * A running Lottie animation is also cancelled, so the next press starts it from a clean
     * state.
     */
    private void endPressAnimator() {
        if (!BydWidgetAnimatorUtil.isAnimatorReady(mMaskPressAnimator)) {
            setForeground(null);
        } else {
            BydWidgetAnimatorUtil.endAnimator(mMaskPressAnimator);
        }
        if (isAnimating()) {
            cancelAnimation();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mIsTouchDown = true;
                if (mIsEnabled) {
                    endPressAnimator();
                    // An existing foreground is left in place rather than replaced by the mask.
                    if (mPressMask != null && getForeground() == null) {
                        setForeground(mPressMask);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                // Focus follows a tap only when the down event was also seen here, which keeps key
                // navigation in step with touch.
                if (mIsTouchDown) {
                    requestFocus();
                }
                mIsTouchDown = false;
                if (mIsEnabled) {
                    // Release starts the fade, and a Lottie icon plays at the same moment.
                    BydWidgetAnimatorUtil.startAnimator(mMaskPressAnimator);

                    if (mHasLottieDrawable) {
                        playAnimation();
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                mIsTouchDown = false;
                if (mIsEnabled) {
                    endPressAnimator();
                }
                break;
        }
        // The result always comes from super, so click and long-press handling are unchanged.
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only a focused view reacts to ENTER or DPAD_CENTER, matching the focus that a tap
        // requests.
        if (hasFocus()) {
            if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                // Repeat events go straight to super and skip the mask and animation steps.
                if (mIsKeyDown) {
                    return super.onKeyDown(keyCode, event);
                }

                mIsKeyDown = true;
                if (isEnabled()) {
                    endPressAnimator();
                    if (mPressMask != null && getForeground() == null) {
                        setForeground(mPressMask);
                    }
                    if (mHasLottieDrawable) {
                        playAnimation();
                    }
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Clearing mIsKeyDown here lets the next key press show feedback again.
        if (hasFocus()) {
            if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                mIsKeyDown = false;
                if (isEnabled()) {
                    BydWidgetAnimatorUtil.startAnimator(mMaskPressAnimator);
                }
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The night bits are read from mContext's current resources, not from newConfig. For
        // example, a change from UI_MODE_NIGHT_NO to UI_MODE_NIGHT_YES makes the masked values
        // differ and triggers a reload.
        Configuration mConfig = mContext.getResources().getConfiguration();
        if((mLastUiMode & Configuration.UI_MODE_NIGHT_MASK) != (mConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK)
                || mThemeId != 0) {
            mLastUiMode = mConfig.uiMode;
            if (mThemeId != 0) {
                // The theme is set before the styled attributes are read, so the reload resolves
                // against the new theme.
                mContext.setTheme(mThemeId);
                mThemeId = 0;
            }
            if (mExplicitStyleId != 0) {
                TypedArray ta = mContext.getTheme().obtainStyledAttributes(mExplicitStyleId,
                        R.styleable.BydImageView);
                mPressMask = ta.getDrawable(R.styleable.BydImageView_bydPressMask);
                Drawable bg = ta.getDrawable(R.styleable.BydImageView_android_background);
                ta.recycle();
                mMaskPressAnimator = BydWidgetAnimatorUtil.getPressAlphaAnimator(this, mPressMask);
                // The background is replaced only when the style defines one.
                if (bg != null) {
                    setBackground(bg);
                }
            }
        }
    }

    /**
     * Storing a nonzero themeId makes the reload run even when night mode has not changed.
     */
    public void onConfigurationChanged(Configuration newConfig, int themeId) {
        mThemeId = themeId;
        onConfigurationChanged(newConfig);
    }
}
