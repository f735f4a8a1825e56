/*
 * Extends the platform TextView to reload its text color from its explicit style when night mode
 * flips or a theme is supplied. A change is detected by comparing the night bits of the context's
 * current uiMode with the last value seen. A pending theme from the two-argument
 * onConfigurationChanged is applied to the context first and then cleared.
 */
package com.fenvevia.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.TextView;

import com.fenvevia.widget.utils.ViewUtil;

/**
 * Displays text to the user.
 */
public class BydTextView extends TextView {

    private final Context mContext;
    private final int mExplicitStyleId;
    private int mLastUiMode;
    private int mThemeId;

    public BydTextView(Context context) {
        this(context, null);
    }

    public BydTextView(Context context, AttributeSet attrs) {
        // Zero style attribute and zero style resource mean only the XML attributes and the theme
        // style the view.
        this(context, attrs, 0);
    }

    public BydTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public BydTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        mContext = context;
        mLastUiMode = mContext.getResources().getConfiguration().uiMode;
        // Zero when no explicit style resolves, and then configuration changes update mLastUiMode
        // but leave the color untouched.
        mExplicitStyleId = ViewUtil.getCurrentWidgetExplicitStyle(context, attrs, R.attr.sysTextViewSt);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        final int changedUiMode = mContext.getResources().getConfiguration().uiMode;
        // For example, night-no to night-yes differs in the masked bits and triggers a reload,
        // while other uiMode bits are ignored.
        if ((mLastUiMode & Configuration.UI_MODE_NIGHT_MASK)
                != (changedUiMode & Configuration.UI_MODE_NIGHT_MASK) || mThemeId != 0) {
            mLastUiMode = changedUiMode;
            if (mThemeId != 0) {
                mContext.setTheme(mThemeId);
                mThemeId = 0;
            }

            if (mExplicitStyleId != 0) {
                Resources.Theme theme = mContext.getTheme();
                TypedArray typedArray = theme.obtainStyledAttributes(mExplicitStyleId, R.styleable.BydTextView);
                // Falls back to white when the style defines no text color.
                final int textColor = typedArray.getColor(R.styleable.BydTextView_android_textColor, Color.WHITE);
                setTextColor(textColor);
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
        // Setting 0 makes the call act like a plain configuration change.
        mThemeId = themeStyleId;
        onConfigurationChanged(newConfig);
    }
}
