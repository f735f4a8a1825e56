/*
 * Gives a stock button a press mask and an optional scale effect on touch and on DPAD-center/Enter
 * keys, a disabled mask shown as the foreground, and an optional second background layer. That
 * layer either spins as an Animatable or holds a replaceable icon. The constructor reads these
 * drawables from the style, and the touch and key handlers show the press mask on press and start
 * the press animator on release. The attach, detach, visibility and enabled hooks start or stop
 * the layer animation and end the press effects. A night-mode change, or a theme id passed in,
 * re-reads the explicit style and rebuilds text color, background and masks.
 */
package com.fenvevia.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatButton;

import com.fenvevia.widget.utils.BydCustomScaleAnimUtils;
import com.fenvevia.widget.utils.BydWidgetAnimatorUtil;
import com.fenvevia.widget.utils.ViewUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class BydButton extends AppCompatButton {
    public static final String TAG = "BydButton";
    private Drawable mDisableDrawable;
    private Drawable mPressMask;
    private ValueAnimator mMaskPressAnimator;
    private boolean mIsNeedZoom;
    private BydCustomScaleAnimUtils mBydCustomScaleAnimUtils;
    /**
     * Set on ACTION_DOWN and cleared on up or cancel, so focus is requested only for a release
     * whose press this view saw.
     */
    boolean mIsTouchDown = false;
    /**
     * Set on the first focused DPAD-center/Enter down and cleared on its key up, so auto-repeated
     * downs don't restart the press effect.
     */
    boolean mIsKeyDown = false;
    private Drawable mAnimationRotateDrawable;
    private Drawable mButtonIcon;
    private LayerDrawable mIconLayerDrawable;
    /**
     * Read only when the constructor's background is a LayerDrawable; it stays false otherwise,
     * and skin changes then never bind layer 1.
     */
    private boolean mIsBydWidgetBg;
    private final Context mContext;
    /**
     * Zero when no explicit style is found, in which case onConfigurationChanged stops after
     * applying any pending theme.
     */
    private final int mExplicitStyleId;
    private int mLastUiMode;
    /**
     * One-shot theme id from the two-argument onConfigurationChanged, applied to the context once
     * and reset to zero.
     */
    private int mThemeId;
    private int mDeviceCtrlWay = 0;
    /**
     * The class of this button's Animatable layer, set by the constructor or a skin change that
     * finds one.
     */
    private Class<?> mAnimationClass;

    public BydButton(Context context) {
        this(context, null);
    }

    public BydButton(Context context, AttributeSet attrs) {
        // Falls back to the medium primary button style attribute as the default style.
        this(context, attrs, R.attr.sysBtnMediumPrimarySt);
    }

    public BydButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        mDeviceCtrlWay = ViewUtil.getDeviceCtrlWay(context, attrs, defStyleAttr);
        // On mixed-control devices the button can take focus in touch mode, so the requestFocus on
        // touch release can land and key handling works after touch use.
        boolean isMixedControlDevices = ViewUtil.isMixedControlDevices(mDeviceCtrlWay);
        if (isMixedControlDevices) {
            setFocusableInTouchMode(true);
        }

        mLastUiMode = mContext.getResources().getConfiguration().uiMode;
        mExplicitStyleId = ViewUtil.getCurrentWidgetExplicitStyle(mContext, attrs, R.attr.sysBtnMediumPrimarySt);
        // Sys_Btn_Medium_Primary supplies values that neither the XML attributes nor the default
        // style attribute set.
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.BydButton,
                defStyleAttr,R.style.Sys_Btn_Medium_Primary);
        mPressMask = attributes.getDrawable(R.styleable.BydButton_bydPressMask);
        mDisableDrawable = attributes.getDrawable(R.styleable.BydButton_bydButtonDisabledMask);
        // Zoom is on unless the style turns it off.
        mIsNeedZoom = attributes.getBoolean(R.styleable.BydButton_bydButtonIsNeedZoom, true);
        // The disabled mask is only known from here on, so a button created disabled gets its
        // foreground here.
        if (!isEnabled()) {
            setForeground(mDisableDrawable);
        }

        Drawable backgroundDrawable = getBackground();
        if (backgroundDrawable instanceof LayerDrawable) {
            mIsBydWidgetBg = attributes.getBoolean(R.styleable.BydButton_bydButtonWidgetBg, false);
            // Layer index 1 is used below, so a widget background with fewer than two layers is
            // left alone.
            if (mIsBydWidgetBg && !checkLayerLessThanTwo(backgroundDrawable)) {
                LayerDrawable layerDrawable = (LayerDrawable) backgroundDrawable;
                // Layer 1 is either a spinner started and stopped with visibility, or an icon slot
                // that a style icon or setButtonIcon can replace.
                Drawable drawable = layerDrawable.getDrawable(1);
                if (drawable instanceof Animatable) {
                    mAnimationRotateDrawable = drawable;
                    mAnimationClass = drawable.getClass();
                } else {
                    mIconLayerDrawable = layerDrawable;
                    mButtonIcon = attributes.getDrawable(R.styleable.BydButton_bydButtonIcon);
                    if (mButtonIcon != null) {
                        mIconLayerDrawable.setDrawable(1, mButtonIcon);
                    }
                }
            }
        }
        attributes.recycle();
        // Built after the mask is read; a null mask still goes to the helper, whose handling
        // decides whether the animator is ready.
        mMaskPressAnimator = BydWidgetAnimatorUtil.getPressAlphaAnimator(this, mPressMask);
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (mAnimationRotateDrawable != null) {
            // Starts only when attached, since onAttachedToWindow starts a button made visible
            // before attach.
            if (visibility == VISIBLE && isAttachedToWindow()) {
                if (!invokeIsRunning()) {
                    invokeStart();
                }
            } else if (visibility != VISIBLE) {
                if (invokeIsRunning()) {
                    invokeStop();
                }
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (getVisibility() == VISIBLE && mAnimationRotateDrawable != null && !invokeIsRunning()) {
            invokeStart();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mAnimationRotateDrawable != null) {
            if (invokeIsRunning()) {
                invokeStop();
            }
        }
        // Ends the press and scale effects too, so a detached button is not left with the mask or
        // a partial scale.
        endPressAnimator();
        if (mBydCustomScaleAnimUtils != null) {
            mBydCustomScaleAnimUtils.endAnim();
        }
    }

    /**
     * Returns false when no Animatable layer exists or the reflective call fails; the failure is
     * only logged.
     */
    private Boolean invokeIsRunning() {
        Boolean isRunningResult = false;
        if (mAnimationClass != null && mAnimationRotateDrawable != null) {
            try {
                // Looked up on the drawable's runtime class, so getMethod finds only public
                // methods of that class or its supertypes.
                Method method = mAnimationClass.getMethod("isRunning");
                isRunningResult = (Boolean) method.invoke(mAnimationRotateDrawable);
            } catch (NoSuchMethodException | NullPointerException | IllegalAccessException | InvocationTargetException e) {
                Log.w(TAG, "invokeIsRunning failed: " + e);
            }
        }
        return isRunningResult;
    }

    private void invokeStart() {
        if (mAnimationClass != null && mAnimationRotateDrawable != null) {
            try {
                Method startMethod = mAnimationClass.getMethod("start");
                startMethod.invoke(mAnimationRotateDrawable);
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException | NullPointerException e) {
                Log.w(TAG, "invokeStart failed: " + e);
            }
        }
    }

    private void invokeStop() {
        if (mAnimationClass != null && mAnimationRotateDrawable != null) {
            try {
                Method stopMethod = mAnimationClass.getMethod("stop");
                stopMethod.invoke(mAnimationRotateDrawable);
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException | NullPointerException e) {
                Log.w(TAG, "invokeStop failed: " + e);
            }
        }
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // Only GONE ends the effects; INVISIBLE leaves them running.
        if (visibility == View.GONE) {
            endPressAnimator();
            if (mBydCustomScaleAnimUtils != null) {
                mBydCustomScaleAnimUtils.endAnim();
            }
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (!enabled) {
            endPressAnimator();
            if (mBydCustomScaleAnimUtils != null) {
                mBydCustomScaleAnimUtils.endAnim();
            }
            // Ending the press first keeps a running press animator from touching the foreground
            // once the disabled mask is in place.
            setForeground(mDisableDrawable);
        } else {
            // Enabling clears any foreground, including a press mask shown at that moment.
            setForeground(null);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Created lazily on the first layout, so touches and keys before any layout show the mask
        // but never scale.
        if (mBydCustomScaleAnimUtils == null) {
            mBydCustomScaleAnimUtils = new BydCustomScaleAnimUtils(this, false);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // getAction is not masked, so multi-touch pointer actions fall to the default branch and
        // only reach super.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mIsTouchDown = true;
                if (isEnabled()) {
                    endPressAnimator();
                    if (mPressMask != null) {
                        // With the animator not ready, endPressAnimator has just cleared the
                        // foreground; a foreground still set here is left in place.
                        if (getForeground() == null) {
                            setForeground(mPressMask);
                        }
                    }
                    if (mBydCustomScaleAnimUtils != null && mIsNeedZoom) {
                        mBydCustomScaleAnimUtils.scheduleAndPerformAnim();
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                // Focus follows only a release whose down this view saw.
                if (mIsTouchDown) {
                    requestFocus();
                }
                mIsTouchDown = false;

                if (isEnabled()) {
                    if (mBydCustomScaleAnimUtils != null && mIsNeedZoom) {
                        mBydCustomScaleAnimUtils.scheduleAndPerformAnim();
                    }
                    // Release hands the mask to the animator instead of removing it at once.
                    BydWidgetAnimatorUtil.startAnimator(mMaskPressAnimator);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                mIsTouchDown = false;

                if (isEnabled()) {
                    if (mBydCustomScaleAnimUtils != null && mIsNeedZoom) {
                        mBydCustomScaleAnimUtils.scheduleAndPerformAnim();
                    }
                    // Cancel ends the press effect at once instead of animating.
                    endPressAnimator();
                }
                break;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int newUiMode = mContext.getResources().getConfiguration().uiMode;
        // With UI_MODE_NIGHT_MASK 0x30, old 0x21 and new 0x11 give 0x20 against 0x10 and trigger a
        // reload, while 0x21 to 0x22 differs only in type and does nothing unless a theme id is
        // pending.
        if (((mLastUiMode & Configuration.UI_MODE_NIGHT_MASK) !=
                (newUiMode & Configuration.UI_MODE_NIGHT_MASK)) || mThemeId != 0) {
            // Stored before any early return, so later changes compare against this mode.
            mLastUiMode = newUiMode;
            if (mThemeId != 0) {
                // setTheme acts on the context object itself, so other views that share this
                // context see the new theme too.
                mContext.setTheme(mThemeId);
                mThemeId = 0;
            }
            if (mExplicitStyleId == 0) {
                return;
            }

            TypedArray typedArray = mContext.getTheme().obtainStyledAttributes(mExplicitStyleId, R.styleable.BydButton);
            int textAppearance = typedArray.getResourceId(R.styleable.BydButton_android_textAppearance, -1);
            if (textAppearance != -1) {
                TypedArray appearance = mContext.getTheme().obtainStyledAttributes(textAppearance, R.styleable.TextAppearance);
                if (appearance != null) {
                    ColorStateList colorStateList = appearance.getColorStateList(R.styleable.TextAppearance_android_textColor);
                    if (colorStateList != null) {
                        setTextColor(colorStateList);
                    }
                }
            }
            // Applied after the text appearance color, so a textColor in the style wins over it.
            ColorStateList textColor = typedArray.getColorStateList(R.styleable.BydButton_android_textColor);
            if (textColor != null) {
                setTextColor(textColor);
            }

            Drawable backgroundDrawable = typedArray.getDrawable(R.styleable.BydButton_android_background);
            if (backgroundDrawable != null) {
                // A style without a background keeps the current one, and the layer checks below
                // then do nothing.
                setBackground(backgroundDrawable);
            }
            if (backgroundDrawable instanceof LayerDrawable) {
                if (mIsBydWidgetBg && !checkLayerLessThanTwo(backgroundDrawable)) {
                    LayerDrawable layerDrawable = (LayerDrawable) backgroundDrawable;
                    Drawable drawable = layerDrawable.getDrawable(1);
                    if (drawable instanceof Animatable) {
                        mAnimationRotateDrawable = drawable;
                        mAnimationClass = drawable.getClass();
                        // 如果资源中换肤，需要重新动画加载
                        if (getVisibility() == VISIBLE && !invokeIsRunning()) {
                            invokeStart();
                        }
                    } else {
                        // The new skin's background carries over an icon set earlier and takes the
                        // icons set later.
                        mIconLayerDrawable = layerDrawable;
                        if (mButtonIcon != null) {
                            layerDrawable.setDrawable(1, mButtonIcon);
                        }
                    }
                }
            }
            // Both masks are re-read from the new theme; the animator is rebuilt so it works on
            // the new mask.
            mPressMask = typedArray.getDrawable(R.styleable.BydButton_bydPressMask);
            mMaskPressAnimator = BydWidgetAnimatorUtil.getPressAlphaAnimator(this, mPressMask);
            mDisableDrawable = typedArray.getDrawable(R.styleable.BydButton_bydButtonDisabledMask);
            // An enabled button keeps its current foreground; only the disabled mask is reapplied.
            if (!isEnabled()) {
                setForeground(mDisableDrawable);
            }
            typedArray.recycle();
        }
    }

    public void onConfigurationChanged(Configuration newConfig, int themeId) {
        // Stored before delegating so the reload runs even when night mode is unchanged.
        mThemeId = themeId;
        this.onConfigurationChanged(newConfig);
    }

    private boolean checkLayerLessThanTwo(Drawable drawable) {
        // Callers must first check for LayerDrawable, since any other drawable throws a
        // ClassCastException here.
        return ((LayerDrawable) drawable).getNumberOfLayers() < 2;
    }

    /**
     * Does nothing unless the constructor or a skin change found a non-animatable icon layer in a
     * widget background.
     */
    public void setButtonIcon(Drawable drawable) {
        if (mIconLayerDrawable != null) {
            mButtonIcon = drawable;
            mIconLayerDrawable.setDrawable(1, mButtonIcon);
        }
    }

    private void endPressAnimator() {
        // Without a ready animator the foreground is cleared directly, but only when enabled so
        // the disabled mask stays.
        if (!BydWidgetAnimatorUtil.isAnimatorReady(mMaskPressAnimator)) {
            if (isEnabled()) {
                setForeground(null);
            }
            return;
        }

        BydWidgetAnimatorUtil.endAnimator(mMaskPressAnimator);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (hasFocus()) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                // An auto-repeated down goes straight to super and skips the press effect.
                if (mIsKeyDown) {
                    return super.onKeyDown(keyCode, event);
                } else {
                    mIsKeyDown = true;

                    if (isEnabled()) {
                        endPressAnimator();
                        if (mPressMask != null) {
                            if (getForeground() == null) {
                                setForeground(mPressMask);
                            }
                        }
                        if (mBydCustomScaleAnimUtils != null && mIsNeedZoom) {
                            mBydCustomScaleAnimUtils.scheduleAndPerformAnim();
                        }
                    }
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (hasFocus()) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                mIsKeyDown = false;

                if (isEnabled()) {
                    if (mBydCustomScaleAnimUtils != null && mIsNeedZoom) {
                        mBydCustomScaleAnimUtils.scheduleAndPerformAnim();
                    }
                    BydWidgetAnimatorUtil.startAnimator(mMaskPressAnimator);
                }
            }
        }
        return super.onKeyUp(keyCode, event);
    }
}
