/*
 * A seek bar that draws its own rounded track, start and end labels or an icon, a thumb with a
 * progress label, and a focus outline, plus a popup that shows the progress label while the user
 * drags. The constructor calls readFromAttr and then initValue, which caches sizes and colors and
 * builds the paints, but only for horizontal orientation. The view registers itself as the
 * framework's change listener and forwards each callback to the external listener. A drag start
 * hides the thumb label, progress changes show and refresh the popup, and a drag stop fades the
 * popup out. The fields mIsTouched, mIsThumbTextShow and mThumb are shared between the touch,
 * focus, enabled and configuration paths, and onDraw reads them.
 */
package com.fenvevia.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.appcompat.widget.AppCompatSeekBar;

import com.fenvevia.widget.utils.BydWidgetAnimatorUtil;
import com.fenvevia.widget.utils.ViewUtil;

/**
 * 滑动条控件
 * <p>默认样式 example style="@style/Widget.Byd.SlideBarStyle"
 */
public class BydSlideBar extends AppCompatSeekBar implements SeekBar.OnSeekBarChangeListener {
    /**
     * Log tag used by the popup, tracking and enabled-state debug messages.
     */
    private static final String TAG = "BydSlideBar Log Tag";
    /**
     * Inset in pixels between the view edge and the drawn track, thumb, icon and texts. It is used
     * as both the horizontal and the vertical offset, and mActualHeight subtracts it twice.
     */
    public int mBgInnerPadding;
    private Drawable mIcon;
    private boolean mIconEnable;
    /**
     * Starts as true, so initValue builds the popup unless the style turned it off earlier through
     * setPopProgressEnable.
     */
    private boolean mPopupEnable = true;
    /**
     * A value of -1 means the popup keeps its default window type; any other value is passed to
     * setWindowLayoutType before each show.
     */
    private int mPopProgressLayoutType = -1;

    /**
     * Thumb that drawThumb paints. Focus, enabled state and configuration changes replace it with
     * mDefaultThumb, mFocusedThumb or mDisabledThumb.
     */
    private Drawable mThumb;
    private Drawable mDefaultThumb;
    private Drawable mFocusedThumb;
    private Drawable mDisabledThumb;
    private Drawable mProgressDrawable;

    /**
     * When true, the thumb is handed to the framework through setThumb in readFromAttr, and onDraw
     * skips both its own thumb and its own outline.
     */
    boolean mIsCustomThumb;
    private boolean mIsCustomProgressDr;

    /**
     * Style resolved from the inflation attributes. onConfigurationChanged re-reads colors and
     * drawables from it, and a value of 0 stops that re-read.
     */
    private int mExplicitStyleId;
    /**
     * Screen type from ViewUtil. Focus coloring, focus requests and focusable-in-touch-mode apply
     * only when it counts as an expanded screen.
     */
    private int mScreenType;

    /**
     * uiMode seen at construction or at the last handled configuration change. Only its night bits
     * are compared.
     */
    private int mLastUiMode;

    /**
     * 进度弹框消失动画
     */
    private ValueAnimator mProgressDismissAnimator;
    private Drawable mPopProgressBg;
    private TextPaint mInnerTextPaint;
    private TextPaint mThumbTextPaint;
    private Paint mProgressPaint;

    /**
     * 滑动条上的轨道颜色
     */
    private int mProgressColor;

    /**
     * 滑动条进度条禁用颜色
     */
    private int mProgressDisabledColor;

    /**
     * 滑动条进度条聚焦颜色
     */
    private int mProgressFocusColor;

    /**
     * 滑动条进度条进度显示文字大小
     */
    private int mDefaultTextSize;

    /**
     * 滑动条图标大小
     */
    private int mIconSize;

    /**
     * 滑动条进度条进度显示文字默认颜色
     */
    private int mDefaultTextColor;
    /**
     * Theme requested through the two-argument onConfigurationChanged. A nonzero value forces a
     * re-read even when night mode has not changed, and it is reset to 0 once applied.
     */
    private int mThemeId;

    /**
     * 滑动条前后文字颜色
     */
    private int mInnerTextColor;

    /**
     * 滑动条进度条进度显示文字默认禁用颜色
     */
    private int mDefaultTextDisabledColor;

    /**
     * 滑动条前后文字禁用颜色
     */
    private int mInnerTextDisabledColor;

    /**
     * 滑动条内部图标及文字水平内边距
     */
    int mInnerViewHPadding;

    /**
     * 滑动条进度条进度显示popup
     */
    private PopupWindow mPopupView;

    /**
     * 滑动条进度条进度显示布局id
     */
    private int mPopViewLayoutId;

    /**
     * External listener. The framework listener slot always holds this view, so callbacks reach
     * this field through the overridden methods.
     */
    private SeekBar.OnSeekBarChangeListener mListener;
    /**
     * Scratch rectangle that getTextBounds fills. drawProgressText and drawThumb read its height,
     * so it must be filled for the same text just before each draw.
     */
    protected final Rect mTempRect = new Rect();
    protected boolean mIsStartValueShow;
    /**
     * Cleared when a drag starts with mIsTouched set, and set again when tracking stops or the
     * view is disabled.
     */
    protected boolean mIsThumbTextShow = true;
    boolean mIsEndValueShow = true;

    CharSequence mViewStartValue;
    private CharSequence mViewEndValue;
    /**
     * Label drawn on the thumb and in the popup. It changes only through setProgressValue, never
     * from the numeric progress.
     */
    protected CharSequence mProgressValue;

    /**
     * popup Y轴方向偏移量
     */
    private int mPopupOffsetY;
    private int mWidth;
    private int mThumbWidth;
    /**
     * View height minus twice mBgInnerPadding, set in onSizeChanged. It is 0 until the first
     * layout.
     */
    private int mActualHeight;
    protected int mMinHeight;
    protected int mMinWidth;
    private int mOrientation;
    private final Context mContext;
    /**
     * Matches the value of android:orientation for horizontal. Any other value is treated as
     * vertical.
     */
    private final int HORIZONTAL = 0;
    /**
     * True only while the event being handled is ACTION_MOVE. refreshPopProgressText shows the
     * popup only when it is set, so a tap without movement never opens it.
     */
    protected boolean mIsTouched;
    /**
     * Focus state kept on expanded screens so onConfigurationChanged can reapply focus colors.
     */
    private boolean mHasFocus;

    public BydSlideBar(Context context) {
        this(context, null);
    }

    public BydSlideBar(Context context, AttributeSet attrs) {
        // Uses the slide bar theme attribute as the default style when inflated from XML.
        this(context, attrs, R.attr.sysSlideBarSt);
    }

    /**
     * readFromAttr must run before initValue because it sets mMode and mPopupEnable, which
     * initValue checks. Its setIcon call computes bounds while mIconSize and mActualHeight are
     * still 0, so onSizeChanged recomputes them later.
     */
    public BydSlideBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // All x positions below are measured from the left edge.
        setLayoutDirection(LAYOUT_DIRECTION_LTR);
        mContext = context;
        // Framework padding is forced to 0. All geometry below offsets by mBgInnerPadding instead.
        setPadding(0, 0, 0, 0);
        readFromAttr(context, attrs, defStyleAttr);
        initValue(context, attrs, defStyleAttr);
        mScreenType = ViewUtil.getScreenType(context);
        // Being focusable in touch mode lets progressUpdateInPositiveSituation take focus on a
        // drag, and onFocusChanged then recolors the bar.
        if (ViewUtil.isExpandedScreen(mScreenType)) {
            setFocusableInTouchMode(true);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // The external listener runs first, so a label it sets through setProgressValue inside the
        // callback is what the popup shows next.
        if (null != mListener) {
            mListener.onProgressChanged(seekBar, progress, fromUser);
        }
        refreshPopProgressText();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        if (null != mListener) {
            mListener.onStartTrackingTouch(seekBar);
        }
        // Hides the thumb label and cancels any popup fade before the new drag.
        progressUpdateInPositiveSituation(seekBar);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (null != mListener) {
            mListener.onStopTrackingTouch(seekBar);
        }
        Log.d(TAG, "onStopTrackingTouch");
        // Restores the thumb label and fades the popup out with the animator rather than
        // dismissing it at once.
        progressUpdateInNegativeSituation(true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // getAction is compared without masking. Any action other than a plain move, down and up
        // included, clears the flag before the framework handles the event.
        if (MotionEvent.ACTION_MOVE == event.getAction()) {
            mIsTouched = true;
        } else {
            mIsTouched = false;
        }
        return super.onTouchEvent(event);
    }

    /**
     * 获取资源文件属性值
     *
     * @param context      上下文
     * @param attrs        资源文件属性
     * @param defStyleAttr 默认属性
     */
    void readFromAttr(Context context, AttributeSet attrs, int defStyleAttr) {
        // Missing attributes fall back to the slide bar default style.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.BydSlideBar, defStyleAttr, R.style.Widget_Byd_SlideBarStyle);
        // mViewStartValue is still null at this point, so the icon is always accepted here and
        // setIcon turns it on.
        setIcon(typedArray.getDrawable(R.styleable.BydSlideBar_icon));
        setIconEnable(typedArray.getBoolean(R.styleable.BydSlideBar_iconEnable, mIconEnable));
        setPopProgressEnable(typedArray.getBoolean(R.styleable.BydSlideBar_popProgressEnable, mPopupEnable));
        setCustomThumb(typedArray.getBoolean(R.styleable.BydSlideBar_bydSlideBarCustomThumb, mIsCustomThumb));
        setCustomProgressDrawable(typedArray.getBoolean(R.styleable.BydSlideBar_bydSlideBarCustomProgressDrawable, mIsCustomProgressDr));
        // Sets the mode before initValue, which decides from it whether to build the track paint.
        setMode(typedArray.getInt(R.styleable.BydSlideBar_bydMode, mMode));
        compatibleOldParameter(typedArray);
        setProgressValue(typedArray.getString(R.styleable.BydSlideBar_bydSlideBarProgressValue));
        mMinHeight = typedArray.getDimensionPixelSize(R.styleable.BydSlideBar_android_minHeight, context.getResources().getDimensionPixelSize(R.dimen.byd_pvt_slideBar_minHT));
        mMinWidth = typedArray.getDimensionPixelSize(R.styleable.BydSlideBar_android_minWidth, context.getResources().getDimensionPixelSize(R.dimen.byd_pvt_slideBar_minWH));
        mOrientation = typedArray.getInt(R.styleable.BydSlideBar_android_orientation, HORIZONTAL);

        // The attribute drawable is kept as the default thumb even when it is not given to the
        // framework, because drawThumb paints it itself.
        mThumb = typedArray.getDrawable(R.styleable.BydSlideBar_android_thumb);
        mDefaultThumb = mThumb;
        if (null != mThumb) {
            if (mIsCustomThumb) {
                setThumb(mThumb);
            }
        }
        mProgressDrawable = typedArray.getDrawable(R.styleable.BydSlideBar_android_progressDrawable);
        if (null != mProgressDrawable) {
            setProgressDrawable(mProgressDrawable);
        }
        typedArray.recycle();
    }

    /**
     * 兼容原先接口，接口参数变为弃用状态，不影响后续应用层接入。
     *
     * @param typedArray 资源属性
     */
    void compatibleOldParameter(TypedArray typedArray) {
        // The newer end-value attribute wins, and the legacy max-value attribute is used only when
        // the newer one is empty or missing.
        String endValue = typedArray.getString(R.styleable.BydSlideBar_bydSlideBarEndValue);
        setViewEndValue(TextUtils.isEmpty(endValue) ? typedArray.getString(R.styleable.BydSlideBar_bydSlideBarMaxValue) : endValue);
        // The end label shows only if both the new show flag and the legacy innerProgressEnable
        // flag are true, and each defaults to whether an end text exists. For example, end text
        // "100" with neither flag set shows it, and either flag set to false hides it.
        setShowViewEndValue(
                ((typedArray.getBoolean(R.styleable.BydSlideBar_bydSlideBarShowEndValue, !TextUtils.isEmpty(mViewEndValue))
                        && typedArray.getBoolean(R.styleable.BydSlideBar_innerProgressEnable, !TextUtils.isEmpty(mViewEndValue)))));

        String startValue = typedArray.getString(R.styleable.BydSlideBar_bydSlideBarStartValue);
        // Same fallback for the start text: the new attribute first, then the legacy min-value
        // attribute.
        setViewStartValue(TextUtils.isEmpty(startValue) ? typedArray.getString(R.styleable.BydSlideBar_bydSlideBarMinValue) : startValue);
        // Both the new and the legacy show flags must hold, each defaulting to whether a start
        // text exists.
        setShowViewStartValue(
                (typedArray.getBoolean(R.styleable.BydSlideBar_bydSlideBarShowStartValue, !TextUtils.isEmpty(mViewStartValue))
                        && typedArray.getBoolean(R.styleable.BydSlideBar_bydSlideBarMinValueShow, !TextUtils.isEmpty(mViewStartValue))));
    }

    private boolean isVertical() {
        return HORIZONTAL != mOrientation;
    }

    /**
     * 解析资源属性缓存属性值备用
     *
     * @param context      上下文
     * @param attrs        资源属性
     * @param defStyleAttr 默认属性
     */
    private void initValue(Context context, AttributeSet attrs, int defStyleAttr) {
        // Registers on the superclass directly, because the overridden setOnSeekBarChangeListener
        // only stores the external listener.
        super.setOnSeekBarChangeListener(this);
        mLastUiMode = context.getResources().getConfiguration().uiMode;

        // The explicit style is looked up under the vertical or horizontal theme attribute to
        // match the orientation that was already read.
        mExplicitStyleId = ViewUtil.getCurrentWidgetExplicitStyle(context, attrs, isVertical() ? R.attr.sysVerticalSlideBarSt : R.attr.sysSlideBarSt);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.BydSlideBarHelper, defStyleAttr, R.style.Widget_Byd_SlideBarStyle);
        mDefaultTextSize = typedArray.getDimensionPixelSize(R.styleable.BydSlideBarHelper_bydPvtSlideBarDefaultTextSize,
                context.getResources().getDimensionPixelSize(R.dimen.byd_pvt_font_size_body_1));
        mIconSize = typedArray.getDimensionPixelSize(R.styleable.BydSlideBarHelper_bydPvtSlideBarIconSize, context.getResources().getDimensionPixelSize(R.dimen.byd_pvt_slideBar_iconSize));
        // Defaults to 0, so the track, thumb and texts touch the view edges unless the style sets
        // an inset.
        mBgInnerPadding = typedArray.getDimensionPixelSize(R.styleable.BydSlideBarHelper_bydPvtSlideBarBgInnerPadding, 0);
        mPopProgressBg = typedArray.getDrawable(R.styleable.BydSlideBarHelper_bydPvtSlideBarPopupBg);
        mPopupOffsetY = typedArray.getDimensionPixelOffset(R.styleable.BydSlideBarHelper_bydPvtSlideBarPopupOffsetY, context.getResources().getDimensionPixelSize(R.dimen.byd_pvt_slideBar_popup_offsetY));
        mDefaultTextColor = typedArray.getColor(R.styleable.BydSlideBarHelper_bydPvtSlideBarDefaultTextColor, context.getResources().getColor(R.color.sys_color_secondary, context.getTheme()));
        mInnerTextColor = typedArray.getColor(R.styleable.BydSlideBarHelper_bydPvtSlideBarInnerTextColor, context.getResources().getColor(R.color.sys_color_secondary_dark, context.getTheme()));
        mDefaultTextDisabledColor = typedArray.getColor(R.styleable.BydSlideBarHelper_bydPvtSlideBarDefaultTextDisabledColor, context.getResources().getColor(R.color.byd_pvt_black_900_50, context.getTheme()));
        mInnerTextDisabledColor = typedArray.getColor(R.styleable.BydSlideBarHelper_bydPvtSlideBarInnerTextDisabledColor, context.getResources().getColor(R.color.byd_pvt_white_900_50, context.getTheme()));
        mInnerViewHPadding = typedArray.getDimensionPixelSize(R.styleable.BydSlideBarHelper_bydPvtSlideBarInnerViewPadding,
                context.getResources().getDimensionPixelSize(R.dimen.byd_pvt_slideBar_inner_view_padding));
        // The layout must inflate to a TextView root, because initPopupText and later code cast
        // the content view to TextView.
        mPopViewLayoutId = typedArray.getResourceId(R.styleable.BydSlideBarHelper_bydPvtSlideBarPopLayout, R.layout.byd_slidebar_popup_tv);
        mFocusedThumb = typedArray.getDrawable(R.styleable.BydSlideBarHelper_bydPvtSlideBarThumbFocusedBg);
        mProgressColor = typedArray.getColor(R.styleable.BydSlideBarHelper_bydPvtSlideBarProgressColor,
                context.getResources().getColor(R.color.byd_pvt_container5_bg_dark));
        mProgressDisabledColor = typedArray.getColor(R.styleable.BydSlideBarHelper_bydPvtSlideBarProgressDisabledColor,
                context.getResources().getColor(R.color.byd_pvt_gray_E6EBF5_23));
        mProgressFocusColor = typedArray.getColor(R.styleable.BydSlideBarHelper_bydPvtSlideBarProgressFocusedColor,
                context.getResources().getColor(R.color.byd_pvt_slide_bar_progress_focused_bg_dark));
        mProgressRadius = typedArray.getDimensionPixelSize(R.styleable.BydSlideBarHelper_bydPvtSlideBarRadius,
                context.getResources().getDimensionPixelSize(R.dimen.sys_border_radius_s));
        mStrokeWidth = typedArray.getDimensionPixelSize(R.styleable.BydSlideBarHelper_bydPvtSlideBarStrokeWidth,
                context.getResources().getDimensionPixelSize(R.dimen.byd_expanded_pvt_slideBar_stroke_width));
        mStrokeFocusColor = typedArray.getColor(R.styleable.BydSlideBarHelper_bydPvtSlideBarStrokeColor,
                context.getResources().getColor(R.color.sys_gray_50));
        mDisabledThumb = typedArray.getDrawable(R.styleable.BydSlideBarHelper_bydPvtSlideBarThumbDisabled);
        // Enables the disabled-state recoloring in setEnabled and onConfigurationChanged.
        mIsTluc = typedArray.getBoolean(R.styleable.BydSlideBarHelper_isTluc, false);

        // Vertical bars build no paints or popup, since onDraw returns right after the framework
        // draw for them.
        if (!isVertical()) {
            // 初始化滑滑块
            initThumb(context, typedArray);
            // 初始化前后文字显示
            initInnerText(context, typedArray);
            // 初始化popupwindow
            initPopupText();
            // setMode may already have built the track paint; here it is built only when the mode
            // is not the no-track mode.
            if (mMode != SLIDE_BAR_MODE.WITHOUT_PROGRESSBAR) {
                // 初始化滑滑轨
                initProgressRect(context);
            }
            initStrokeRect();
        }
        typedArray.recycle();
    }

    /**
     * 前后文字相关初始化
     *
     * @param context    上下文
     * @param typedArray 资源属性
     */
    private void initInnerText(Context context, TypedArray typedArray) {
        mInnerTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        mInnerTextPaint.setAntiAlias(true);
        mInnerTextPaint.setStyle(Paint.Style.FILL);
        // Reads the inner text color attribute again, with a different fallback color than the one
        // cached in mInnerTextColor.
        mInnerTextPaint.setColor(typedArray.getColor(R.styleable.BydSlideBarHelper_bydPvtSlideBarInnerTextColor, context.getColor(R.color.sys_color_secondary)));
        mInnerTextPaint.setTextSize(mDefaultTextSize);
    }

    /**
     * 初始化popup
     */
    private void initPopupText() {
        Log.d(TAG, "initPopupText: ");
        // Builds the popup once. It does nothing when the popup is disabled, already exists, or
        // the bar is vertical.
        if (mPopupEnable && (null == mPopupView) && !isVertical()) {
            Log.d(TAG, "initPopupText: popupTextView init");
            // Inflated without a parent, since a PopupWindow holds the view.
            TextView popupTextView = (TextView) LayoutInflater.from(mContext).inflate(mPopViewLayoutId, null);
            mPopupView = new PopupWindow(popupTextView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The dismiss animator acts on the popup's content view.
            mProgressDismissAnimator = BydWidgetAnimatorUtil.getSlideBarTextAnimator(mPopupView.getContentView());
            mProgressDismissAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationCancel(Animator animation) {
                    super.onAnimationCancel(animation);
                    Log.d(TAG, "initPopupText: onAnimationCancel");
                    // Resets alpha to 1 before dismissing, so the next show starts fully opaque
                    // whether the fade ran to the end or was cut short.
                    if (null != mPopupView) {
                        ((TextView) mPopupView.getContentView()).setAlpha(1f);
                        mPopupView.dismiss();
                        Log.d(TAG, "initPopupText: onAnimationCancel dismiss");
                    }
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    Log.d(TAG, "initPopupText: onAnimationEnd");
                    if (null != mPopupView) {
                        ((TextView) mPopupView.getContentView()).setAlpha(1f);
                        mPopupView.dismiss();
                        Log.d(TAG, "initPopupText: onAnimationEnd dismiss");
                    }
                }
            });
        }
    }

    /**
     * 滑块相关初始化
     *
     * @param context    上下文
     * @param typedArray 资源属性
     */
    void initThumb(Context context, TypedArray typedArray) {
        // Thumb width drives thumb placement, the track's right edge and the slide distance.
        mThumbWidth = typedArray.getDimensionPixelSize(R.styleable.BydSlideBarHelper_bydPvtSlideBarThumbWidth,
                context.getResources().getDimensionPixelSize(R.dimen.byd_pvt_slideBar_thumb_width));
        mThumbTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        mThumbTextPaint.setAntiAlias(true);
        mThumbTextPaint.setStyle(Paint.Style.FILL);
        // The thumb label color comes from the default text color attribute, with the inverse
        // system color as fallback.
        mThumbTextPaint.setColor(typedArray.getColor(R.styleable.BydSlideBarHelper_bydPvtSlideBarDefaultTextColor,
                context.getResources().getColor(R.color.sys_inverseColor_default, context.getTheme())));
        mThumbTextPaint.setTextSize(mDefaultTextSize);
    }

    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener onSeekBarChangeListener) {
        // Only the external listener is replaced. Calling this with null stops forwarding but
        // keeps this view's own popup and thumb handling.
        this.mListener = onSeekBarChangeListener;
    }

    /**
     * 设置icon
     *
     * @param icon drawable
     */
    public synchronized void setIcon(Drawable icon) {
        // Ignored while a start text is set, because the icon and the start text share the left
        // slot, and drawIcon also hides the icon while the start text is shown.
        if (!TextUtils.isEmpty(mViewStartValue)) {
            return;
        }
        if (mIcon != icon) {
            mIcon = icon;
            initIconBounds();
            // Passing null clears the icon but leaves mIconEnable unchanged, because setIconEnable
            // returns early when there is no icon.
            setIconEnable(true);
        }
    }

    /**
     * 设置icon显示,默认不显示备用。
     *
     * @param iconEnable 是否使能
     */
    public synchronized void setIconEnable(boolean iconEnable) {
        // Has no effect until an icon exists, so the enable flag cannot be set ahead of setIcon.
        if (mIcon != null) {
            if (mIconEnable != iconEnable) {
                this.mIconEnable = iconEnable;
                invalidate();
            }
        }
    }

    public boolean getIconEnable() {
        return this.mIconEnable;
    }

    public synchronized void setCustomProgressDrawable(boolean isCustomProgressDrawable) {
        this.mIsCustomProgressDr = isCustomProgressDrawable;
    }

    public synchronized void setCustomThumb(boolean isCustomThumb) {
        this.mIsCustomThumb = isCustomThumb;
    }

    /**
     * 设置滑动条start值是否显示
     *
     * @param showViewStartValue True or false.
     */
    public synchronized void setShowViewStartValue(boolean showViewStartValue) {
        // Redraws only when the flag actually changes.
        if (mIsStartValueShow != showViewStartValue) {
            mIsStartValueShow = showViewStartValue;
            invalidate();
        }
    }

    /**
     * 设置滑动条前前驱字符串信息
     *
     * @param text 字符串
     */
    public synchronized void setViewStartValue(CharSequence text) {
        // Any text, even null or empty, turns the start label on. The draw step still skips empty
        // text.
        mViewStartValue = text;
        if (!mIsStartValueShow) {
            setShowViewStartValue(true);
        }
    }

    /**
     * 设置滑动条前前驱字符串信息
     *
     * @param resourceId 字符串资源ID
     */
    public synchronized void setViewStartValue(@StringRes int resourceId) {
        setViewStartValue(mContext.getString(resourceId));
    }


    /**
     * 设置滑动条后驱字符串信息
     *
     * @param text 字符串
     */
    public synchronized void setViewEndValue(CharSequence text) {
        // Same rule as the start text: setting any value turns the end label on.
        this.mViewEndValue = text;
        if (!mIsEndValueShow) {
            setShowViewEndValue(true);
        }
    }

    public synchronized void setViewEndValue(@StringRes int text) {
        setViewEndValue(mContext.getString(text));
    }

    public synchronized void setProgressValue(CharSequence text) {
        // No redraw is requested. The new label appears on the next draw, and in the popup on the
        // next progress change.
        this.mProgressValue = text;
    }


    /**
     * 设置滑动条改变进度值或者触发改变popupWindow是否显示
     */
    public synchronized void setPopProgressEnable(boolean popProgress) {
        // Disabling dismisses a showing popup and drops the reference. Re-enabling builds a new
        // popup through initPopupText.
        if (mPopupEnable != popProgress) {
            // Enabling builds the popup through initPopupText, which is still skipped for vertical
            // bars. Disabling dismisses a showing popup and drops the reference.
            mPopupEnable = popProgress;
            if (mPopupEnable) {
                initPopupText();
            } else {
                if (null != mPopupView && mPopupView.isShowing()) {
                    mPopupView.dismiss();
                }
                mPopupView = null;
            }
        }
    }

    /**
     * 设置滑动条end值是否显示
     *
     * @param innerProgressEnable True or false.
     */
    public synchronized void setInnerProgressEnable(boolean innerProgressEnable) {
        // Kept for older callers; the end label flag is the only thing it controls.
        setShowViewEndValue(innerProgressEnable);
    }

    public synchronized void setShowViewEndValue(boolean isShowEndValue) {
        if (mIsEndValueShow != isShowEndValue) {
            mIsEndValueShow = isShowEndValue;
        }
    }

    public synchronized void setPopProgressLayoutType(int layoutType) {
        // Pass -1 to leave the popup window type unchanged.
        this.mPopProgressLayoutType = layoutType;
    }

    /**
     * icon边界尺寸
     */
    private void initIconBounds() {
        if (null == mIcon) {
            return;
        }

        // A square of mIconSize, placed past both insets and centered vertically on the track. For
        // example, padding 4, horizontal padding 16, height 48 and icon 24 give mActualHeight 40
        // and the rectangle (20, 12, 44, 36).
        Rect rect = new Rect(mBgInnerPadding + mInnerViewHPadding, mBgInnerPadding + mActualHeight / 2 - mIconSize / 2,
                mBgInnerPadding + mInnerViewHPadding + mIconSize, mBgInnerPadding + mActualHeight / 2 + mIconSize / 2);
        mIcon.setBounds(rect);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mWidth = w;
        // Every vertical position depends on this value, so icon bounds are recomputed right after
        // it changes.
        mActualHeight = h - 2 * mBgInnerPadding;
        initIconBounds();
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        // Vertical bars pass height and width to setMeasuredDimension in swapped order. For
        // AT_MOST specs the minimums are applied first, and an EXACTLY spec uses its size
        // directly.
        if (isVertical()) {
            if (MeasureSpec.AT_MOST == heightSpecMode) {
                height = Math.max(height, mMinHeight);
            }
            if (MeasureSpec.AT_MOST == widthSpecMode) {
                width = Math.max(width, mMinWidth);
            }
            int heightMeasure = (MeasureSpec.EXACTLY == heightSpecMode) ? heightSpecSize : height;
            int widthMeasure = (MeasureSpec.EXACTLY == widthSpecMode) ? widthSpecSize : width;
            // If either spec is UNSPECIFIED, the superclass measurement stays as it is.
            if ((MeasureSpec.UNSPECIFIED != heightSpecMode) && (MeasureSpec.UNSPECIFIED != widthSpecMode)) {
                setMeasuredDimension(heightMeasure, widthMeasure);
            }
        } else {
            // Horizontal bars only enforce the minimums. For example, a measured width of 150 with
            // a minimum of 200 becomes 200.
            setMeasuredDimension(Math.max(width, mMinWidth), Math.max(height, mMinHeight));
        }
    }

    /**
     * 获取当前进度实时百分比
     *
     * @return 百分比
     */
    private float getScale() {
        // Returns the fraction of the range covered by the progress, or 0 when max is not above
        // min. For example, min 0, max 100 and progress 25 give 0.25.
        int min = getMin();
        int max = getMax() - min;
        return max > 0 ? (getProgress() - min) / (float) max : 0;
    }


    /**
     * 设置滑块位置
     *
     * @param w            控件总宽度
     * @param thumb        滑块drawable
     * @param scale        百分比
     * @param isFillBounds 是否填充滑块宽高
     */
    private void setThumbPos(int w, Drawable thumb, float scale, boolean isFillBounds) {
        if (null == thumb) {
            return;
        }
        // The fill step sets only the vertical extent that is kept; its left and right are
        // overwritten just below.
        if (isFillBounds) {
            thumb.setBounds(getPaddingStart(), getPaddingTop() + mBgInnerPadding,
                    mThumbWidth, mActualHeight - getPaddingBottom() - getPaddingTop() + mBgInnerPadding);
        }
        // Space the thumb can travel once both insets and its own width are removed. For example,
        // width 300, inset 4 and thumb 40 give 252, so a scale of 0.5 gives 126.5, rounded to 126,
        // and thumb bounds 130 to 170.
        int available = w - getPaddingStart() - getPaddingEnd() - (2 * mBgInnerPadding) - mThumbWidth;
        int thumbPos = (int) (scale * available + 0.5f);
        Rect bounds = thumb.getBounds();
        thumb.setBounds(thumbPos + mBgInnerPadding,
                bounds.top, thumbPos + mBgInnerPadding + mThumbWidth, bounds.bottom);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // The framework draws first, so this class's track, labels, thumb and outline paint over
        // any framework drawables.
        super.onDraw(canvas);
        if (isVertical()) {
            return;
        }

        // The call order sets the stacking: track, labels, icon, thumb, then outline on top.
        drawProgress(canvas);
        // 滑动条前驱 字符串显示部分
        drawViewStartValue(canvas, mIsStartValueShow);
        // 滑动条后驱 字符串显示部分
        drawViewEndValue(canvas, mIsEndValueShow);
        // 滑动条icon显示部分
        drawIcon(canvas);
        // 滑动条滑块绘制
        drawThumb(canvas, !mIsCustomThumb);
        // 滑动条轮廓绘制
        drawStroke(canvas, (!mIsCustomThumb));

    }

    private void drawProgress(Canvas canvas) {
        if (mMode == SLIDE_BAR_MODE.WITHOUT_PROGRESSBAR) {
            return;
        }
        // The track fill reaches past the left edge of the thumb by one thumb width. It is clamped
        // to the view width minus twice the inset, which is 292 for a width of 300 and an inset of
        // 4.
        float rectRight = getSlideDistance() + mThumbWidth;
        if (rectRight > getWidth() - 2 * mBgInnerPadding) {
            rectRight = getWidth() - 2 * mBgInnerPadding;
        }
        canvas.save();
        if (withProgressMode()) {
            // The track starts at the inset and spans mActualHeight vertically.
            mProgressRect.set(mBgInnerPadding, mBgInnerPadding, rectRight, mActualHeight + mBgInnerPadding);
            canvas.drawRoundRect(mProgressRect, mProgressRadius, mProgressRadius, mProgressPaint);
        }
        canvas.restore();
    }

    private void initProgressRect(Context context) {
        mProgressRect = new RectF();
        mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mProgressPaint.setColor(mProgressColor);
        mProgressPaint.setAntiAlias(true);
        mProgressPaint.setStyle(Paint.Style.FILL);
    }

    private float getSlideDistance() {
        // The slide distance is the same travel space as in setThumbPos, scaled by the position in
        // the range. For example, width 300, thumb 40, inset 4 and progress 50 of 0 to 100 give
        // 126.
        return (float) (getWidth() - mThumbWidth - 2 * mBgInnerPadding) * (getProgress() - getMin()) / (float) (getMax() - getMin());
    }

    /**
     * 前驱部分处理逻辑
     *
     * @param canvas 画布
     */
    protected void drawViewStartValue(Canvas canvas) {
        drawViewStartValue(canvas, mIsStartValueShow);
    }

    /**
     * 前驱部分处理逻辑
     *
     * @param canvas            画布
     * @param showViewStartText 是否显示
     */
    @SuppressLint("NewApi")
    protected void drawViewStartValue(Canvas canvas, boolean showViewStartText) {
        // Fills mTempRect first, so drawProgressText can center the text by its height. The start
        // label sits at both insets from the left.
        if (showViewStartText && !TextUtils.isEmpty(mViewStartValue)) {
            mInnerTextPaint.getTextBounds(mViewStartValue.toString(), 0, mViewStartValue.length(), mTempRect);
            float progressTextWidth = mInnerViewHPadding + mBgInnerPadding;
            drawProgressText(canvas, progressTextWidth, mViewStartValue);
        }
    }

    /**
     * 绘制滑块
     *
     * @param canvas 画布
     * @param enable 是否绘制
     */
    void drawThumb(Canvas canvas, boolean enable) {
        if (enable) {
            // Bounds are reset on every draw, so the thumb follows progress and mThumb swaps take
            // effect without extra calls.
            setThumbPos(getWidth(), mThumb, getScale(), enable);
            if (mThumb != null) {
                final int saveCount = canvas.save();
                mThumb.draw(canvas);
                canvas.restoreToCount(saveCount);
                if (needUpdateThumbProgressValue() && !TextUtils.isEmpty(mProgressValue)) {
                    mThumbTextPaint.getTextBounds(mProgressValue.toString(), 0, mProgressValue.length(), mTempRect);
                    // Centers the label on the thumb. For example, thumb left 130, thumb width 40
                    // and text width 20 put the text at x 140.
                    float textPosAtThumbX = mThumb.getBounds().left + mThumbWidth / 2f - mTempRect.width() / 2;
                    canvas.save();
                    // Moves the origin to the track's vertical center, so a baseline of half the
                    // text height roughly centers the glyphs.
                    canvas.translate(0, mActualHeight / 2 + mBgInnerPadding);
                    canvas.drawText(mProgressValue.toString(), textPosAtThumbX, mTempRect.height() / 2f, mThumbTextPaint);
                    canvas.restore();
                }
            }
        }
    }

    /**
     * 是否更新滑块进度值，默认展示
     * <p>
     * 展示条件有两种:
     * 1.滑动条控件进行了拖动，弹出进度弹框，弹框消失时则展示滑块进度值
     * 2.滑动条控件未进行拖动，则默认展示滑块进度值
     *
     * @return 默认为true 展示进度值
     */
    boolean needUpdateThumbProgressValue() {
        // Hides the thumb label only while it is suppressed and the popup is disabled, missing or
        // showing. Once the popup has been dismissed, the label returns even during a drag.
        if (!mIsThumbTextShow && ((null == mPopupView) || !mPopupEnable || mPopupView.isShowing())) {
            return false;
        }
        return true;
    }

    /**
     * 绘制slidebar icon
     *
     * @param canvas 画布
     */
    private void drawIcon(Canvas canvas) {
        // The icon is hidden whenever the start label flag is on, even if the start text is empty.
        if ((null != mIcon) && mIconEnable && !mIsStartValueShow) {
            mIcon.draw(canvas);
        }
    }

    /**
     * 后驱文本处理逻辑
     *
     * @param canvas          画布
     * @param showViewEndText 是否显示
     */
    @SuppressLint("NewApi")
    void drawViewEndValue(Canvas canvas, boolean showViewEndText) {
        if (showViewEndText && !TextUtils.isEmpty(mViewEndValue)) {
            mInnerTextPaint.getTextBounds(mViewEndValue.toString(), 0, mViewEndValue.length(), mTempRect);
            // Right-aligns the end label. For example, width 300, horizontal padding 16, text
            // width 30 and inset 4 give x 250.
            float progressTextWidth = mWidth - mInnerViewHPadding - mTempRect.width() - mBgInnerPadding;
            drawProgressText(canvas, progressTextWidth, mViewEndValue);
        }
    }

    /**
     * 绘制进度内部值
     *
     * @param canvas           画布
     * @param progressTextPosX x轴坐标
     * @param innerText        内部文字
     */
    private void drawProgressText(Canvas canvas, float progressTextPosX, CharSequence innerText) {
        final int saveCount = canvas.save();
        // Vertical placement relies on mTempRect, which the caller filled for this same text.
        canvas.translate(0, mActualHeight / 2);
        canvas.drawText(innerText.toString(), progressTextPosX, mTempRect.height() / 2f + mBgInnerPadding, mInnerTextPaint);
        canvas.restoreToCount(saveCount);
    }

    /**
     * 刷新popText进度值
     */
    private void refreshPopProgressText() {
        // Returns when the bar is vertical, there is no popup, or there is no label. Otherwise the
        // text is updated even while the popup is already showing.
        if (isVertical() || null == mPopupView || TextUtils.isEmpty(mProgressValue)) {
            return;
        }
        TextView textView = (TextView) mPopupView.getContentView();
        textView.setText(mProgressValue);
        if (!mPopupView.isShowing() && mIsTouched) {
            if (mPopProgressLayoutType != -1) {
                mPopupView.setWindowLayoutType(mPopProgressLayoutType);
            }
            // The content is measured with unspecified specs to get its wrap size before the
            // window exists.
            textView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
            int popupWidth = textView.getMeasuredWidth();
            int popupHeight = textView.getMeasuredHeight();
            int[] location = new int[2];
            this.getLocationInWindow(location);
            // Centers the popup over the whole view, not over the thumb, and places it above the
            // view by its height plus the offset. For example, x 100, width 300 and popup width 60
            // give 220; y 500, offset 10 and height 40 give 450.
            mPopupView.showAtLocation(this, Gravity.NO_GRAVITY, location[0] + this.getWidth() / 2 - popupWidth / 2, location[1] - (mPopupOffsetY + popupHeight));
        }
    }

    /**
     * 恢复隐藏progress部分UI
     *
     * @param isNeedAnimator 是否需要动画
     */
    private void progressUpdateInNegativeSituation(boolean isNeedAnimator) {
        Log.d(TAG, "progressUpdateInNegativeSituation");
        if (!mIsThumbTextShow) {
            mIsThumbTextShow = true;
        }
        if ((null != mPopupView) && mPopupView.isShowing()) {
            Log.d(TAG, "progressUpdateInNegativeSituation mPopupView isShowing");
            // With the animation, the fade's end listener dismisses the popup. Without it, the
            // animator utility's end method is called instead.
            if (isNeedAnimator) {
                Log.d(TAG, "progressUpdateInNegativeSituation startAnimator");
                BydWidgetAnimatorUtil.startAnimator(mProgressDismissAnimator);
            } else {
                BydWidgetAnimatorUtil.endAnimator(mProgressDismissAnimator);
            }
        }
        invalidate();
    }


    /**
     * 隐藏progress部分UI
     *
     * @param seekBar 滑动条
     */
    private void progressUpdateInPositiveSituation(SeekBar seekBar) {
        // mIsTouched reflects the event that reached onTouchEvent before the superclass ran, so
        // the label is hidden only when tracking starts on a move event.
        if (mIsTouched) {
            mIsThumbTextShow = false;
        }
        // Cuts short any fade still running from the previous drag, so it cannot dismiss the popup
        // of the new one.
        BydWidgetAnimatorUtil.endAnimator(mProgressDismissAnimator);
        // On expanded screens, bars not tagged with the horizontal tag take focus, which lets
        // onFocusChanged recolor them; all others just redraw.
        if (!(BydCommonSlideBar.HORIZONTAL_TAG.equals(seekBar.getTag())) && ViewUtil.isExpandedScreen(mScreenType)) {
            requestFocus();
        } else {
            invalidate();
        }
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // A window that becomes GONE stops the fade at once.
        if (View.GONE == visibility) {
            BydWidgetAnimatorUtil.endAnimator(mProgressDismissAnimator);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        Log.d(TAG, "setEnabled: enabled = " + enabled);
        if (!enabled) {
            // 立即停止动画 恢复滑块进度值。
            progressUpdateInNegativeSituation(false);
            if (null != mPopupView && mPopupView.isShowing()) {
                Log.d(TAG, "setEnabled: mPopupView dismiss");
                mPopupView.dismiss();
            }
            // Only bars flagged through the isTluc attribute switch to disabled colors and the
            // disabled thumb.
            if (mIsTluc) {
                if (null != mThumbTextPaint) {
                    mThumbTextPaint.setColor(mDefaultTextDisabledColor);
                }
                if (null != mInnerTextPaint) {
                    mInnerTextPaint.setColor(mInnerTextDisabledColor);
                }
                if (null != mProgressPaint) {
                    mProgressPaint.setColor(mProgressDisabledColor);
                }
                mThumb = mDisabledThumb;
                // setThumb also passes the thumb to the framework, in addition to drawThumb
                // painting it.
                setThumb(mThumb);
            }
        } else {
            if (mIsTluc) {
                if (null != mThumbTextPaint) {
                    mThumbTextPaint.setColor(mDefaultTextColor);
                }
                if (null != mInnerTextPaint) {
                    mInnerTextPaint.setColor(mInnerTextColor);
                }
                if (null != mProgressPaint) {
                    mProgressPaint.setColor(mProgressColor);
                }
                // Re-enabling restores the default thumb, not the focused one, even if the view
                // has focus.
                mThumb = mDefaultThumb;
                setThumb(mThumb);
            }
        }
    }

    @Override
    public Parcelable onSaveInstanceState() {
        // Only the six visibility and customization flags are filled in. Progress itself is left
        // to the superclass state.
        Parcelable superState = super.onSaveInstanceState();
        SavedState savedState = new SavedState(superState);
        savedState.iconEnable = mIconEnable;
        savedState.popProgressEnable = mPopupEnable;
        savedState.showViewEndValue = mIsEndValueShow;
        savedState.showViewStartValue = mIsStartValueShow;
        savedState.customThumb = mIsCustomThumb;
        savedState.customProgressDr = mIsCustomProgressDr;
        return savedState;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // The cast requires the state to come from this class's onSaveInstanceState.
        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        setIconEnable(savedState.iconEnable);
        setShowViewEndValue(savedState.showViewEndValue);
        // Restoring the popup flag can build or drop the popup through setPopProgressEnable.
        setPopProgressEnable(savedState.popProgressEnable);
        setShowViewStartValue(savedState.showViewStartValue);
        setCustomThumb(savedState.customThumb);
        setCustomProgressDrawable(savedState.customProgressDr);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The new uiMode is read from the context resources, not from the newConfig argument.
        int newUiMode = mContext.getResources().getConfiguration().uiMode;
        // Nothing is reapplied when the night bits are unchanged and no theme was requested.
        if ((mLastUiMode & Configuration.UI_MODE_NIGHT_MASK) == (newUiMode & Configuration.UI_MODE_NIGHT_MASK)
                && 0 == mThemeId) {
            return;
        }

        mLastUiMode = newUiMode;
        if (0 != mThemeId) {
            // The requested theme is applied once and then cleared, so later plain configuration
            // changes compare night bits only.
            mContext.setTheme(mThemeId);
            mThemeId = 0;
        }

        // Without an explicit style, only the stored uiMode and theme are updated.
        if (0 == mExplicitStyleId) {
            return;
        }
        // Both attribute sets are resolved from the explicit style against the context's current
        // theme.
        TypedArray typedArray = mContext.getTheme().obtainStyledAttributes(mExplicitStyleId, R.styleable.BydSlideBarHelper);
        TypedArray iconTheme = mContext.getTheme().obtainStyledAttributes(mExplicitStyleId, R.styleable.BydSlideBar);


        if (null != mInnerTextPaint) {
            mInnerTextPaint.setColor(
                    typedArray.getColor(R.styleable.BydSlideBarHelper_bydPvtSlideBarInnerTextColor,
                            mContext.getResources().getColor(R.color.sys_color_secondary,
                                    mContext.getTheme())));
        }

        mProgressColor = typedArray.getColor(R.styleable.BydSlideBarHelper_bydPvtSlideBarProgressColor,
                mContext.getResources().getColor(R.color.byd_pvt_container5_bg_dark));
        if (null != mProgressPaint) {
            mProgressPaint.setColor(mProgressColor);
        }

        if (mPopupEnable && (null != mPopupView) && !isVertical()) {
            TextView popupTextView = (TextView) mPopupView.getContentView();
            mPopProgressBg = typedArray.getDrawable(R.styleable.BydSlideBarHelper_bydPvtSlideBarPopupBg);
            if (null != mPopProgressBg) {
                popupTextView.setBackground(mPopProgressBg);
            }
            // The popup text color is set from a fixed color resource, not from the style.
            popupTextView.setTextColor(mContext.getResources().getColor(R.color.byd_pvt_white_900_90));
        }

        Drawable progressDrawable = iconTheme.getDrawable(R.styleable.BydSlideBar_android_progressDrawable);
        if (null != progressDrawable) {
            // The old bounds are copied onto the new drawable so it draws in place before the next
            // layout.
            Rect rect = getProgressDrawable().getBounds();
            setProgressDrawable(progressDrawable);
            getProgressDrawable().setBounds(rect);
        }

        // The thumb goes back to the style's default. The focus and disabled branches below may
        // replace it, and setThumb runs only in the disabled branch.
        mDefaultThumb = iconTheme.getDrawable(R.styleable.BydSlideBar_android_thumb);
        mThumb = mDefaultThumb;


        if (null != mThumbTextPaint) {
            mThumbTextPaint.setColor(
                    typedArray.getColor(R.styleable.BydSlideBarHelper_bydPvtSlideBarDefaultTextColor,
                            mContext.getResources().getColor(R.color.sys_inverseColor_default,
                                    mContext.getTheme())));
        }

        if (ViewUtil.isExpandedScreen(mScreenType) && (!isVertical())) {
            mProgressFocusColor = typedArray.getColor(R.styleable.BydSlideBarHelper_bydPvtSlideBarProgressFocusedColor,
                    mContext.getResources().getColor(R.color.byd_pvt_slide_bar_progress_focused_bg_dark));
            mFocusedThumb = typedArray.getDrawable(R.styleable.BydSlideBarHelper_bydPvtSlideBarThumbFocusedBg);
            mStrokeFocusColor = typedArray.getColor(R.styleable.BydSlideBarHelper_bydPvtSlideBarStrokeColor,
                    mContext.getResources().getColor(R.color.sys_gray_50));
            // Checks the stored flag as well as hasFocus(), so a bar that gained focus through
            // onFocusChanged keeps its focus colors after a theme switch.
            if (hasFocus() || mHasFocus) {
                if (null != mStrokePaint) {
                    mStrokePaint.setColor(mStrokeFocusColor);
                }
                if (null != mProgressPaint) {
                    mProgressPaint.setColor(mProgressFocusColor);
                }
                mThumb = mFocusedThumb;
            }
        }

        // Disabled colors are applied last, so they override the default and focus colors set
        // above.
        if (!isEnabled() && mIsTluc) {
            if (null != mThumbTextPaint) {
                mThumbTextPaint.setColor(mDefaultTextDisabledColor);
            }
            if (null != mInnerTextPaint) {
                mInnerTextPaint.setColor(mInnerTextDisabledColor);
            }
            if (null != mProgressPaint) {
                mProgressPaint.setColor(mProgressDisabledColor);
            }
            mThumb = mDisabledThumb;
            setThumb(mThumb);
        }

        invalidate();
        // Both arrays are recycled only after every read above.
        typedArray.recycle();
        iconTheme.recycle();
    }

    public void onConfigurationChanged(Configuration newConfiguration, int themeId) {
        // Stores the theme for onConfigurationChanged, which applies it even if night mode has not
        // changed.
        mThemeId = themeId;
        onConfigurationChanged(newConfiguration);
    }

    /**
     * Corner radius shared by the track fill and the outline.
     */
    private float mProgressRadius;
    private float mStrokeWidth;
    private int mDefaultStrokeColor;
    private int mStrokeFocusColor;
    private int mStrokeColor;
    private boolean mIsTluc;

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        // Focus recoloring applies only on expanded screens. Elsewhere focus changes leave colors
        // and the thumb unchanged.
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (ViewUtil.isExpandedScreen(mScreenType)) {
            mHasFocus = focused;
            if (null != mProgressPaint) {
                // The shader is cleared so the solid focus or normal color shows.
                mProgressPaint.setShader(null);
                if (focused) {
                    mProgressPaint.setColor(mProgressFocusColor);
                } else {
                    mProgressPaint.setColor(mProgressColor);
                }
            }
            mThumb = focused ? mFocusedThumb : mDefaultThumb;
            // Unfocused bars go back to mDefaultStrokeColor.
            mStrokeColor = focused ? mStrokeFocusColor : mDefaultStrokeColor;
            if (null != mStrokePaint) {
                mStrokePaint.setColor(mStrokeColor);
            }
        }
    }

    protected void drawStroke(Canvas canvas, boolean enable) {
        if (!enable) {
            return;
        }
        // The rectangle is shrunk by one stroke width and shifted by half of it, so the stroke
        // stays inside the view. For example, width 300 and stroke 2 draw the rectangle from 1 to
        // 299.
        mStrokeRect.set(0f, 0f, getWidth() - mStrokeWidth, getHeight() - mStrokeWidth);
        final int saveCount = canvas.save();
        canvas.translate(mStrokeWidth / 2, mStrokeWidth / 2);
        canvas.drawRoundRect(mStrokeRect, mProgressRadius, mProgressRadius, mStrokePaint);
        canvas.restoreToCount(saveCount);
    }

    private void initStrokeRect() {
        mStrokeRect = new RectF();
        mStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Takes mStrokeColor as it is when initValue runs. onFocusChanged sets the color later.
        mStrokePaint.setColor(mStrokeColor);
        mStrokePaint.setStrokeWidth(mStrokeWidth);
        mStrokePaint.setAntiAlias(true);
        mStrokePaint.setStyle(Paint.Style.STROKE);
    }

    private RectF mProgressRect;
    private RectF mStrokeRect;

    /**
     * Holds one of the SLIDE_BAR_MODE values. readFromAttr sets it from the style.
     */
    private int mMode;

    /**
     * With-progressbar mode draws the filled track; without-progressbar mode skips it.
     */
    public static class SLIDE_BAR_MODE {
        static final int WITH_PROGRESSBAR = 0;
        static final int WITHOUT_PROGRESSBAR = 1;
    }

    private Paint mStrokePaint;

    protected synchronized void setMode(int mode) {
        this.mMode = mode;
        // The track paint is built lazily the first time progress mode is set, so changing mode
        // after construction still has a paint to draw with.
        if (withProgressMode() && null == mProgressRect) {
            initProgressRect(mContext);
        }
    }

    private boolean withProgressMode() {
        return mMode == SLIDE_BAR_MODE.WITH_PROGRESSBAR;
    }

    /**
     * Fields are written and read in the same fixed order. Adding a field means changing both
     * methods at the same position.
     */
    static class SavedState extends BaseSavedState {
        boolean iconEnable;

        boolean showViewEndValue;
        boolean popProgressEnable;
        boolean showViewStartValue;
        boolean customThumb;
        boolean customProgressDr;
        int currentProgress;

        SavedState(Parcelable superState) {
            super(superState);
        }

        /**
         * Constructor called from {@link #CREATOR}
         */
        public SavedState(Parcel in) {
            super(in);
            // Reads in exactly the order writeToParcel writes, after the superclass state.
            iconEnable = in.readBoolean();

            showViewEndValue = in.readBoolean();
            popProgressEnable = in.readBoolean();
            showViewStartValue = in.readBoolean();
            customThumb = in.readBoolean();
            customProgressDr = in.readBoolean();
            currentProgress = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            // The superclass state is written first, matching super(in) in the reading
            // constructor.
            super.writeToParcel(out, flags);
            out.writeBoolean(iconEnable);

            out.writeBoolean(showViewEndValue);
            out.writeBoolean(popProgressEnable);
            out.writeBoolean(showViewStartValue);
            out.writeBoolean(customThumb);
            out.writeBoolean(customProgressDr);
            out.writeInt(currentProgress);
        }

        /**
         * Required by Parcelable so the framework can rebuild this state from a Parcel.
         */
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
