/*
 * FrameLayout that can hand its interception decisions to a BydInterceptHelper built for one axis;
 * until setHorizontal is called it intercepts just as a plain FrameLayout does.
 */
package com.fenvevia.viewsup.supviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.fenvevia.viewsup.BydInterceptHelper;
import com.fenvevia.viewsup.BydScrollerTouchChildView;

public class BydClickableChildFrameLayout extends FrameLayout implements BydScrollerTouchChildView {

    private BydInterceptHelper mInterceptHelper ;

    public BydClickableChildFrameLayout(Context context) {
        super(context);
    }

    public BydClickableChildFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BydClickableChildFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // When the helper returns true the gesture is taken from the children, which receive
        // ACTION_CANCEL; otherwise FrameLayout's default decides.
        if (mInterceptHelper != null) {
            if (mInterceptHelper.onInterceptTouchEvent(ev)) {
                return true ;
            }
        }
        return super.onInterceptTouchEvent(ev) ;
    }

    @Override
    public void setHorizontal(boolean isHorizontal) {
        // Each call builds a new helper bound to this view and drops the old one.
        mInterceptHelper = new BydInterceptHelper(isHorizontal, this) ;
    }
}
