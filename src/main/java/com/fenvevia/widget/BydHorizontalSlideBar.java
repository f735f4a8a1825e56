/*
 * A slide bar that puts an icon area at the left of an inner BydSlideBar, passes its setters and
 * SeekBar events through, and paints a rounded mask over itself while disabled. Construction
 * forces left-to-right layout, prepares the mask paint, reads icon and slide bar attributes and
 * initialises the thumb. On expanded screens it also makes the container focusable so D-pad keys
 * drive the inner bar. The overridden SeekBar callbacks pass events to a single
 * OnSlideBarChangeListener and then redraw. Night-mode or queued-theme changes refresh the mask
 * colour from the theme.
 */
package com.fenvevia.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import androidx.annotation.Nullable;

import com.fenvevia.widget.utils.ViewUtil;

/**
 * Slide Bar with a icon on the left side
 */
public class BydHorizontalSlideBar extends BydCommonSlideBar {
    private static final String TAG = "BydHorizontalSlideBar";
    private final Context mContext;
    private final int mExplicitStyleId;
    private int mThemeId;
    private int mLastUiMode;
    /**
     * Only one listener is kept: each call to setOnSeekBarChangeListener replaces the previous
     * one, and null stops notifications.
     */
    private OnSlideBarChangeListener mSlideBarListener;
    private Paint mMaskPaint;
    /**
     * Disabled-mask colour, taken from the theme attribute bydSlideBarMaskColor or from a fallback
     * colour resource.
     */
    private int mMaskColor;
    /**
     * Drawn on every dispatchDraw; while enabled it is empty, so nothing visible is painted.
     */
    private final RectF mMaskRect = new RectF();
    private int mRadius;
    /**
     * Set from the isTluc attribute; when true, setEnabled, onSizeChanged and
     * onConfigurationChanged leave the mask paint and rect untouched.
     */
    private boolean mIsTluc = false;
    /**
     * Largest max height requested so far; setMaxHeight only ever raises it.
     */
    private int mMaxHeight;
    /**
     * Set by loadAttribute only when attrs is non-null. It decides through
     * ViewUtil.isExpandedScreen whether key, focus and touch-focus handling is active.
     */
    private int mScreenType = 0;

    public BydHorizontalSlideBar(Context context) {
        this(context, null);
    }

    public BydHorizontalSlideBar(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.sysSlideBarSt);
    }

    public BydHorizontalSlideBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Forces LTR so the start-aligned icon stays on the left even in right-to-left locales.
        setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        setPadding(0, 0, 0, 0);
        // Sets up the mask colour, corner radius and paint before any attribute loading.
        initEnableMask(context);
        loadAttribute(context, attrs);
        // Uses the fixed sysSlideBarSt default style rather than defStyleAttr, so a caller's style
        // attribute does not affect the thumb or isTluc.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BydSlideBarHelper, R.attr.sysSlideBarSt,
                R.style.Widget_Byd_SlideBarStyle);
        mSlideBar.initThumb(context, a);
        mIsTluc = a.getBoolean(R.styleable.BydSlideBarHelper_isTluc, false);
        a.recycle();
        // mContext is still null during the calls above, so nothing they reach in this class may
        // rely on it.
        mContext = context;
        // mScreenType was set by loadAttribute only if attrs was non-null; otherwise the default 0
        // is checked.
        if (ViewUtil.isExpandedScreen(mScreenType)) {
            // Arrow keys then move progress one step at a time. Blocking descendant focus keeps
            // focus on this container rather than the inner bar.
            mSlideBar.setKeyProgressIncrement(1);
            setFocusableInTouchMode(true);
            setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        }
        Configuration config = context.getResources().getConfiguration();
        mLastUiMode = config.uiMode;
        mExplicitStyleId = ViewUtil.getCurrentWidgetExplicitStyle(context, attrs, R.attr.sysSlideBarSt);
    }

    private void initEnableMask(Context context) {
        TypedValue typedValue = new TypedValue();
        // With resolveRefs true, data holds the final colour; a theme without the attribute gets
        // the fallback resource.
        if (context.getTheme().resolveAttribute(R.attr.bydSlideBarMaskColor, typedValue, true)) {
            mMaskColor = typedValue.data;
        } else {
            mMaskColor = context.getColor(R.color.byd_pvt_black_900_40);
        }
        // Corner radius for the mask rectangle.
        mRadius = context.getResources().getDimensionPixelSize(R.dimen.sys_border_radius_s);
        mMaskPaint = new Paint();
        mMaskPaint.setAntiAlias(true);
        mMaskPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    public int getSlideBarLayoutId() {
        return R.layout.byd_horizontal_slidebar;
    }

    @Override
    public boolean getIconEnable() {
        return super.getIconEnable();
    }

    @Override
    public int getMax() {
        return super.getMax();
    }

    @Override
    public int getMin() {
        return super.getMin();
    }

    @Override
    public FrameLayout getPreLayout() {
        return super.getPreLayout();
    }

    @Override
    public int getProgress() {
        return super.getProgress();
    }

    @Override
    public Drawable getProgressDrawable() {
        return super.getProgressDrawable();
    }

    @Override
    public BydSlideBar getSlideBar() {
        return super.getSlideBar();
    }

    @Override
    public boolean isPreLayoutVisibility() {
        return super.isPreLayoutVisibility();
    }

    @Override
    public void setIcon(@Nullable Drawable icon) {
        super.setIcon(icon);
    }

    @Override
    public void setIconEnable(boolean isEnable) {
        super.setIconEnable(isEnable);
    }

    @Override
    public void setIconView(@Nullable View view) {
        super.setIconView(view);
    }

    @Override
    public void setMax(int max) {
        super.setMax(max);
    }

    @Override
    public void setMin(int min) {
        super.setMin(min);
    }

    @Override
    public void setPreLayoutVisibility(int visibility) {
        super.setPreLayoutVisibility(visibility);
    }

    @Override
    public void setProgress(int progress) {
        super.setProgress(progress);
    }

    @Override
    public void setProgressDrawable(Drawable d) {
        super.setProgressDrawable(d);
    }

    @Override
    public BydSlideBar getInnerSlideBar() {
        // Finds the inner bar by HORIZONTAL_TAG inside mContainer; it returns null when no child
        // carries that tag.
        return mContainer.findViewWithTag(HORIZONTAL_TAG);
    }

    @Override
    protected void addStartPreLayout(Context context) {
        super.addStartPreLayout(context);
        int size = mIconSize;
        // The start margin is the inner bar's horizontal padding plus its background padding; for
        // example, 16 and 4 give a 20px margin.
        int paddingStart = mSlideBar.mInnerViewHPadding + mSlideBar.mBgInnerPadding;
        // The icon area is an mIconSize square, pinned to the start and centred vertically.
        RelativeLayout.LayoutParams preLayoutParam = new RelativeLayout.LayoutParams(size, size);
        preLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_START);
        preLayoutParam.addRule(RelativeLayout.CENTER_VERTICAL);
        preLayoutParam.setMarginStart(paddingStart);
        addView(mPreLayout, preLayoutParam);
    }

    /**
     * Sets some property of this slide bar
     *
     * @param context The context in which to create this slide bar
     * @param attrs The attrs used to initialize the slide bar
     */
    private void loadAttribute(Context context, AttributeSet attrs) {
        // With null attrs nothing is read: the icon, mode and screen type keep their defaults, and
        // loadSystemAttribute, which dereferences attrs, is not called.
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BydSlideBar, R.attr.sysSlideBarSt,
                    R.style.Widget_Byd_SlideBarStyle);
            setIcon(a.getDrawable(R.styleable.BydSlideBar_icon));
            // The current icon-enable state is the default, so leaving out the attribute keeps the
            // superclass value.
            setIconEnable(a.getBoolean(R.styleable.BydSlideBar_iconEnable, getIconEnable()));
            setContentDescription(a.getString(R.styleable.BydSlideBar_android_contentDescription));
            mSlideBar.compatibleOldParameter(a);
            mSlideBar.readFromAttr(context, attrs, R.attr.sysSlideBarSt);
            mScreenType = ViewUtil.getScreenType(context);
            // The mode defaults to WITH_PROGRESSBAR when bydMode is absent.
            mSlideBar.setMode(a.getInt(R.styleable.BydSlideBar_bydMode, BydSlideBar.SLIDE_BAR_MODE.WITH_PROGRESSBAR));
            a.recycle();
            // Runs after the TypedArray is recycled and scans the raw attribute list instead.
            loadSystemAttribute(context, attrs);
        }
    }

    @Override
    protected void loadSystemAttribute(Context context, AttributeSet attrs) {
        super.loadSystemAttribute(context, attrs);
        // Only an attribute whose name is exactly maxHeight is acted on; all others are skipped.
        int attrCount = attrs.getAttributeCount();
        for (int i = 0; i < attrCount; i++) {
            String attrName = attrs.getAttributeName(i);
            if (!"maxHeight".equals(attrName)) {
                continue;
            }
            // Below Android Q, maxHeight is ignored entirely.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                continue;
            }

            // resId stays -1 when the value is not a resource reference, so dimenPixelForAttr gets
            // the reference, the literal text and the current mMaxHeight.
            int resId = attrs.getAttributeResourceValue(i, -1);
            String attrValue = attrs.getAttributeValue(i);
            float pixelValue = dimenPixelForAttr(context, resId, attrValue, mMaxHeight);
            // The value is rounded to whole pixels, so 40.6 becomes 41; setMaxHeight then keeps
            // the larger of this and any earlier value.
            setMaxHeight(Math.round(pixelValue));
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // While mSlideBar is unset, only the container's enabled state changes and the mask is
        // left as it was.
        if (mSlideBar == null) {
            return;
        }
        mSlideBar.setEnabled(enabled);
        if (enabled) {
            if (!mIsTluc) {
                // When enabled, a transparent paint and an empty rect make the mask draw in
                // dispatchDraw a no-op.
                mMaskPaint.setColor(mContext.getColor(android.R.color.transparent));
                mMaskRect.set(0, 0, 0, 0);
            }
        } else {
            if (!mIsTluc) {
                mMaskPaint.setColor(mMaskColor);
                // When disabled, the mask covers the measured size. Before the first measure this
                // is 0x0, which onSizeChanged later corrects.
                mMaskRect.set(0, 0, getMeasuredWidth(), getMeasuredHeight());
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A bar disabled before its first layout, or resized while disabled, gets the mask at its
        // new size.
        if (!isEnabled() && !mIsTluc) {
            mMaskPaint.setColor(mMaskColor);
            mMaskRect.set(0, 0, w, h);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        // An AT_MOST spec is replaced by an EXACTLY spec at the inner bar's minimum size, while
        // EXACTLY and UNSPECIFIED specs pass through unchanged.
        super.onMeasure(
                widthMode == MeasureSpec.AT_MOST ?
                        MeasureSpec.makeMeasureSpec(mSlideBar.mMinWidth, MeasureSpec.EXACTLY) :
                        widthMeasureSpec,
                heightMode == MeasureSpec.AT_MOST ?
                        MeasureSpec.makeMeasureSpec(mSlideBar.mMinHeight, MeasureSpec.EXACTLY) :
                        heightMeasureSpec);

        // Clamps upward, so an exact spec below the minimum still measures at the minimum; for
        // example, exactly 100 with mMinWidth 300 gives 300.
        setMeasuredDimension(Math.max(getMeasuredWidth(), mSlideBar.mMinWidth),
                Math.max(getMeasuredHeight(), mSlideBar.mMinHeight));
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (!ViewUtil.isExpandedScreen(mScreenType)) {
            return super.dispatchKeyEvent(event);
        }
        int keyCode = event.getKeyCode();
        if ((KeyEvent.KEYCODE_DPAD_LEFT == keyCode || KeyEvent.KEYCODE_DPAD_RIGHT == keyCode)
                && null != mSlideBar) {
            // Left and right keys go to the inner bar first. The event is consumed only while
            // progress is strictly between min and max; with min 0 and max 10, progress 5 consumes
            // it, but at 10 it also passes to the normal dispatch.
            mSlideBar.dispatchKeyEvent(event);
            if (mSlideBar.getProgress() < mSlideBar.getMax()
                    && mSlideBar.getProgress() > mSlideBar.getMin()) {
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children draw first, then the thumb and stroke, and the mask last so it covers the thumb
        // while disabled.
        super.dispatchDraw(canvas);
        if (mSlideBar != null) {
            mSlideBar.drawThumb(canvas, true);
            mSlideBar.drawStroke(canvas, true);
        }
        canvas.drawRoundRect(mMaskRect, mRadius, mRadius, mMaskPaint);
    }

    public synchronized void setMode(int mode) {
    }

    public void setMaxHeight(int height) {
        // A value smaller than an earlier one is ignored, so 48 then 32 leaves 48. While no
        // positive height has been requested, the stored 0 is not forwarded.
        mMaxHeight = Math.max(mMaxHeight, height);
        if (mSlideBar == null) {
            return;
        }
        if (mMaxHeight == 0) {
            return;
        }
        mSlideBar.setMaxHeight(mMaxHeight);
    }

    /**
     * This and the following setters forward to the inner bar and do nothing while mSlideBar is
     * null.
     */
    public synchronized void setCustomThumb(boolean custom) {
        if (mSlideBar == null) {
            return;
        }
        mSlideBar.setCustomThumb(custom);
    }

    public synchronized void setShowViewStartValue(boolean showViewStartValue) {
        if (mSlideBar == null) {
            return;
        }
        mSlideBar.setShowViewStartValue(showViewStartValue);
    }

    public synchronized void setShowViewEndValue(boolean showViewEndValue) {
        if (mSlideBar == null) {
            return;
        }
        mSlideBar.setShowViewEndValue(showViewEndValue);
    }

    public synchronized void setViewStartValue(CharSequence startValue) {
        if (mSlideBar == null) {
            return;
        }
        mSlideBar.setViewStartValue(startValue);
    }

    public synchronized void setViewStartValue(int resId) {
        if (mSlideBar == null) {
            return;
        }
        mSlideBar.setViewStartValue(resId);
    }

    public synchronized void setViewEndValue(CharSequence endValue) {
        if (mSlideBar == null) {
            return;
        }
        mSlideBar.setViewEndValue(endValue);
    }

    public synchronized void setViewEndValue(int resId) {
        if (mSlideBar == null) {
            return;
        }
        mSlideBar.setViewEndValue(resId);
    }

    public synchronized void setProgressValue(CharSequence progressValue) {
        if (mSlideBar == null) {
            return;
        }
        mSlideBar.setProgressValue(progressValue);
    }

    public synchronized void setPopProgressEnable(boolean popProgressEnable) {
        if (mSlideBar == null) {
            return;
        }
        mSlideBar.setPopProgressEnable(popProgressEnable);
    }

    @Override
    public synchronized void setInnerProgressEnable(boolean enable) {
        // Inner progress is shown through the end-value label, so this only toggles that label.
        setShowViewEndValue(enable);
    }

    public synchronized void setPopProgressLayoutType(int type) {
        if (mSlideBar == null) {
            return;
        }
        mSlideBar.setPopProgressLayoutType(type);
    }

    public void setOnSeekBarChangeListener(OnSlideBarChangeListener listener) {
        mSlideBarListener = listener;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // The superclass handles the event first, then the listener is told with this container as
        // the source, and the redraw moves the thumb drawn in dispatchDraw.
        super.onProgressChanged(seekBar, progress, fromUser);
        if (mSlideBarListener != null) {
            mSlideBarListener.onProgressChanged(this, progress, fromUser);
        }

        invalidate();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        super.onStartTrackingTouch(seekBar);
        if (mSlideBarListener != null) {
            mSlideBarListener.onStartTrackingTouch(this);
        }
        if (ViewUtil.isExpandedScreen(mScreenType)) {
            // On expanded screens, touching the slide bar moves focus to it
            requestFocus();
        } else {
            // On other screens, a touch only triggers a redraw.
            invalidate();
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        super.onStopTrackingTouch(seekBar);
        if (mSlideBarListener != null) {
            mSlideBarListener.onStopTrackingTouch(this);
        }

        invalidate();
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reads uiMode from the context's resources rather than from newConfig.
        int newUiMode = mContext.getResources().getConfiguration().uiMode;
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
            TypedArray attr = mContext.getTheme()
                    .obtainStyledAttributes(mExplicitStyleId, R.styleable.BydSlideBarHelper);
            invalidate();
            attr.recycle();
        }
        // The mask colour is refreshed only after a night-mode or theme change. The paint is
        // updated even while enabled, but its rect stays empty then, so nothing shows.
        TypedValue typedValue = new TypedValue();
        if (mContext.getTheme().resolveAttribute(R.attr.bydSlideBarMaskColor, typedValue, true)) {
            mMaskColor = typedValue.data;
        } else {
            mMaskColor = mContext.getColor(R.color.byd_pvt_black_900_40);
        }
        if (mMaskPaint != null && !mIsTluc) {
            mMaskPaint.setColor(mMaskColor);
        }
    }

    /**
     * onConfigurationChanged
     *
     * @param newConfig newConfig
     * @param themeId new themeId
     */
    public void onConfigurationChanged(Configuration newConfig, int themeId) {
        // Queues the theme; the single-argument handler applies it and clears it.
        mThemeId = themeId;
        onConfigurationChanged(newConfig);
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        BydSlideBar.SavedState savedState = new BydSlideBar.SavedState(superState);
        // Only the inner bar's progress is added to the saved state.
        savedState.currentProgress = mSlideBar.getProgress();

        return savedState;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // Expects a state produced by onSaveInstanceState above; any other Parcelable type throws
        // ClassCastException on this cast.
        BydSlideBar.SavedState savedState = (BydSlideBar.SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        // Progress is restored through setProgress after the superclass has restored its own
        // state.
        this.setProgress(savedState.currentProgress);
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, @Nullable Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        // Focus changes reach the inner bar only on expanded screens, where it draws its focused
        // state.
        if (ViewUtil.isExpandedScreen(mScreenType) && mSlideBar != null) {
            mSlideBar.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        }
    }

    /**
     * Callbacks that report this container, not the inner SeekBar, as the source of each event.
     */
    public interface OnSlideBarChangeListener {
        void onProgressChanged(BydHorizontalSlideBar slideBar, int progress, boolean fromUser);

        void onStartTrackingTouch(BydHorizontalSlideBar slideBar);

        void onStopTrackingTouch(BydHorizontalSlideBar slideBar);
    }
}
