/*
 * A search view whose constructor reads a background, minimum sizes and a custom-layout flag from
 * its style, then, unless that flag is set, finds the text field, search icon, close button and
 * search bar inside the single LinearLayout child. Each of these children may stay null, and every
 * use checks it first. onMeasure turns AT_MOST specs into exact sizes capped by the style
 * minimums. onConfigurationChanged re-reads the view style and the text-field style after a
 * night-mode flip or a queued theme. On expanded screens a focus listener swaps the search bar
 * background while the text field has focus.
 */
package com.fenvevia.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.SearchView;

import com.fenvevia.widget.utils.ViewUtil;

public class BydSearchView extends SearchView {
    private static final String TAG = "BydSearchView";
    private final Context mContext;
    /**
     * 0 when no explicit style is found, and then the background and icons are not re-read on a
     * configuration change.
     */
    private final int mExplicitStyleId; // 主题id
    /**
     * Explicit style found through the autoCompleteTextViewStyle attribute; 0 skips re-reading the
     * text field's colours and selection handles.
     */
    private final int mExplicitStyleIdForSearchAutoComplete; // 主题id
    private int mThemeId;//主题
    private int mLastUiMode;
    private int mScreenType = 0;//屏幕类型
    private SearchAutoComplete mSearchAutoComplete;
    private ImageView mSearchIcon;
    private ImageView mCloseIcon;
    private LinearLayout mSearchBar;
    /**
     * Background restored to the search bar when the text field loses focus; it starts from the
     * style and is replaced on every style reload with whatever that style yields.
     */
    private Drawable mSearchViewBg;
    /**
     * Caps used by onMeasure for AT_MOST specs; 0 when the style sets no minimum.
     */
    private int mMinHeight;
    private int mMinWidth;

    public BydSearchView(Context context) {
        this(context, null);
    }

    public BydSearchView(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.sysSearchViewSt);
    }

    public BydSearchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        mLastUiMode = mContext.getResources().getConfiguration().uiMode;
        mExplicitStyleId = ViewUtil.getCurrentWidgetExplicitStyle(context, attrs, R.attr.sysSearchViewSt);
        mExplicitStyleIdForSearchAutoComplete  = ViewUtil.getCurrentWidgetExplicitStyle(context,
                attrs, R.attr.autoCompleteTextViewStyle);

        // Sys_SearchView is the fallback style when neither the XML attributes nor the theme
        // attribute supply a value.
        final TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.BydSearchView, defStyleAttr, R.style.Sys_SearchView);
        boolean isCustomLayout = a.getBoolean(R.styleable.BydSearchView_isCustomLayout,false);
        mSearchViewBg = a.getDrawable(R.styleable.BydSearchView_android_background);
        mMinHeight = a.getDimensionPixelSize(R.styleable.BydSearchView_android_minHeight, 0);
        mMinWidth = a.getDimensionPixelSize(R.styleable.BydSearchView_android_minWidth, 0);
        a.recycle();

        // The lookup expects exactly one LinearLayout child and searches each id inside it; with
        // any other child count nothing is cached and the methods that need these children do
        // nothing.
        if(!isCustomLayout) {
            int childCount = getChildCount();
            for (int i = 0; i < childCount; i++) {
                View view = getChildAt(i);
                if (childCount == 1 && view instanceof LinearLayout) {
                    if (view.findViewById(R.id.search_src_text) != null) {
                        mSearchAutoComplete = view.findViewById(R.id.search_src_text);
                    }
                    if (view.findViewById(R.id.search_mag_icon) != null) {
                        mSearchIcon = view.findViewById(R.id.search_mag_icon);
                    }
                    if (view.findViewById(R.id.search_close_btn) != null) {
                        mCloseIcon = view.findViewById(R.id.search_close_btn);
                    }
                    if (view.findViewById(R.id.search_bar) != null) {
                        mSearchBar = view.findViewById(R.id.search_bar);
                    }
                }
            }
        }

        // The focus listener needs the children and mSearchViewBg found above, so it must be
        // installed after them.
        mScreenType = ViewUtil.getScreenType(context);
        if (ViewUtil.isExpandedScreen(mScreenType)) {
            setSearchTextFocusChangedListener();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);

        // An AT_MOST spec becomes the smaller of the style minimum and the available size, e.g.
        // minWidth 400 with 1080 available gives 400. EXACTLY and UNSPECIFIED keep the given size,
        // and both results are passed on as EXACTLY.
        int measuredWidth = widthMode == MeasureSpec.AT_MOST ? Math.min(mMinWidth, widthSize) : widthSize;
        int measuredHeight = heightMode == MeasureSpec.AT_MOST ? Math.min(mMinHeight, heightSize) : heightSize;

        super.onMeasure(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY),MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Disabling this container does not disable its children, so the text field and the search
        // icon are switched as well; the close button is left unchanged.
        super.setEnabled(enabled);
        if(mSearchAutoComplete != null) {
            mSearchAutoComplete.setEnabled(enabled);
        }
        if(mSearchIcon != null) {
            mSearchIcon.setEnabled(enabled);
        }
    }

    /**
     * Forwards to the text field, and does nothing when it was not found, for example with a
     * custom layout.
     */
    public void setSelection(final int index) {
        if(mSearchAutoComplete != null) {
            mSearchAutoComplete.setSelection(index);
        }
    }

    public void setSelection(final int start, final int stop) {
        if(mSearchAutoComplete != null) {
            mSearchAutoComplete.setSelection(start, stop);
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // 亮-暗切换
        int newUiMode = mContext.getResources().getConfiguration().uiMode;
        // 深浅色模式切换或主题改变时，更新控件
        if ((mLastUiMode & Configuration.UI_MODE_NIGHT_MASK) != (newUiMode & Configuration.UI_MODE_NIGHT_MASK)
        || mThemeId != 0) {
            // 记录当前 uiMode
            mLastUiMode = newUiMode;
            // 调整主题样式
            if (mThemeId != 0) {
                // Applied before the styles are re-read so that they resolve against the new
                // theme, then cleared so that only this forced call uses it.
                mContext.setTheme(mThemeId);
                mThemeId = 0;
            }

            // 亮-暗切换
            if (mExplicitStyleId != 0) {
                TypedArray typedArray = mContext.getTheme().obtainStyledAttributes(mExplicitStyleId, R.styleable.BydSearchView);
                Drawable searchViewBg = typedArray.getDrawable(R.styleable.BydSearchView_android_background);
                mSearchViewBg = searchViewBg;
                if (searchViewBg != null) {
                    setBackground(searchViewBg);
                }

                Drawable drawable = typedArray.getDrawable(R.styleable.BydSearchView_searchIcon);
                if(drawable != null) {
                    if(mSearchIcon != null) {
                        mSearchIcon.setImageDrawable(drawable);
                    }
                }
                Drawable closeDrawable = typedArray.getDrawable(R.styleable.BydSearchView_closeIcon);
                if(closeDrawable != null) {
                    if(mCloseIcon != null) {
                        mCloseIcon.setImageDrawable(closeDrawable);
                    }
                }
                typedArray.recycle();
            }

            // The text field's colours and handles come from its own style, separate from the view
            // style read above.
            if(mExplicitStyleIdForSearchAutoComplete != 0 && mSearchAutoComplete != null) {
                TypedArray autoCompleteTypedArray = mContext.getTheme().obtainStyledAttributes(
                        mExplicitStyleIdForSearchAutoComplete, R.styleable.BydSearchAutoComplete);

                Drawable textSelectHandle = autoCompleteTypedArray.getDrawable(R.styleable.BydSearchAutoComplete_android_textSelectHandle);
                // The selection-handle setters need API 29 (Q), so on older releases the handles
                // keep their current drawables.
                if (textSelectHandle != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    mSearchAutoComplete.setTextSelectHandle(textSelectHandle);
                }
                Drawable textSelectHandleLeft = autoCompleteTypedArray.getDrawable(R.styleable.BydSearchAutoComplete_android_textSelectHandleLeft);
                if (textSelectHandleLeft != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    mSearchAutoComplete.setTextSelectHandleLeft(textSelectHandleLeft);
                }
                Drawable textSelectHandleRight = autoCompleteTypedArray.getDrawable(R.styleable.BydSearchAutoComplete_android_textSelectHandleRight);
                if (textSelectHandleRight != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    mSearchAutoComplete.setTextSelectHandleRight(textSelectHandleRight);
                }
                // Hint and highlight colours fall back to the dark colour resources when the style
                // omits them, whereas the other attributes are skipped when they are null.
                int textColorHint = autoCompleteTypedArray.getColor(R.styleable.BydSearchAutoComplete_android_textColorHint, mContext.getColor(R.color.sys_color_tertiary_dark));
                mSearchAutoComplete.setHintTextColor(textColorHint);
                int textColorHighlight = autoCompleteTypedArray.getColor(R.styleable.BydSearchAutoComplete_android_textColorHighlight, mContext.getColor(R.color.byd_pvt_text_selected_bg_dark));
                mSearchAutoComplete.setHighlightColor(textColorHighlight);
                ColorStateList colorStateList = autoCompleteTypedArray.getColorStateList(R.styleable.BydSearchAutoComplete_android_textColor);
                if(colorStateList != null) {
                    mSearchAutoComplete.setTextColor(colorStateList);
                }
                autoCompleteTypedArray.recycle();
            }

            // On expanded screens the focused bar background and the close-button background are
            // fetched again from the context, so they match its current theme and night mode.
            if(ViewUtil.isExpandedScreen(mScreenType)) {
                if (mSearchBar != null && hasFocus()) {
                    mSearchBar.setBackground(mContext.getDrawable(R.drawable.shp_expanded_pvt_search_view_focused_bg));
                }
                if (mCloseIcon != null) {
                    mCloseIcon.setBackground(mContext.getDrawable(R.drawable.shp_expanded_pvt_delete_bg));
                }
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

    private void setSearchTextFocusChangedListener() {
        // The listener is registered only when the text field, the bar and the default background
        // were all found, so it never sees a null bar.
        if (mSearchAutoComplete != null && mSearchBar != null && mSearchViewBg != null) {
            mSearchAutoComplete.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // Gaining focus shows the focused background; losing it restores mSearchViewBg
                    // as last stored by the constructor or a reload.
                    if (hasFocus) {
                        Drawable drawable = mContext.getDrawable(R.drawable.shp_expanded_pvt_search_view_focused_bg);
                        if (drawable != null) {
                            mSearchBar.setBackground(drawable);
                        }
                    } else {
                        mSearchBar.setBackground(mSearchViewBg);
                    }
                }
            });
        }
    }

    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        // Back with a focused text field only clears that focus and returns false without calling
        // super; a later back press takes the normal path.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if(mSearchAutoComplete != null && mSearchAutoComplete.hasFocus()) {
                Log.d(TAG, "mSearchAutoComplete clearFocus ");
                mSearchAutoComplete.clearFocus();
                return false;
            }

        }
        return super.dispatchKeyEventPreIme(event);
    }
}
