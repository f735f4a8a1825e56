/*
 * A radio button that plays its button drawable's animation when the checked state changes and
 * restyles itself when night mode flips or a theme is passed in. Construction records the starting
 * uiMode, the explicit style resource and the screen type. actionAnimate caches the drawable for
 * the current state in mButtonDrawable so that setEnabled and onDetachedFromWindow can later stop
 * that same animation. On expanded screens the button is focusable in touch mode, and a down
 * followed by an up requests focus.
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
import android.widget.RadioButton;

import com.fenvevia.widget.utils.ViewUtil;

public class BydRadioButton extends RadioButton {

    private final Context mContext;
    /**
     * Set only by the two-argument setChecked; once false, plain setChecked calls also skip the
     * animation until another two-argument call passes true.
     */
    private boolean mIsCanAnimate = true;
    /**
     * Theme resource queued by the two-argument onConfigurationChanged; it is applied and reset to
     * 0 during the next reload.
     */
    private int mThemeId;//主题
    /**
     * Only its night-mode bits are compared, e.g. going from UI_MODE_NIGHT_NO to UI_MODE_NIGHT_YES
     * triggers a reload.
     */
    private int mLastUiMode;
    private int mScreenType = 0;//屏幕类型
    /**
     * 0 when no explicit style is found, and then a reload does not re-read the button drawable or
     * the text colour.
     */
    private int mExplicitStyleId; // 主题id
    /**
     * True between a down and an up seen on an expanded screen, so focus is requested only for a
     * touch whose down this view received.
     */
    private boolean mIsTouchDown = false;

    /**
     * Null until the first animation attempt; afterwards it holds the state drawable picked in
     * actionAnimate.
     */
    private Drawable mButtonDrawable;

    public BydRadioButton(Context context) {
        this(context, null);
    }

    public BydRadioButton(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.sysRadioButtonSt);
    }

    public BydRadioButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        mLastUiMode = mContext.getResources().getConfiguration().uiMode;
        mExplicitStyleId = ViewUtil.getCurrentWidgetExplicitStyle(context, attrs, R.attr.sysRadioButtonSt);
        mScreenType = ViewUtil.getScreenType(context);
        // Touch focus is enabled here so that the requestFocus in onTouchEvent can take effect on
        // expanded screens.
        if(ViewUtil.isExpandedScreen(mScreenType)) {
            setFocusableInTouchMode(true);
        }

        // The spacing is applied as start padding only when the button has text, so an icon-only
        // button keeps no gap; the int cast truncates fractional pixels, e.g. 10.5 becomes 10.
        if (!TextUtils.isEmpty(getText())) {
            TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.BydRadioButton, defStyleAttr, 0);
            int spaceSize = (int) (typedArray.getDimension(R.styleable.BydRadioButton_bydPvtIconTextSpacing, 0));
            setPaddingRelative(spaceSize, 0, 0, 0);
            typedArray.recycle();
        }
    }

    @Override
    public void setChecked(boolean checked) {
        // Captured before super changes the state, so re-checking an already checked button does
        // not animate, and neither does a disabled one.
        boolean isChange = (isChecked() != checked);
        super.setChecked(checked);
        if (isChange && isEnabled()) {
            actionAnimate();
        }
    }

    /**
     * Calls actionAnimate even when the state is unchanged, and the flag it stores also governs
     * later plain setChecked calls.
     */
    public void setChecked(boolean checked, boolean isCanAnimate) {
        super.setChecked(checked);
        mIsCanAnimate = isCanAnimate;
        actionAnimate();
    }

    @Override
    public void setEnabled(boolean enabled) {
        boolean isChange = (isEnabled() != enabled);
        super.setEnabled(enabled);
        if (isChange) {
            // Stops the animation last cached by actionAnimate so that it does not keep running
            // across an enabled-state switch.
            if (mButtonDrawable != null && mButtonDrawable instanceof AnimatedVectorDrawable) {
                ((AnimatedVectorDrawable) mButtonDrawable).stop();
            }
        }
    }

    private void actionAnimate() {
        // getCurrent returns the drawable for the current state, which is why this runs after
        // super.setChecked; the assignment also refreshes the cached drawable.
        if (mIsCanAnimate && (getButtonDrawable() != null) && (mButtonDrawable = getButtonDrawable().getCurrent()) instanceof AnimatedVectorDrawable) {
            // Before attach or layout the animation is stopped instead of started, so a state set
            // during inflation is shown without playing.
            if (isAttachedToWindow() && isLaidOut()) {
                ((AnimatedVectorDrawable) mButtonDrawable).start();
            } else {
                ((AnimatedVectorDrawable) mButtonDrawable).stop();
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
        int newUiMode = mContext.getResources().getConfiguration().uiMode;
        // 深浅色模式切换或主题改变时，更新控件
        if ((mLastUiMode & Configuration.UI_MODE_NIGHT_MASK) != (newUiMode & Configuration.UI_MODE_NIGHT_MASK)
        || mThemeId != 0) {
            // 记录当前 uiMode
            mLastUiMode = newUiMode;
            // 调整主题样式
            if (mThemeId != 0) {
                // The theme is set on the context before the style is re-read so that the style
                // resolves against it, then cleared so that later plain calls react only to
                // night-mode changes.
                mContext.setTheme(mThemeId);
                mThemeId = 0;
            }
            if (mExplicitStyleId != 0) {
                // A style attribute that resolves to null leaves the current drawable or text
                // colour in place.
                TypedArray typedArray = mContext.getTheme().obtainStyledAttributes(mExplicitStyleId, R.styleable.BydRadioButton);
                Drawable buttonDrawable = typedArray.getDrawable(R.styleable.BydRadioButton_android_button);
                if(buttonDrawable != null) {
                    setButtonDrawable(buttonDrawable);
                }
                ColorStateList colorStateList = typedArray.getColorStateList(R.styleable.BydRadioButton_android_textColor);
                if(colorStateList != null) {
                    setTextColor(colorStateList);
                }
                typedArray.recycle();
            }
        }
    }

    /**
     * Lets a caller force a restyle with a given theme even when night mode has not changed.
     */
    public void onConfigurationChanged(android.content.res.Configuration newConfig, int styleId) {
        mThemeId = styleId;
        onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(ViewUtil.isExpandedScreen(mScreenType)) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mIsTouchDown = true;
                    break;
                case MotionEvent.ACTION_UP:
                    if(mIsTouchDown) {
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
