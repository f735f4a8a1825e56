/*
 * A Material text input field that drops its own background unless the useAlone attribute is true
 * and the style supplies one. The constructor records the UI mode and the explicitly applied
 * style. onConfigurationChanged re-reads that style for selection handles, hint, highlight and
 * text colours and, in use-alone mode, the background. It does this only when the night-mode bits
 * changed or a theme was queued by the two-argument overload, which applies the theme to the
 * context before the style is read.
 */
package com.fenvevia.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;

import com.fenvevia.widget.utils.ViewUtil;
import com.google.android.material.textfield.TextInputEditText;

public class BydEditText extends TextInputEditText {
    /**
     * Set from useAlone; when false, the constructor clears the background and configuration
     * changes never set one.
     */
    boolean mIsUseAlone;
    private Context mContext;
    private int mThemeId;
    private int mLastUiMode;
    private int mExplicitStyleId;

    public BydEditText(Context context) {
        this(context, null);
    }

    public BydEditText(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.sysEditTextSt);
    }

    public BydEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        Configuration config = context.getResources().getConfiguration();
        mLastUiMode = config.uiMode;
        mExplicitStyleId = ViewUtil.getCurrentWidgetExplicitStyle(context, attrs, R.attr.sysEditTextSt);
        // Resolves through the context theme, using defStyleAttr as the default style and
        // Sys_EditText as the fallback style.
        TypedArray editTextAttr = mContext.getTheme().obtainStyledAttributes(attrs, R.styleable.BydEditText, defStyleAttr,
                R.style.Sys_EditText);
        mIsUseAlone = editTextAttr.getBoolean(R.styleable.BydEditText_useAlone, false);
        Drawable bgDrawable = editTextAttr.getDrawable(R.styleable.BydEditText_android_background);
        // The background is kept only when both conditions hold; useAlone true with no background
        // in the style still leaves the field without one.
        if (mIsUseAlone && null != bgDrawable) {
            setBackground(bgDrawable);
        } else {
            setBackground(null);
        }
        editTextAttr.recycle();
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int newUiMode = mContext.getResources().getConfiguration().uiMode;
        // Returns early when night mode is unchanged and no theme is queued, so an orientation
        // change alone does nothing here.
        if ((mLastUiMode & Configuration.UI_MODE_NIGHT_MASK) == (newUiMode & Configuration.UI_MODE_NIGHT_MASK)
                && 0 == mThemeId) {
            return;
        }
        mLastUiMode = newUiMode;
        if (0 != mThemeId) {
            mContext.setTheme(mThemeId);
            mThemeId = 0;
        }
        if (0 != mExplicitStyleId) {
            TypedArray attr = mContext.getTheme().obtainStyledAttributes(mExplicitStyleId, R.styleable.BydEditText);
            Drawable drawable = attr.getDrawable(R.styleable.BydEditText_android_textSelectHandle);
            // The handle setters exist only from Android Q, so older versions keep their default
            // handles. A null drawable leaves the current handle in place.
            if (null != drawable && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                setTextSelectHandle(drawable);
            }
            drawable = attr.getDrawable(R.styleable.BydEditText_android_textSelectHandleLeft);
            if (null != drawable && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                setTextSelectHandleLeft(drawable);
            }
            drawable = attr.getDrawable(R.styleable.BydEditText_android_textSelectHandleRight);
            if (null != drawable && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                setTextSelectHandleRight(drawable);
            }
            // Missing hint and highlight colours fall back to dark-palette colours whichever mode
            // is now active.
            int defLabelColor = mContext.getColor(R.color.sys_color_tertiary_dark);
            setHintTextColor(attr.getColor(R.styleable.BydEditText_android_textColorHint, defLabelColor));
            int defLightHintBgColor = mContext.getColor(R.color.byd_pvt_text_selected_bg_dark);
            setHighlightColor(attr.getColor(R.styleable.BydEditText_android_textColorHighlight, defLightHintBgColor));
            // Text colour changes only when the style defines one; otherwise the current colour
            // stays.
            ColorStateList csl = attr.getColorStateList(R.styleable.BydEditText_android_textColor);
            if (null != csl) {
                this.setTextColor(csl);
            }
            Drawable bgDrawable = attr.getDrawable(R.styleable.BydEditText_android_background);
            // Unlike the constructor, a missing background here keeps the current one instead of
            // clearing it.
            if (mIsUseAlone && null != bgDrawable) {
                setBackground(bgDrawable);
            }
            attr.recycle();
        }
    }

    /**
     * onConfigurationChanged
     *
     * @param newConfig newConfig
     * @param themeId new themeId
     */
    public void onConfigurationChanged(Configuration newConfig, int themeId) {
        mThemeId = themeId;
        onConfigurationChanged(newConfig);
    }
}
