/*
 * Vertical slide bar built on BydCommonSlideBar. It measures itself to at least a configured
 * minimum width and height, draws an optional icon centred near its bottom edge, and overlays a
 * TextView that shows the progress, or a custom progress string, while the user drags. The inner
 * bar's seek callbacks run through onProgressChanged, onStartTrackingTouch and
 * onStopTrackingTouch. These forward to an optional OnSlideBarChangeListener and show the text.
 * Stopping posts a 300 ms delayed runnable that starts the dismiss animator, and that animator
 * hides the text when it ends or is cancelled. When ViewUtil.isExpandedScreen holds, D-pad up and
 * down step the progress. Unless isTluc is set, a mask view covers the bar while it is disabled. A
 * night-mode or theme change re-reads the text colour and mask drawable.
 */
package com.fenvevia.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.fenvevia.widget.utils.BydWidgetAnimatorUtil;
import com.fenvevia.widget.utils.ViewUtil;

public class BydVerticalSlideBar extends BydCommonSlideBar {
    private static final String TAG = BydVerticalSlideBar.class.getSimpleName();

    /**
     * Kept so onConfigurationChanged can re-read resources and the current theme after
     * construction.
     */
    private Context mContext;

    /**
     * Created with no looper argument, so it posts to the constructing thread's looper; it carries
     * only the delayed dismissal runnable.
     */
    private Handler mHandler;

    /**
     * Optional; while null, seek callbacks reach only the superclass and the inner progress text.
     */
    private OnSlideBarChangeListener mSlideBarListener;

    /**
     * Last size reported to onSizeChanged; initIconBounds positions the icon from these values.
     */
    private int mHeight;
    private int mWidth;

    /**
     * Floors for the measured size in onMeasure; both stay 0 when no attributes were supplied, and
     * setMinWidth only ever raises the width floor.
     */
    private int mMinWidth;
    private int mMinHeight;

    private Drawable mIcon;
    private boolean mIconEnable;

    /**
     * Gap between the icon and the bottom edge, copied from the inner bar's mInnerViewHPadding in
     * addStartPreLayout so the drawn icon and mPreLayout line up.
     */
    private int mIconOffsetY;

    /**
     * Transient flag, true while a drag or D-pad press is in progress and cleared by
     * mInnerProgressEvent; text shows only when both it and mForceInnerProgressEnable are true.
     */
    private boolean mInnerProgressEnable = false;
    private TextView mInnerProgressTv;

    private ValueAnimator mProgressDismissAnimator;

    /**
     * Only created when mIsTluc is false and null otherwise, which is why every use checks mIsTluc
     * or null first.
     */
    private View mMask;

    /* Whether the inner progress value may be shown while sliding. */
    private boolean mForceInnerProgressEnable = true;

    /**
     * Stays 0 unless loadAttribute runs with non-null attributes.
     */
    private int mScreenType = 0;

    /**
     * Only its UI_MODE_NIGHT_MASK bits are compared, so other uiMode changes do not trigger a
     * restyle.
     */
    private int mLastUiMode;
    /**
     * Style resolved from the layout; 0 means none, and then onConfigurationChanged skips
     * re-reading the text colour.
     */
    private int mExplicitStyleId;
    /**
     * Theme passed through the two-argument onConfigurationChanged; applied once and reset to 0.
     */
    private int mThemeId;
    /**
     * Read from the style in addInnerProgressTv, which the constructor runs before deciding
     * whether to add the mask.
     */
    private boolean mIsTluc = false;

    public BydVerticalSlideBar(Context context) {
        this(context, null);
    }

    public BydVerticalSlideBar(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.sysVerticalSlideBarSt);
    }

    /**
     * Order matters here: loadAttribute fills mMinWidth before setMinWidth uses it, and
     * addInnerProgressTv sets mIsTluc before the mask check.
     */
    public BydVerticalSlideBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        mLastUiMode = mContext.getResources().getConfiguration().uiMode;
        mExplicitStyleId = ViewUtil.getCurrentWidgetExplicitStyle(mContext, attrs, R.attr.sysVerticalSlideBarSt);
        loadAttribute(context, attrs);
        mHandler = new Handler();

        // Horizontal padding is forced to 0 while the vertical padding is kept.
        setPadding(0, getPaddingTop(), 0, getPaddingBottom());
        setWillNotDraw(false);

        addInnerProgressTv(context,attrs);
        if(!mIsTluc){
            addMask(context);
        }
        setMinWidth(mMinWidth);

        // Steps of 1 per key press. Being focusable in touch mode lets D-pad events reach
        // dispatchKeyEvent.
        if (ViewUtil.isExpandedScreen(mScreenType)) {
            int progressIncrement = 1;
            mSlideBar.setKeyProgressIncrement(progressIncrement);
            setFocusableInTouchMode(true);
            setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        }
    }

    /**
     * Reads text padding, colour, size and isTluc from BydSlideBarHelper, falling back to resource
     * defaults. It then adds a full-width, top-aligned TextView, offset by the padding, that stays
     * GONE until updateInnerProgress shows it.
     */
    private void addInnerProgressTv(Context context, AttributeSet attrs) {
        TypedArray ta = context.obtainStyledAttributes(attrs,R.styleable.BydSlideBarHelper,R.attr.sysVerticalSlideBarSt,R.style.Sys_SlideBar_Vertical);
        int innerViewPadding = ta.getDimensionPixelSize(R.styleable.BydSlideBarHelper_bydPvtSlideBarInnerViewPadding,
                context.getResources().getDimensionPixelSize(R.dimen.byd_pvt_slideBar_inner_view_padding));
        int defaultTextColor = ta.getColor(R.styleable.BydSlideBarHelper_bydPvtSlideBarDefaultTextColor,
                context.getResources().getColor(R.color.sys_color_default,context.getTheme()));
        int defaultTextSize = ta.getDimensionPixelSize(R.styleable.BydSlideBarHelper_bydPvtSlideBarDefaultTextSize,
                context.getResources().getDimensionPixelSize(R.dimen.byd_pvt_font_size_body_1));
        mIsTluc = ta.getBoolean(R.styleable.BydSlideBarHelper_isTluc,false);
        ta.recycle();
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = innerViewPadding;
        mInnerProgressTv = new TextView(context);
        mInnerProgressTv.setLayoutParams(lp);
        mInnerProgressTv.setGravity(Gravity.TOP);
        mInnerProgressTv.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        mInnerProgressTv.setTextColor(defaultTextColor);
        mInnerProgressTv.setTextSize(TypedValue.COMPLEX_UNIT_PX,defaultTextSize);
        mInnerProgressTv.setBackgroundColor(Color.TRANSPARENT);
        mInnerProgressTv.setVisibility(View.GONE);
        addView(mInnerProgressTv);
        mProgressDismissAnimator = BydWidgetAnimatorUtil.getSlideBarTextAnimator(mInnerProgressTv);
        // Both end and cancel restore alpha 1 and GONE, so whichever way the animator stops, the
        // text ends hidden and is opaque when next shown.
        mProgressDismissAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
                super.onAnimationCancel(animation);
                mInnerProgressTv.setAlpha(1);
                mInnerProgressTv.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                mInnerProgressTv.setAlpha(1);
                mInnerProgressTv.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Full-size overlay added after the text view, hidden until setEnabled(false) shows it.
     */
    private void addMask(Context context) {
        mMask = new View(context,null);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mMask.setLayoutParams(lp);
        Drawable maskBg = ResourcesCompat.getDrawable(context.getResources(),R.drawable.shp_pvt_vertical_slidebar_mask,context.getTheme());
        mMask.setBackground(maskBg);
        mMask.setVisibility(View.GONE);
        addView(mMask);
    }

    @Override
    public int getSlideBarLayoutId() {
        return R.layout.byd_vertical_slidebar;
    }

    @Override
    public BydSlideBar getInnerSlideBar() {
        return mContainer.findViewWithTag(VERTICAL_TAG);
    }

    /**
     * Places mPreLayout as an icon-sized square at the bottom centre, raised by mIconOffsetY, the
     * same offset initIconBounds uses for the drawn icon.
     */
    @Override
    protected void addStartPreLayout(Context context) {
        super.addStartPreLayout(context);
        mIconOffsetY = mSlideBar.mInnerViewHPadding;
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(mIconSize, mIconSize);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layoutParams.bottomMargin = mIconOffsetY;
        addView(mPreLayout, layoutParams);
    }

    /**
     * With null attrs nothing is read, so the size floors and screen type keep their zero
     * defaults. The inner-progress setting defaults to mForceInnerProgressEnable, which starts
     * true.
     */
    private void loadAttribute(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.BydSlideBar, R.attr.sysVerticalSlideBarSt, R.style.Sys_SlideBar_Vertical);
            String contentDescription = ta.getString(R.styleable.BydSlideBar_android_contentDescription);
            setContentDescription(contentDescription);
            boolean innerProgressEnable = ta.getBoolean(R.styleable.BydSlideBar_innerProgressEnable, mForceInnerProgressEnable);
            setInnerProgressEnable(innerProgressEnable);
            String progressValue = ta.getString(R.styleable.BydSlideBar_bydSlideBarProgressValue);
            setProgressValue(progressValue);

            mMinHeight = ta.getDimensionPixelSize(R.styleable.BydSlideBar_android_minHeight,
                    context.getResources().getDimensionPixelSize(R.dimen.byd_pvt_verticalSlideBar_minHT));
            mMinWidth = ta.getDimensionPixelSize(R.styleable.BydSlideBar_android_minWidth,
                    context.getResources().getDimensionPixelSize(R.dimen.byd_pvt_verticalSlideBar_minWH));

            mScreenType = ViewUtil.getScreenType(context);
            ta.recycle();

            loadSystemAttribute(context, attrs);
        }
    }

    /**
     * Example: a styled minWidth of 60 px and an adapted layout value of 72.4 give round 72, and
     * setMinWidth keeps 72; an adapted 50 leaves 60. getAttributeResourceValue yields -1 when the
     * value is not a resource reference.
     */
    @Override
    protected void loadSystemAttribute(Context context, AttributeSet attrs) {
        super.loadSystemAttribute(context, attrs);
        // an explicit android:minWidth in the layout is adapted to the screen
        int attrsCount = attrs.getAttributeCount();
        for (int i = 0; i < attrsCount; i++) {
            String attrName = attrs.getAttributeName(i);
            if ("minWidth".equals(attrName)) {
                int id = attrs.getAttributeResourceValue(i, -1);
                String value = attrs.getAttributeValue(i);
                float screenAdaptWidth = dimenPixelForAttr(context, id, value, mMinWidth);
                setMinWidth(Math.round(screenAdaptWidth));
            }
        }
    }

    /**
     * Stopping the dismiss animator when the window goes GONE leaves the text hidden through its
     * end or cancel listener.
     */
    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility == View.GONE) {
            BydWidgetAnimatorUtil.endAnimator(mProgressDismissAnimator);
        }
    }

    /**
     * When disabling, the text is hidden at once by ending the animator, and the posted dismissal
     * still runs 300 ms later.
     */
    @Override
    public void setEnabled(final boolean enabled) {
        super.setEnabled(enabled);
        if (mSlideBar != null) {
            mSlideBar.setEnabled(enabled);
            if (enabled) {
                if(!mIsTluc){
                    mMask.setVisibility(View.GONE);
                }
            } else {
                if(!mIsTluc){
                    mMask.setVisibility(View.VISIBLE);
                }
            }
        }

        if (!enabled) {
            dismissInnerProgress();
            BydWidgetAnimatorUtil.endAnimator(mProgressDismissAnimator);
        }
    }

    /**
     * Only intercepts keys when ViewUtil.isExpandedScreen holds. Up or down on ACTION_DOWN sets
     * the transient flag if it was clear; any other up or down event, including ACTION_UP,
     * schedules dismissal.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (!ViewUtil.isExpandedScreen(mScreenType)) {
            return super.dispatchKeyEvent(event);
        }

        if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN) {
            if (event.getAction() == KeyEvent.ACTION_DOWN && !mInnerProgressEnable) {
                mInnerProgressEnable = true;
            } else {
                dismissInnerProgress();
            }
        }

        // Example: progress 50 with increment 1, DPAD_DOWN sets 49 on ACTION_DOWN, and ACTION_UP
        // is consumed without a change. At progress equal to getMin the target falls below min and
        // the event goes to super.
        final int progressIncrement = mSlideBar.getKeyProgressIncrement();
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_DOWN:
                int progress = mSlideBar.getProgress() - progressIncrement;
                if (progress < getMin()) {
                    return super.dispatchKeyEvent(event);
                }
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    mSlideBar.setProgress(progress);
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_UP:
                progress = mSlideBar.getProgress() + progressIncrement;
                if (progress > getMax()) {
                    return super.dispatchKeyEvent(event);
                }
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    mSlideBar.setProgress(progress);
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                // Left and right return false without reaching super, so the bar does not handle
                // them.
                return false;
            default:
                return super.dispatchKeyEvent(event);
        }
    }

    /**
     * A wrap-content (AT_MOST) spec is replaced by the exact minimum, and the result is then
     * floored. Example: AT_MOST 400 with mMinHeight 300 measures 300; EXACTLY 200 measures 200,
     * then is raised to 300.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int measureWidth = widthMeasureSpec;
        int measureHeight = heightMeasureSpec;

        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        if (widthSpecMode == MeasureSpec.AT_MOST) {
            measureWidth = MeasureSpec.makeMeasureSpec(mMinWidth, MeasureSpec.EXACTLY);
        }
        if (heightSpecMode == MeasureSpec.AT_MOST) {
            measureHeight = MeasureSpec.makeMeasureSpec(mMinHeight, MeasureSpec.EXACTLY);
        }
        super.onMeasure(measureWidth, measureHeight);

        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        setMeasuredDimension(Math.max(width, mMinWidth), Math.max(height, mMinHeight));
    }

    @Override
    protected void onSizeChanged(int w, int h,int oldw,int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        mWidth = w;
        mHeight = h;
        initIconBounds();
    }

    /**
     * Drawing the icon after the children puts it above them.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        drawIcon(canvas);
    }

    private void drawIcon(Canvas canvas) {
        if (mIconEnable && mIcon != null) {
            mIcon.draw(canvas);
        }
    }
    /**
     * Ending the dismiss animator first stops a running dismissal from hiding the freshly set
     * text. A non-empty mProgressValue takes precedence over the numeric progress.
     */
    private void updateInnerProgress() {
        if (mForceInnerProgressEnable && mInnerProgressEnable && mInnerProgressTv != null) {
            BydWidgetAnimatorUtil.endAnimator(mProgressDismissAnimator);
            String progressStr;
            if (TextUtils.isEmpty(mSlideBar.mProgressValue)) {
                int newProgress = getProgress();
                progressStr = String.valueOf(newProgress);
            } else {
                progressStr = mSlideBar.mProgressValue.toString();
            }
            mInnerProgressTv.setVisibility(View.VISIBLE);
            mInnerProgressTv.setText(progressStr);
        }
    }
    /**
     * onStartTrackingTouch removes this callback, so a new drag within 300 ms keeps the text up.
     */
    private void dismissInnerProgress() {
        mHandler.postDelayed(mInnerProgressEvent,300);
    }

    /**
     * Clearing the flag means later progress changes show no text until the next touch or D-pad
     * press sets it again.
     */
    private final Runnable mInnerProgressEvent = () -> {
        mInnerProgressEnable = false;
        BydWidgetAnimatorUtil.startAnimator(mProgressDismissAnimator);
    };

    /**
     * Example: width 100, height 400, icon size 40, offset 16 gives bounds left 30, top 344, right
     * 70, bottom 384. Without an icon there is nothing to position.
     */
    private void initIconBounds(){
        if ( mIcon == null ) {
            return;
        }
        Rect rect = new Rect(mWidth/2 - mIconSize/2, mHeight - mIconSize - mIconOffsetY, mWidth/2 + mIconSize/2, mHeight - mIconOffsetY);
        mIcon.setBounds(rect);
    }

    /**
     * setIconEnable(true) does nothing if the icon is already enabled, so the explicit invalidate
     * still redraws the new drawable.
     */
    @Override
    public void setIcon(Drawable icon) {
        if (mIcon != icon) {
            mIcon = icon;
            initIconBounds();
            setIconEnable(true);
            invalidate();
        }
    }

    /**
     * Ignored while mIcon is null, so enabling before an icon is set has no effect.
     */
    @Override
    public void setIconEnable(boolean enable) {
        if (mIcon != null && (mIconEnable != enable)) {
            mIconEnable = enable;
            invalidate();
        }
    }

    /**
     * Sets whether the inner progress value may be shown while sliding.
     *
     * @param enable true to allow showing the inner progress value
     */
    @Override
    public void setInnerProgressEnable(boolean enable) {
        if (mForceInnerProgressEnable != enable) {
            mForceInnerProgressEnable = enable;
        }
    }

    public void setOnSlideBarChangeListener(OnSlideBarChangeListener listener) {
        mSlideBarListener = listener;
    }

    /**
     * The stored floor never shrinks. On API 29 and later the raw argument, not the stored
     * maximum, is passed to the inner bar's setMaxHeight.
     */
    public void setMinWidth(int minWidth) {
        mMinWidth = Math.max(mMinWidth, minWidth);
        if (mSlideBar != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            mSlideBar.setMaxHeight(minWidth);
        }
    }

    /**
     * Dropped when the inner bar does not exist yet; otherwise updateInnerProgress shows it in
     * place of the number.
     */
    public synchronized void setProgressValue(CharSequence progressValue) {
        if (mSlideBar != null) {
            mSlideBar.setProgressValue(progressValue);
        }
    }

    /**
     * The listener is notified before the text is updated, and only while both flags are true does
     * the text reflect the new value.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        super.onProgressChanged(seekBar, progress, fromUser);

        if (mSlideBarListener != null) {
            mSlideBarListener.onProgressChanged(this, progress, fromUser);
        }
        updateInnerProgress();
    }

    /**
     * Cancels a pending dismissal and sets the transient flag before showing the text, so a drag
     * that restarts quickly keeps it visible.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        super.onStartTrackingTouch(seekBar);

        mHandler.removeCallbacks(mInnerProgressEvent);
        mInnerProgressEnable = true;
        updateInnerProgress();

        if (mSlideBarListener != null) {
            mSlideBarListener.onStartTrackingTouch(this);
        }
    }

    /**
     * Hiding is delayed, not immediate; the listener is told right away.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        super.onStopTrackingTouch(seekBar);

        dismissInnerProgress();

        if (mSlideBarListener != null) {
            mSlideBarListener.onStopTrackingTouch(this);
        }
    }

    /**
     * Stores the icon flag, the user-level inner-progress setting (as showViewEndValue) and the
     * inner bar's progress.
     */
    @Override
    public Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        final BydSlideBar.SavedState ss = new BydSlideBar.SavedState(superState);

        ss.iconEnable = mIconEnable;
        ss.showViewEndValue = mForceInnerProgressEnable;
        ss.currentProgress = mSlideBar.getProgress();

        return ss;
    }

    /**
     * Casts without checking, so the state must come from onSaveInstanceState. The icon flag is
     * restored through setIconEnable, which ignores it if no icon is set yet.
     */
    @Override
    public void onRestoreInstanceState(Parcelable state) {
        final BydSlideBar.SavedState ss = (BydSlideBar.SavedState) state;

        super.onRestoreInstanceState(ss.getSuperState());
        setIconEnable(ss.iconEnable);
        setInnerProgressEnable(ss.showViewEndValue);
        setProgress(ss.currentProgress);

    }

    /**
     * Returns early only when the night bits are unchanged and no theme is pending. Otherwise it
     * applies any pending theme, re-reads the text colour from the explicit style, and reloads the
     * mask drawable for the current theme.
     */
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int nowMode = mContext.getResources().getConfiguration().uiMode;
        if ((mLastUiMode & Configuration.UI_MODE_NIGHT_MASK) == (nowMode & Configuration.UI_MODE_NIGHT_MASK) && (mThemeId == 0)) {
            return;
        }
        mLastUiMode = nowMode;
        if (mThemeId != 0) {
            mContext.setTheme(mThemeId);
            mThemeId = 0;
        }
        if (mExplicitStyleId != 0) {
            final Resources.Theme theme = mContext.getTheme();
            TypedArray ta = theme.obtainStyledAttributes(mExplicitStyleId, R.styleable.BydSlideBarHelper);
            int defaultTextColor = ta.getColor(R.styleable.BydSlideBarHelper_bydPvtSlideBarDefaultTextColor,
                    mContext.getResources().getColor(R.color.sys_color_default, mContext.getTheme()));
            mInnerProgressTv.setTextColor(defaultTextColor);
            ta.recycle();
        }
        if(mMask != null){
            Drawable maskBg = ResourcesCompat.getDrawable(mContext.getResources(),R.drawable.shp_pvt_vertical_slidebar_mask,mContext.getTheme());
            mMask.setBackground(maskBg);
        }

    }

    /**
     * Storing the theme id first forces the restyle even when night mode has not changed.
     */
    public void onConfigurationChanged(Configuration newConfig, int themeResId) {
        mThemeId = themeResId;
        onConfigurationChanged(newConfig);
    }

    /**
     * Mirrors the SeekBar callbacks but passes this widget instead of the inner SeekBar.
     */
    public interface OnSlideBarChangeListener {
        /**
         * progress changed
         *
         * @param slideBar slideBar
         * @param progress progress
         * @param fromUser from user touch
         */
        void onProgressChanged(BydVerticalSlideBar slideBar, int progress, boolean fromUser);

        /**
         * start tracking touch
         *
         * @param slideBar slideBar
         */
        void onStartTrackingTouch(BydVerticalSlideBar slideBar);

        /**
         * stop tracking touch
         *
         * @param slideBar slideBar
         */
        void onStopTrackingTouch(BydVerticalSlideBar slideBar);
    }
}
