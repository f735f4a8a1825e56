/*
 * Caps the height of a LinearLayout. The constructors read a maxHeight dimension from XML
 * attributes. onMeasure first measures normally, then measures again at an exact height when the
 * parent allows at most some height and the first result is taller than the cap. setMaximizeHeight
 * changes the cap at runtime and asks for a new layout pass.
 */
package com.fenvevia.widget.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.fenvevia.widget.R;

/**
 * 可限制自身最大高度的LinearLayout：
 * 高度测量模式为AT_MOST且测量高度超过maxHeight时，按maxHeight重新测量。
 */

public class BydConstraintLinearLayout extends LinearLayout {
    private static final String TAG = "BydConstraintLinearLayout";
    /**
     * Cap in pixels, where 0 means no cap. It stays 0 when no attributes are given or when the
     * attribute is absent.
     */
    private int mMaxHeight = 0;

    public BydConstraintLinearLayout(Context context) {
        this(context, null);
    }

    public BydConstraintLinearLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BydConstraintLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public BydConstraintLinearLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        loadAttrs(attrs);
    }

    private void loadAttrs(AttributeSet attr) {
        if (attr == null) {
            return;
        }
        // The TypedArray is recycled right after the single value is read, so it is not kept
        // beyond this call.
        final TypedArray t = getContext().obtainStyledAttributes(attr, R.styleable.BydConstraintLinearLayout);
        mMaxHeight = t.getDimensionPixelSize(R.styleable.BydConstraintLinearLayout_maxHeight, 0);
        t.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A normal first pass is needed to learn the natural height before deciding whether to
        // clamp it.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        final int height = getMeasuredHeight();
        final int width = getMeasuredWidth();

        // Only AT_MOST specs are clamped; under EXACTLY or UNSPECIFIED the first result stands.
        // Example: with a cap of 300 and a parent at AT_MOST 800, content of 500 is measured again
        // at exactly 300.
        if (heightMode == MeasureSpec.AT_MOST && mMaxHeight != 0 && height > mMaxHeight) {
            // The minimum height wins over the cap, so with a minimum of 400 and a cap of 300 the
            // view is measured at exactly 400.
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(
                Math.max(this.getMinimumHeight(), mMaxHeight), MeasureSpec.EXACTLY));
        }

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    public void setMaximizeHeight(int maxHeight) {
        mMaxHeight = maxHeight;
        // The new cap only takes effect in the next onMeasure, which requestLayout triggers.
        requestLayout();
    }

}
