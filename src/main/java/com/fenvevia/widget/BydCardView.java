/*
 * Material card that gives touch and Enter/DPAD-center presses a fading press mask, a scale
 * animation and, on expanded screens, focus with extra content padding. The constructor reads the
 * style, builds the press and long-press alpha animators from the mask drawable, and checks the
 * screen type once. The mask and both animators are always replaced together, both in the
 * constructor and when a night-mode or pending theme change makes onConfigurationChanged re-read
 * the explicit style. The scale helper is created on the first layout. The touch and key handlers
 * drive the mask and scale through the mIsTouchDown and mIsKeyDown flags, and detaching, hiding
 * the window or disabling the card ends any animation in progress.
 */
package com.fenvevia.widget;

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
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fenvevia.widget.utils.BydWidgetAnimatorUtil;
import com.fenvevia.widget.utils.BydWidgetCustomScaleAnimUtils;
import com.fenvevia.widget.utils.ViewUtil;
import com.google.android.material.card.MaterialCardView;

@SuppressWarnings({"unused", "UnusedReturnValue"})
public class BydCardView extends MaterialCardView {
    private static final String TAG = "BydCardView";
    // Passed to the scale helper on every layout, so a change made through setSupportEditAnim
    // takes effect only after the layout that the setter requests.
    private boolean mIsSupportEditAnim = true;

    // Set on ACTION_DOWN so that UP, CANCEL and OUTSIDE only act for a gesture this view saw
    // begin.
    private boolean mIsTouchDown = false;
    // Keeps auto-repeated key-down events from restarting the press until the matching key-up
    // clears it.
    private boolean mIsKeyDown = false;//KEYCODE_ENTER    66  KEYCODE_DPAD_CENTER  23
    /**
     * 按压时蒙层
     */
    private Drawable mPressMask;

    int[] location = new int[2];
    public int mLoacationViewLeft, mLoacationViewTop, mLoacationViewRight, mLoacationViewBottom;
    // Read once in the constructor; the constructor, onConfigurationChanged and onFocusChanged all
    // use it to decide the expanded-screen behaviour.
    private int mScreenType = 0;

    /**
     * 内容内边距
     */
    private int mContentPadding;

    // Both animators are bound to one particular drawable, so they are rebuilt whenever mPressMask
    // or its foreground layer is replaced.
    private ValueAnimator mMaskPressAnimator;
    private ValueAnimator mMaskLongPressAnimator;
    // Zero means no explicit style was found, and onConfigurationChanged then skips re-reading
    // attributes.
    private int mExplicitStyleId;
    private final float mZoomFactor = 1.05f;
    private BydWidgetCustomScaleAnimUtils mBydCustomScaleAnimUtils;
    private int mLastUiMode;
    // Theme queued by the two-argument onConfigurationChanged; while non-zero it forces a refresh,
    // and it is reset to zero once applied.
    private int mThemeId;
    private Context mContext;

    public BydCardView(@NonNull Context context) {
        this(context, null);
    }

    public BydCardView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, R.attr.sysCardViewSt);
    }

    public BydCardView(@NonNull Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        // Clickable makes super.onTouchEvent consume ACTION_DOWN, so the later UP and CANCEL
        // events reach this view; the transparent ripple leaves the press mask as the only press
        // feedback.
        setClickable(true);
        setRippleColor(ColorStateList.valueOf(Color.TRANSPARENT));

        // Baseline for the night-mode comparison in onConfigurationChanged.
        mLastUiMode = context.getResources().getConfiguration().uiMode;
        mExplicitStyleId = ViewUtil.getCurrentWidgetExplicitStyle(context , attrs , R.attr.sysCardViewSt);

        // Values missing from both the XML and the theme attribute fall back to Sys_CardView;
        // supportEditAnim defaults to true and content padding to 0.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.BydCardView , defStyleAttr , R.style.Sys_CardView);
        mIsSupportEditAnim = typedArray.getBoolean(R.styleable.BydCardView_supportEditAnim, true);
        mPressMask = typedArray.getDrawable(R.styleable.BydCardView_bydPressMask);
        mContentPadding = typedArray.getDimensionPixelSize(R.styleable.BydCardView_bydPvtContentPadding , 0);
        typedArray.recycle();

        mMaskPressAnimator = BydWidgetAnimatorUtil.getPressAlphaAnimator(this, mPressMask);
        mMaskLongPressAnimator = BydWidgetAnimatorUtil.getLongPressAlphaAnimator(this, mPressMask);

        mScreenType = ViewUtil.getScreenType(context);
        // On expanded screens the mask stays installed as the foreground, and the animators are
        // rebuilt on layer 0 of the mask alone. mPressMask must therefore be a LayerDrawable here,
        // or the cast throws ClassCastException.
        if (ViewUtil.isExpandedScreen(mScreenType)){
            // Lets a tap give the card focus, which onTouchEvent requests on release and
            // onFocusChanged turns into content padding.
            setFocusableInTouchMode(true);
            this.setForeground(mPressMask);

            Drawable maskPressDrawable = ((LayerDrawable) mPressMask).getDrawable(0);
            mMaskPressAnimator = BydWidgetAnimatorUtil.getPressAlphaAnimator(this, maskPressDrawable, false);
            mMaskLongPressAnimator = BydWidgetAnimatorUtil.getLongPressAlphaAnimator(this, maskPressDrawable, false);
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int uiMode = mContext.getResources().getConfiguration().uiMode;
        // Only the night bits are compared, for example uiMode 0x21 against 0x11 gives 0x20
        // against 0x10, which differ. A queued theme id forces the refresh even when the bits
        // match.
        if ((mLastUiMode & Configuration.UI_MODE_NIGHT_MASK) != (uiMode & Configuration.UI_MODE_NIGHT_MASK)
                || (mThemeId != 0)
        ){
            mLastUiMode = uiMode;
            // The theme is set before the style is read so that the attributes resolve against it;
            // clearing the id keeps the next ordinary configuration change from applying it again.
            if (mThemeId != 0){
                mContext.setTheme(mThemeId);
                mThemeId = 0;
            }
            if (mExplicitStyleId != 0){
                TypedArray typedArray =
                        mContext.getTheme().obtainStyledAttributes(mExplicitStyleId, R.styleable.BydCardView);
                // A new mask is read from the style, so both animators are rebuilt to target it
                // instead of the old drawable.
                mPressMask = typedArray.getDrawable(R.styleable.BydCardView_bydPressMask);

                mMaskPressAnimator = BydWidgetAnimatorUtil.getPressAlphaAnimator(this, mPressMask);
                mMaskLongPressAnimator = BydWidgetAnimatorUtil.getLongPressAlphaAnimator(this, mPressMask);

                // The byd_pvt_container4_bg_dark colour is used when the explicit style defines no
                // cardBackgroundColor.
                setCardBackgroundColor(typedArray.getColor(R.styleable.BydCardView_cardBackgroundColor ,
                        mContext.getResources().getColor(R.color.byd_pvt_container4_bg_dark)));

                // Repeats the constructor's expanded-screen setup for the new mask, with the same
                // LayerDrawable requirement.
                if (ViewUtil.isExpandedScreen(mScreenType)){
                    this.setForeground(mPressMask);

                    Drawable maskPressDrawable = ((LayerDrawable) mPressMask).getDrawable(0);
                    mMaskPressAnimator = BydWidgetAnimatorUtil.getPressAlphaAnimator(this, maskPressDrawable, false);
                    mMaskLongPressAnimator = BydWidgetAnimatorUtil.getLongPressAlphaAnimator(this, maskPressDrawable, false);
                }

                typedArray.recycle();
            }
        }
    }

    /**
     * 应用主题（动态变色的View需主动监听调用，否则因为生命周期错乱会造成显示异常）
     *
     * @param config  newConfig
     * @param themeId 动态变色模式，需要应用的主题Id
     */
    public void onConfigurationChanged(Configuration config, int themeId) {
        // Queues the theme, then runs the normal refresh, which applies it even without a
        // night-mode change.
        mThemeId = themeId;
        onConfigurationChanged(config);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The animations are ended here, on window GONE and on disable, so the mask and scale are
        // not left partway through.
        BydWidgetAnimatorUtil.endAnimator(mMaskPressAnimator);
        BydWidgetAnimatorUtil.endAnimator(mMaskLongPressAnimator);
        if (mBydCustomScaleAnimUtils != null) {
            mBydCustomScaleAnimUtils.endAnim();
        }
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility == View.GONE) {
            BydWidgetAnimatorUtil.endAnimator(mMaskPressAnimator);
            BydWidgetAnimatorUtil.endAnimator(mMaskLongPressAnimator);
            if (mBydCustomScaleAnimUtils != null) {
                mBydCustomScaleAnimUtils.endAnim();
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (!enabled) {
            // 立即终止按压动画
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
        // The scale helper is created lazily on the first layout, and later layouts only push the
        // current flag. The touch and key handlers call it without a null check, so they rely on a
        // layout having happened first.
        if(mBydCustomScaleAnimUtils == null){
            mBydCustomScaleAnimUtils = new BydWidgetCustomScaleAnimUtils(this, mIsSupportEditAnim);
        } else {
            mBydCustomScaleAnimUtils.setSupportEdit(mIsSupportEditAnim);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // ACTION_UP deliberately falls through into the CANCEL and OUTSIDE branch, so every
        // release shares one reset and only UP requests focus. DOWN then UP gives focus, clears
        // the flag, fades the mask, ends the long-press fade and runs the scale; DOWN then CANCEL
        // does the same without focus.
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                if (mIsTouchDown) {
                    requestFocus();
                }
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
                if (mIsTouchDown) {
                    mIsTouchDown = false;

                    if (isEnabled()) {
                        // 抬起时执行蒙层动画并结束长按动画
                        BydWidgetAnimatorUtil.startAnimator(mMaskPressAnimator);
                        BydWidgetAnimatorUtil.endAnimator(mMaskLongPressAnimator);
                        mBydCustomScaleAnimUtils.scheduleAndPerformAnim();
                    }
                }
                break;
            case MotionEvent.ACTION_DOWN:
                mIsTouchDown = true;// 添加对当前状态的记录

                // Both fades are ended before a new press, so a quick second tap starts from a
                // clean state.
                BydWidgetAnimatorUtil.endAnimator(mMaskPressAnimator);
                BydWidgetAnimatorUtil.endAnimator(mMaskLongPressAnimator);
                if (isEnabled()) {
                    // 按压逻辑
                    // 需要添加一个mask给当前控件，且mask上的图片会在按压松手时逐渐消失
                    if (mPressMask != null) {
                        // The mask is installed as the foreground on every press, so it also shows
                        // on non-expanded screens where the constructor did not set it.
                        this.setForeground(mPressMask);
                    }
                    mBydCustomScaleAnimUtils.scheduleAndPerformAnim();
                }
                break;
        }

        // The event is always passed to super so that click and long-click handling still run.
        return super.onTouchEvent(event);
    }

    /**
     * 长按时清除遮罩
     */
    public void clearMaskOnZoomInForLongPress() {
        // Starts only the long-press fade; the mask itself stays installed as the foreground.
        BydWidgetAnimatorUtil.startAnimator(mMaskLongPressAnimator);
    }

    /**
     * 设置是否支持编辑态动画，默认支持
     * @param supportEditAnim 是否支持编辑动画，true：support，false：不支持
     */
    @SuppressWarnings("unused")
    public void setSupportEditAnim(boolean supportEditAnim) {
        Log.d(TAG , "setSupportEditAnim()   "
                + "supportEditAnim=" + supportEditAnim);
        mIsSupportEditAnim = supportEditAnim;
        // The new value reaches the scale helper only through onLayout, so a layout is requested.
        requestLayout();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Enter and DPAD-center act as a press only while the card has focus; any other key goes
        // straight to super.
        if (!hasFocus()) {
            return super.onKeyDown(keyCode, event);
        }

        if (KeyEvent.KEYCODE_ENTER == keyCode || KeyEvent.KEYCODE_DPAD_CENTER == keyCode) {
            // A held key sends repeated down events, and these return early without restarting the
            // mask or the scale.
            if (mIsKeyDown) {
                return super.onKeyDown(keyCode, event);
            }
            mIsKeyDown = true;
            BydWidgetAnimatorUtil.endAnimator(mMaskPressAnimator);
            BydWidgetAnimatorUtil.endAnimator(mMaskLongPressAnimator);
            if (mPressMask != null) {
                this.setForeground(mPressMask);
            }
            mBydCustomScaleAnimUtils.scheduleAndPerformAnim();
        }
        // Super still receives the key, so key-driven clicks keep working.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (!hasFocus()) {
            return super.onKeyUp(keyCode, event);
        }

        if (KeyEvent.KEYCODE_ENTER == keyCode || KeyEvent.KEYCODE_DPAD_CENTER == keyCode) {
            // Mirrors a touch release. It does not check mIsKeyDown, so a key-up without a
            // matching down still plays the release fade and the scale.
            mIsKeyDown = false;
            BydWidgetAnimatorUtil.startAnimator(mMaskPressAnimator);
            BydWidgetAnimatorUtil.endAnimator(mMaskLongPressAnimator);
            mBydCustomScaleAnimUtils.scheduleAndPerformAnim();
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, @Nullable Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        // Only on expanded screens: gaining focus pads all four sides with mContentPadding, for
        // example 8 px each, and losing focus resets the padding to 0.
        if (!ViewUtil.isExpandedScreen(mScreenType)){
            return;
        }
        if (gainFocus){
            this.setContentPadding(mContentPadding , mContentPadding , mContentPadding , mContentPadding);
        }else{
            this.setContentPadding(0 , 0 , 0 , 0);
        }
    }
}
