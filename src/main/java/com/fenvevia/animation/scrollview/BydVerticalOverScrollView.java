package com.fenvevia.animation.scrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * ScrollView whose top and bottom edge effects are BydEdgeEffects: a pull past an edge moves the
 * content, and on release or fling the content springs back to rest through getSpringAnimHelper().
 */
public class BydVerticalOverScrollView extends ScrollView {

    private BydSpringAnimHelper mSpringAnimHelper;

    public BydVerticalOverScrollView(Context context) {
        this(context, null);
    }

    public BydVerticalOverScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BydVerticalOverScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mEdgeGlowTop = BydEdgeEffectCompat.create(context, attrs, 1, this);
        mEdgeGlowBottom = BydEdgeEffectCompat.create(context, attrs, 3, this);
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
