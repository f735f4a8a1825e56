/*
 * AppCompat checkbox that plays its button's AnimatedVectorDrawable when the checked state changes
 * while it is enabled, and stops that drawable when it is disabled, re-enabled or detached. A
 * caller can turn the animation off for good through the two-argument setChecked. When night mode
 * changes, or a theme is queued through the two-argument onConfigurationChanged, it re-reads the
 * button drawable and text colour from its explicit style. On expanded screens it becomes
 * focusable in touch mode and takes focus when a tap is released.
 */
package com.fenvevia.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckBox;

import com.fenvevia.widget.utils.ViewUtil;

@SuppressWarnings("UnusedReturnValue")
public class BydCheckBox extends AppCompatCheckBox {
    /**
     * This flag persists: the two-argument setChecked overwrites it, and every later actionAnimate
     * checks it. Field initializers run only after super() returns, so any setChecked call made
     * during the superclass constructor still sees false.
     */
    private boolean mIsCanAnimate = true;
    private int mScreenType = 0;
    private int mLastUiMode;
    private int mExplicitStyleId;

    /**
     * 按钮Drawable
     */
    private Drawable mButtonDrawable;
    private final Context mContext;
    private int mThemeId;

    public BydCheckBox(@NonNull Context context) {
        this(context, null);
    }

    public BydCheckBox(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, R.attr.sysCheckBoxSt);
    }

    public BydCheckBox(@NonNull Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        mLastUiMode = context.getResources().getConfiguration().uiMode;
        mExplicitStyleId = ViewUtil.getCurrentWidgetExplicitStyle(context , attrs , R.attr.sysCheckBoxSt);
        mScreenType = ViewUtil.getScreenType(context);
        // Needed so that the tap release in onTouchEvent can give the checkbox focus.
        if (ViewUtil.isExpandedScreen(mScreenType)){
            setFocusableInTouchMode(true);
        }

        // The icon-to-text spacing is applied only when the box has text. It becomes the start
        // padding, and the other three sides are set to 0.
        if (!TextUtils.isEmpty(getText())){
            TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.BydCheckBox, defStyleAttr, 0);
            int spacing = (int)a.getDimension(R.styleable.BydCheckBox_bydPvtIconTextSpacing,0);
            setPaddingRelative(spacing,0,0,0);
            a.recycle();
        }
    }

    @Override
    public void setChecked(boolean isChecked) {
        // The old state is read before super changes it. Re-setting the current value, or changing
        // it while disabled, plays no animation.
        boolean isChanged = isChecked() != isChecked;
        super.setChecked(isChecked);
        if (isChanged && isEnabled()) {
            actionAnimate();
        }
    }

    /**
     * 设置是否选中以及是否执行动画
     * @param isChecked 是否选中
     * @param isAnimate 是否执行动画
     */
    public void setChecked(boolean isChecked , boolean isAnimate) {
        // Unlike the one-argument form, this always calls actionAnimate, even when the state is
        // unchanged or the box is disabled. The isAnimate value also stays in effect for later
        // calls.
        super.setChecked(isChecked);
        mIsCanAnimate = isAnimate ;
        actionAnimate();
    }

    @Override
    public void setEnabled(boolean enabled) {
        boolean isChanged = isEnabled() != enabled;
        super.setEnabled(enabled);
        // Stops a running check animation whenever the enabled state actually flips.
        if (isChanged && mButtonDrawable != null && mButtonDrawable instanceof AnimatedVectorDrawable) {
            ((AnimatedVectorDrawable) mButtonDrawable).stop();
        }
    }

    private void actionAnimate() {
        if(!mIsCanAnimate){
            return ;
        }
        if (getButtonDrawable() != null) {
            // getCurrent returns the drawable for the current state, which is why this runs after
            // super.setChecked has updated that state.
            mButtonDrawable = getButtonDrawable().getCurrent();
            if (mButtonDrawable instanceof AnimatedVectorDrawable) {
                // Starts the animation only when the view is attached and laid out; otherwise it
                // is stopped, so nothing plays off-screen or before the first layout.
                if (isAttachedToWindow() && isLaidOut()) {
                    ((AnimatedVectorDrawable) mButtonDrawable).start();
                } else {
                    ((AnimatedVectorDrawable) mButtonDrawable).stop();
                }
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mButtonDrawable != null && mButtonDrawable instanceof AnimatedVectorDrawable) {
            ((AnimatedVectorDrawable) mButtonDrawable).stop();
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Same night-bit comparison and theme queue as in BydCardView; a style that lacks the
        // button or the text colour leaves the current value in place.
        int uiMode = mContext.getResources().getConfiguration().uiMode;
        if((mLastUiMode & Configuration.UI_MODE_NIGHT_MASK) != (uiMode & Configuration.UI_MODE_NIGHT_MASK)
                ||(mThemeId != 0)){
            mLastUiMode = uiMode;
            if (mThemeId != 0){
                mContext.setTheme(mThemeId);
                mThemeId = 0;
            }
            if (mExplicitStyleId != 0){
                TypedArray typedArray =
                        mContext.getTheme().obtainStyledAttributes(mExplicitStyleId, R.styleable.BydCheckBox);
                Drawable drawable = typedArray.getDrawable(R.styleable.BydCheckBox_android_button);
                if (drawable != null){
                    setButtonDrawable(drawable);
                }
                ColorStateList colorStateList = typedArray.getColorStateList(R.styleable.BydCheckBox_android_textColor);
                if (colorStateList != null){
                    setTextColor(colorStateList);
                }
                typedArray.recycle();
            }
        }
    }

    /**
     * 应用主题（动态变色的View需主动监听调用，否则因为生命周期错乱会造成显示异常）
     *
     * @param config  newConfig
     * @param mode 动态变色模式，需要应用的主题Id
     */
    public void onConfigurationChanged(Configuration config , int mode){
        // mode is the theme resource id to apply; storing it forces the refresh in the call that
        // follows.
        mThemeId = mode;
        onConfigurationChanged(config);
    }

    private boolean mIsTouchDown = false;
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only on expanded screens: an UP that follows a DOWN requests focus. CANCEL leaves the
        // flag set until the next DOWN or UP.
        if (ViewUtil.isExpandedScreen(mScreenType)){
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mIsTouchDown = true;// 添加对当前状态的记录
                    break;
                case MotionEvent.ACTION_UP:
                    if (mIsTouchDown) {
                        requestFocus();
                    }
                    mIsTouchDown = false;
                    break;
                default:
                    break;
            }
        }
        return super.onTouchEvent(event);
    }
}
