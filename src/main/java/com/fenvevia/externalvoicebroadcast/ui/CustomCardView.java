/*
 * MaterialCardView subclass that gives its own press feedback in place of the ripple: a
 * pressed-mask drawable as foreground, alpha animators built on that mask, and a scale animation
 * helper. Touch down/up and DPAD_CENTER/ENTER key down/up drive the feedback. Configuration
 * changes reload the mask and background when night mode flips or a pending theme id is set. On
 * expanded screens the card is focusable in touch mode, keeps the mask as foreground, drives its
 * animators on the mask's first layer, and pads its content while focused. Animations are ended
 * when the view is detached, gone or disabled.
 */
package com.fenvevia.externalvoicebroadcast.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.fenvevia.widget.R;
import com.fenvevia.widget.utils.BydWidgetAnimatorUtil;
import com.fenvevia.widget.utils.BydWidgetCustomScaleAnimUtils;
import com.fenvevia.widget.utils.ViewUtil;
import com.google.android.material.card.MaterialCardView;

public class CustomCardView extends MaterialCardView {

    private final Context mContext;

    /**
     * Scale animation helper, created on the first onLayout. The touch and key handlers call it
     * without a null check, so they rely on layout having run.
     */
    private BydWidgetCustomScaleAnimUtils mBydCustomScaleAnimUtils;
    /**
     * Read from the supportEditAnim attribute, default true, and passed to the scale helper on
     * every layout.
     */
    private boolean mIsSupportEditAnim = true;
    // 按下状态
    private boolean mIsTouchDown = false;
    /**
     * Set on the first ENTER/DPAD_CENTER down and cleared on key up, so that auto-repeated
     * key-down events do not restart the feedback.
     */
    private boolean mIsKeyDown = false;
    private ValueAnimator mMaskPressAnimator;
    private ValueAnimator mMaskLongPressAnimator;
    /**
     * Pressed-state drawable loaded from this app's resources. It is reloaded on a night-mode
     * change, and the animators are rebuilt around it.
     */
    private Drawable mPressMask;
    int[] location = new int[2];

    /**
     * When nonzero, forces the next onConfigurationChanged to restyle. It applies this theme to
     * the context and is then reset to 0.
     */
    private int mThemeId;
    /**
     * Only its UI_MODE_NIGHT_MASK bits are compared, so a day/night flip triggers a restyle while
     * other uiMode changes do not.
     */
    private int mLastUiMode;
    /**
     * Style resolved from the attributes; 0 means onConfigurationChanged skips reloading the mask,
     * animators and background.
     */
    private final int mExplicitStyleId;
    /**
     * From bydPvtContentPadding, default 0, and applied to all four sides while focused on an
     * expanded screen.
     */
    private final int mContentPadding;

    private int mScreenType = 0;

    public CustomCardView(Context context) {
        this(context, null);
    }

    public CustomCardView(Context context, AttributeSet attrs) {
        // The default style attribute is sysCardViewSt. Sys_CardView is passed below as the
        // fallback when the theme does not define that attribute.
        this(context, attrs,R.attr.sysCardViewSt);
    }

    public CustomCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        // The card must be clickable to receive the full touch gesture. The transparent ripple
        // leaves the mask and scale animation as the only press feedback.
        setClickable(true);
        setRippleColor(ColorStateList.valueOf(Color.TRANSPARENT));
        mLastUiMode = mContext.getResources().getConfiguration().uiMode;
        mExplicitStyleId = ViewUtil.getCurrentWidgetExplicitStyle(context, attrs, R.attr.sysCardViewSt);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.BydCardView, defStyleAttr, R.style.Sys_CardView);
        mIsSupportEditAnim = typedArray.getBoolean(R.styleable.BydCardView_supportEditAnim, true);
        mPressMask = getContext().getDrawable(com.fenvevia.externalvoicebroadcast.R.drawable.card_background_pressed);
        mContentPadding = typedArray.getDimensionPixelSize(R.styleable.BydCardView_bydPvtContentPadding, 0);
        // Recycled after all attributes are read; the TypedArray must not be used afterwards.
        typedArray.recycle();
        mMaskPressAnimator = BydWidgetAnimatorUtil.getPressAlphaAnimator(this, mPressMask);
        mMaskLongPressAnimator = BydWidgetAnimatorUtil.getLongPressAlphaAnimator(this, mPressMask);
        mScreenType = ViewUtil.getScreenType(mContext);
        if (ViewUtil.isExpandedScreen(mScreenType)) {
            setFocusableInTouchMode(true);
            setForeground(mPressMask);
            // The cast requires card_background_pressed to be a LayerDrawable, otherwise
            // ClassCastException. The animators built above are replaced by ones driving only
            // layer 0.
            Drawable maskDrawable = ((LayerDrawable) mPressMask).getDrawable(0);
            mMaskPressAnimator = BydWidgetAnimatorUtil.getPressAlphaAnimator(this, maskDrawable, false);
            mMaskLongPressAnimator = BydWidgetAnimatorUtil.getLongPressAlphaAnimator(this, maskDrawable, false);
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // uiMode is read from the context's resources rather than from newConfig.
        int newUiMode = mContext.getResources().getConfiguration().uiMode;
        // Example: going from UI_MODE_NIGHT_NO (0x10) to UI_MODE_NIGHT_YES (0x20) gives different
        // masked values, so the block runs. A uiMode change that only touches the type bits gives
        // equal masked values and is ignored.
        if ((mLastUiMode & Configuration.UI_MODE_NIGHT_MASK) != (newUiMode & Configuration.UI_MODE_NIGHT_MASK)
                || mThemeId != 0) {
            mLastUiMode = newUiMode;
            if (mThemeId != 0) {
                // The theme is applied before the attributes are read below, so the colors resolve
                // against it.
                mContext.setTheme(mThemeId);
                mThemeId = 0;
            }
            if (mExplicitStyleId != 0) {
                TypedArray typedArray = mContext.getTheme().obtainStyledAttributes(mExplicitStyleId,
                        R.styleable.BydCardView);
                // The mask is reloaded so that night-mode resources are picked up. The animators
                // are rebuilt because the old ones were built for the previous drawable.
                mPressMask = getContext().getDrawable(com.fenvevia.externalvoicebroadcast.R.drawable.card_background_pressed);
                mMaskPressAnimator = BydWidgetAnimatorUtil.getPressAlphaAnimator(this, mPressMask);
                mMaskLongPressAnimator = BydWidgetAnimatorUtil.getLongPressAlphaAnimator(this, mPressMask);
                // If the style defines no cardBackgroundColor, the dark container4 color is used.
                setCardBackgroundColor(typedArray.getColor(R.styleable.BydCardView_cardBackgroundColor,
                        mContext.getResources().getColor(R.color.byd_pvt_container4_bg_dark)));
                // Repeats the constructor's expanded-screen setup for the new mask.
                if (ViewUtil.isExpandedScreen(mScreenType)) {
                    setForeground(mPressMask);
                    Drawable maskDrawable = ((LayerDrawable) mPressMask).getDrawable(0);
                    mMaskPressAnimator = BydWidgetAnimatorUtil.getPressAlphaAnimator(this, maskDrawable, false);
                    mMaskLongPressAnimator = BydWidgetAnimatorUtil.getLongPressAlphaAnimator(this, maskDrawable, false);
                }
                typedArray.recycle();
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Ends both mask animators and the scale animation so none keeps running on a detached
        // view.
        BydWidgetAnimatorUtil.endAnimator(mMaskPressAnimator);
        BydWidgetAnimatorUtil.endAnimator(mMaskLongPressAnimator);
        if (mBydCustomScaleAnimUtils != null) {
            mBydCustomScaleAnimUtils.endAnim();
        }
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // Only GONE ends the animations; INVISIBLE leaves them running.
        if (visibility == View.GONE) {
            BydWidgetAnimatorUtil.endAnimator(mMaskPressAnimator);
            BydWidgetAnimatorUtil.endAnimator(mMaskLongPressAnimator);
            if (mBydCustomScaleAnimUtils != null) {
                mBydCustomScaleAnimUtils.endAnim();
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Disabling ends any feedback that is mid-press. Re-enabling starts nothing.
        if (!enabled) {
            BydWidgetAnimatorUtil.endAnimator(mMaskPressAnimator);
            BydWidgetAnimatorUtil.endAnimator(mMaskLongPressAnimator);
            if (mBydCustomScaleAnimUtils != null) {
                mBydCustomScaleAnimUtils.endAnim();
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The helper is created on the first layout. Later layouts only update its edit-animation
        // flag, which may have changed in between.
        if (mBydCustomScaleAnimUtils == null) {
            mBydCustomScaleAnimUtils = new BydWidgetCustomScaleAnimUtils(this, mIsSupportEditAnim);
        } else {
            mBydCustomScaleAnimUtils.setSupportEdit(mIsSupportEditAnim);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Set even when the card is disabled, so the release branch still clears it.
                mIsTouchDown = true;
                // Both animators are ended so the new press starts from the mask's current state
                // rather than a half-run animation.
                BydWidgetAnimatorUtil.endAnimator(mMaskPressAnimator);
                BydWidgetAnimatorUtil.endAnimator(mMaskLongPressAnimator);
                if (isEnabled()) {
                    if (mPressMask != null) {
                        setForeground(mPressMask);
                    }
                    // The scale helper is called on press and again on release, in the release
                    // branch below.
                    mBydCustomScaleAnimUtils.scheduleAndPerformAnim();
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mIsTouchDown) {
                    // Focus is requested only for a press that began on this card. In touch mode
                    // this succeeds only where the card is focusable in touch mode, as set for
                    // expanded screens.
                    requestFocus();
                }
                // fall through to release the pressed state
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
                // Release feedback runs only for a press this view saw. Up, cancel and outside
                // events share this branch through the fall-through.
                if (mIsTouchDown) {
                    mIsTouchDown = false;
                    if (isEnabled()) {
                        BydWidgetAnimatorUtil.startAnimator(mMaskPressAnimator);
                        BydWidgetAnimatorUtil.endAnimator(mMaskLongPressAnimator);
                        mBydCustomScaleAnimUtils.scheduleAndPerformAnim();
                    }
                }
                break;
        }
        // The superclass result is always returned, so its click and pressed-state handling is
        // kept.
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Key feedback applies only while the card holds focus, and only for ENTER and
        // DPAD_CENTER.
        if (hasFocus()) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                if (mIsKeyDown) {
                    // An auto-repeated key down goes straight to the superclass, without repeating
                    // the feedback.
                    return super.onKeyDown(keyCode, event);
                }
                mIsKeyDown = true;
                BydWidgetAnimatorUtil.endAnimator(mMaskPressAnimator);
                BydWidgetAnimatorUtil.endAnimator(mMaskLongPressAnimator);
                if (mPressMask != null) {
                    setForeground(mPressMask);
                }
                mBydCustomScaleAnimUtils.scheduleAndPerformAnim();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (hasFocus()) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                // Clearing the flag lets the next key press give feedback again. It is cleared
                // only while focused, so a key released after focus is lost leaves it set.
                mIsKeyDown = false;
                BydWidgetAnimatorUtil.startAnimator(mMaskPressAnimator);
                BydWidgetAnimatorUtil.endAnimator(mMaskLongPressAnimator);
                mBydCustomScaleAnimUtils.scheduleAndPerformAnim();
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        // Example: with mContentPadding of 8 px, a focused card gets 8 px on each side and returns
        // to 0 when focus leaves. On other screen types, padding is never changed here.
        if (ViewUtil.isExpandedScreen(mScreenType)) {
            if (gainFocus) {
                setContentPadding(mContentPadding, mContentPadding, mContentPadding, mContentPadding);
            } else {
                setContentPadding(0, 0, 0, 0);
            }
        }
    }

}
