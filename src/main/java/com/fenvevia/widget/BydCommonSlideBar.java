/*
 * Base container for a slide bar. The constructor reads the icon size, inflates the subclass's
 * layout into itself and looks up the inner BydSlideBar, which it listens to. It also inflates a
 * separate pre-layout for a leading icon view. The getSlideBarLayoutId and getInnerSlideBar hooks
 * return 0 and null here, so this class alone creates no bar. Every delegating getter and setter
 * then does nothing or returns a default (false, 0 or null), and subclasses override the hooks and
 * the empty SeekBar callbacks.
 */
package com.fenvevia.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import androidx.appcompat.content.res.AppCompatResources;

class BydCommonSlideBar extends RelativeLayout implements SeekBar.OnSeekBarChangeListener {
    private static final String TAG = "BydCommonSlideBar";

    static final String VERTICAL_TAG = "byd_widget_id_vertical_slide_bar";
    protected static final String HORIZONTAL_TAG = "byd_widget_silde_bar";
    /**
     * inflate with a non-null root attaches the views and returns that root, so this field refers
     * to this view itself.
     */
    View mContainer;
    /**
     * Inflated without a parent, so it is not part of this view until a subclass adds it, and its
     * XML root layout params are not applied.
     */
    FrameLayout mPreLayout;
    /**
     * Falls back to the byd_pvt_slideBar_iconSize dimension when the style does not set the
     * attribute.
     */
    int mIconSize;
    BydSlideBar mSlideBar;

    public BydCommonSlideBar(Context context) {
        this(context, null);
    }

    public BydCommonSlideBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BydCommonSlideBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setPadding(0, 0, 0, 0);
        // 默认属性
        initValue(context, attrs);
        // 添加SlideBar
        addSlideBar(context);
        // The lookup runs after inflation so that a subclass can find the bar among the inflated
        // views. These hooks run inside this constructor, before any subclass field initializers,
        // so overrides must not depend on subclass fields.
        mSlideBar = getInnerSlideBar();
        if (mSlideBar != null) {
            // Progress and touch-tracking callbacks reach this class, whose handlers are empty;
            // subclasses override them to react.
            mSlideBar.setOnSeekBarChangeListener(this);
        }
        // 添加前置布局
        addStartPreLayout(context);
    }

    private void initValue(Context context, AttributeSet attrs) {
        // 默认属性
        TypedArray typedArray = context.obtainStyledAttributes(
                attrs, R.styleable.BydSlideBarHelper, R.attr.sysSlideBarSt, R.style.Widget_Byd_SlideBarStyle);
        // Values come from the XML first, then the sysSlideBarSt theme attribute, then
        // Widget_Byd_SlideBarStyle.
        mIconSize = typedArray.getDimensionPixelSize(
                R.styleable.BydSlideBarHelper_bydPvtSlideBarIconSize,
                context.getResources().getDimensionPixelSize(R.dimen.byd_pvt_slideBar_iconSize)
        );

        typedArray.recycle();
    }

    protected void addStartPreLayout(Context context) {
        mPreLayout = (FrameLayout) LayoutInflater.from(context).inflate(R.layout.byd_slidebar_pre_layout, null);
    }

    private void addSlideBar(Context context) {
        // A layout id of 0 means nothing is inflated and mContainer stays null.
        if (getSlideBarLayoutId() != 0) {
            mContainer =
                    LayoutInflater.from(context).inflate(getSlideBarLayoutId(), this);
        }
    }

    protected float dimenPixelForAttr(Context context, int resourceId, String attr, float defaultValue) {
        // A resource id of zero or below means there is no dimension resource, so the raw
        // attribute string is parsed instead.
        if (resourceId <= 0) {
            return dimenString2px(context, attr, defaultValue);
        }
        return context.getResources().getDimensionPixelSize(resourceId);
    }

    private float dimenString2px(Context context, String attr, float defaultValue) {
        float px = defaultValue;
        if (null != attr) {
            try {
                // "12px" gives 12. "10dip" at density 2 gives 10 * 2 + 0.5 = 20.5, which truncates
                // to 20. Any other suffix, including "dp", keeps defaultValue.
                if (attr.endsWith("px")) {
                    px = Float.parseFloat(attr.replace("px", ""));
                } else if (attr.endsWith("dip")) {
                    float density = context.getResources().getDisplayMetrics().density;
                    double pxValue = Float.parseFloat(attr.replace("dip", "")) * density + 0.5f;
                    px = (int) pxValue;
                }
            } catch (NumberFormatException e) {
                Log.w(TAG, "dimenString2px e: " + e);
            }
        }
        return px;
    }


    protected void loadSystemAttribute(Context context, AttributeSet attrs) {
        // Attributes are matched by local name and applied in the order they appear. A SeekBar
        // clamps progress to the current max, so a progress listed before max can be cut short.
        int count = attrs.getAttributeCount();
        for (int i = 0; i < count; i++) {
            final String name = attrs.getAttributeName(i);
            switch (name) {
                case "progressDrawable": {
                    // -1 means the value is not a resource reference, and the drawable is left
                    // unchanged.
                    int value = attrs.getAttributeResourceValue(i, -1);
                    if (value != -1) {
                        setProgressDrawable(AppCompatResources.getDrawable(context, value));
                    }
                    break;
                }
                case "max": {
                    int value = attrs.getAttributeIntValue(i, 100);
                    setMax(value);
                    break;
                }
                case "min": {
                    int value = attrs.getAttributeIntValue(i, 0);
                    setMin(value);
                    break;
                }
                case "progress": {
                    int value = attrs.getAttributeIntValue(i, 0);
                    setProgress(value);
                    break;
                }
            }
        }
    }

    @Override
    public void setContentDescription(CharSequence contentDescription) {
        if (mSlideBar != null) {
            mSlideBar.setContentDescription(contentDescription);
        }
    }

    @Override
    public CharSequence getContentDescription() {
        // Falls back to the container's own description only when there is no inner bar.
        if (mSlideBar != null) {
            return mSlideBar.getContentDescription();
        }
        return super.getContentDescription();
    }

    public synchronized void setIcon(Drawable icon) {
        if (mSlideBar != null) {
            mSlideBar.setIcon(icon);
        }
    }

    public synchronized void setIconEnable(boolean enable) {
        if (mSlideBar != null) {
            mSlideBar.setIconEnable(enable);
        }
    }

    /**
     * Returns false, like the getters below that return 0 or null, whenever there is no inner bar.
     */
    public boolean getIconEnable() {
        if (mSlideBar != null) {
            return mSlideBar.getIconEnable();
        }
        return false;
    }

    public synchronized void setInnerProgressEnable(boolean enable) {
        if (mSlideBar != null) {
            mSlideBar.setInnerProgressEnable(enable);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * get BydSlideBar
     *
     * @return BydSlideBar
     */
    public BydSlideBar getSlideBar() {
        return mSlideBar;
    }

    /**
     * get BydSlideBar PreLayout
     *
     * @return FrameLayout
     */
    public FrameLayout getPreLayout() {
        return mPreLayout;
    }

    /**
     * set progress drawable
     *
     * @param drawable Drawable
     */
    public void setProgressDrawable(Drawable drawable) {
        if (mSlideBar != null) {
            mSlideBar.setProgressDrawable(drawable);
        }
    }

    /**
     * get progress drawable
     */
    public Drawable getProgressDrawable() {
        if (mSlideBar != null) {
            return mSlideBar.getProgressDrawable();
        }
        return null;
    }

    /**
     * set max value
     *
     * @param max max
     */
    public void setMax(int max) {
        if (mSlideBar != null) {
            mSlideBar.setMax(max);
        }
    }

    /**
     * get max value
     *
     * @return max value
     */
    public int getMax() {
        if (mSlideBar != null) {
            return mSlideBar.getMax();
        }
        return 0;
    }

    /**
     * set min
     *
     * @param min min
     */
    public void setMin(int min) {
        if (mSlideBar != null) {
            mSlideBar.setMin(min);
        }
    }

    /**
     * get min
     *
     * @return min
     */
    public int getMin() {
        if (mSlideBar != null) {
            return mSlideBar.getMin();
        }
        return 0;
    }

    /**
     * set progress
     *
     * @param progress progress
     */
    public void setProgress(int progress) {
        if (mSlideBar != null) {
            mSlideBar.setProgress(progress);
        }
    }

    /**
     * get progress value
     *
     * @return progress value
     */
    public int getProgress() {
        if (mSlideBar != null) {
            return mSlideBar.getProgress();
        }
        return 0;
    }

    /**
     * set a new View to the Preset layout of SlideBar.
     */
    public void setIconView(View view) {
        // A view already held as the first child is kept; any other view clears the pre-layout
        // first, so it holds at most the new view.
        if (mPreLayout != null) {
            if (mPreLayout.getChildCount() > 0) {
                if (view.equals(mPreLayout.getChildAt(0))) {
                    //view 不需要改变
                } else {
                    //old view needs to be removed first
                    mPreLayout.removeAllViews();
                }
            }
            //确保PreLayout可见
            if (mPreLayout.getVisibility() != VISIBLE) {
                mPreLayout.setVisibility(VISIBLE);
            }
            // The view is added only if it is not already a child here. A view that still belongs
            // to another parent makes addView throw IllegalStateException.
            if (view.getParent() != mPreLayout) {
                mPreLayout.addView(view);
            }
        }
    }

    public void setPreLayoutVisibility(int visibility) {
        // Uses mPreLayout without a null check, relying on the constructor having inflated it
        // through addStartPreLayout.
        mPreLayout.setVisibility(visibility);
    }

    public boolean isPreLayoutVisibility() {
        return mPreLayout.getVisibility() == VISIBLE;
    }

    /**
     * inner slide bar
     *
     * @return BydSlideBar
     */
    public BydSlideBar getInnerSlideBar() {
        // Hook for subclasses. It is called from the constructor after the layout is inflated, so
        // it can look the bar up among the inflated views.
        return null;
    }

    /**
     * slide bar layout res id
     *
     * @return layout res id
     */
    public int getSlideBarLayoutId() {
        // Hook for subclasses; a non-zero id is inflated directly into this view.
        return 0;
    }


}
