/*
 * A divider view whose height comes from the bydDividerHeight attribute, or a dimension resource
 * when that is absent, and whose width follows the parent's measure spec. The constructor records
 * the current UI mode and the explicitly applied style. A configuration change re-reads the
 * background colour from that style only when the night-mode bits differ or a theme id was queued
 * through the two-argument overload. A queued theme is applied to the context before the style is
 * read.
 */
package com.fenvevia.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import com.fenvevia.widget.utils.ViewUtil;

public class BydDivider extends View {

    private Context mContext;
    /**
     * Theme queued by the two-argument onConfigurationChanged; it is non-zero only until the next
     * handled change applies it and resets it to 0.
     */
    private int mThemeId;
    private int mLastUiMode;
    /**
     * When 0, configuration changes update mLastUiMode and any queued theme but never touch the
     * background.
     */
    private int mExplicitStyleId;
    private int mDividerHeight;

    public BydDivider(Context context) {
        this(context, null);
    }

    public BydDivider(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.sysDividerSt);
    }

    public BydDivider(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        Configuration config = context.getResources().getConfiguration();
        mLastUiMode = config.uiMode;
        mExplicitStyleId = ViewUtil.getCurrentWidgetExplicitStyle(context, attrs, R.attr.sysDividerSt);
        TypedArray attr = context.obtainStyledAttributes(attrs, R.styleable.BydDivider, defStyleAttr, R.style.Sys_Divider);
        mDividerHeight = attr.getDimensionPixelSize(R.styleable.BydDivider_bydDividerHeight,
                context.getResources().getDimensionPixelSize(R.dimen.byd_pvt_divider_height));
        attr.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height spec is ignored, so the divider is always mDividerHeight tall; for example, a
        // 2px dimension gives 2px even under a match_parent height.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), mDividerHeight);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int newUiMode = mContext.getResources().getConfiguration().uiMode;
        // Skips the change when only non-night bits changed, such as orientation, and no theme is
        // queued.
        if ((mLastUiMode & Configuration.UI_MODE_NIGHT_MASK) == (newUiMode & Configuration.UI_MODE_NIGHT_MASK)
                && 0 == mThemeId) {
            return;
        }
        mLastUiMode = newUiMode;
        if (0 != mThemeId) {
            // The theme is set before the style is read so the style resolves against it; clearing
            // mThemeId stops a later ordinary change from reapplying it.
            mContext.setTheme(mThemeId);
            mThemeId = 0;
        }
        if (0 != mExplicitStyleId) {
            TypedArray attr = mContext.getTheme().obtainStyledAttributes(mExplicitStyleId, R.styleable.BydDivider);
            int defBgColor = mContext.getResources()
                    .getColor(R.color.byd_pvt_divider_bg_dark);
            // Falls back to the dark divider colour when the style defines no background.
            setBackgroundColor(attr.getColor(R.styleable.BydDivider_android_background, defBgColor));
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
