package com.fenvevia.animation.scrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * HorizontalScrollView whose left and right edge effects are BydEdgeEffects: a pull past an edge moves the
 * content, and on release or fling the content springs back to rest through getSpringAnimHelper().
 */
public class BydHorizontalOverScrollView extends HorizontalScrollView {

    private BydSpringAnimHelper mSpringAnimHelper;

    public BydHorizontalOverScrollView(Context context) {
        this(context, null);
    }

    public BydHorizontalOverScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BydHorizontalOverScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mEdgeGlowLeft = BydEdgeEffectCompat.create(context, attrs, 0, this);
        mEdgeGlowRight = BydEdgeEffectCompat.create(context, attrs, 2, this);
    }

    /**
     * The springs of the scrolled child (null until a child is added).
     */
    public BydSpringAnimHelper getSpringAnimHelper() {
        if (mSpringAnimHelper == null && getChildCount() > 0) {
            mSpringAnimHelper = new BydSpringAnimHelper(getChildAt(0));
        }
        return mSpringAnimHelper;
    }
}
