/*
 * LinearLayout that can hand its interception decisions to a BydInterceptHelper built for one
 * axis; until setHorizontal is called it intercepts just as a plain LinearLayout does.
 */
package com.fenvevia.viewsup.supviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.fenvevia.viewsup.BydInterceptHelper;
import com.fenvevia.viewsup.BydScrollerTouchChildView;

public class BydClickableChildLinearLayout extends LinearLayout implements BydScrollerTouchChildView {

    private BydInterceptHelper mInterceptHelper ;
    public BydClickableChildLinearLayout(Context context) {
        super(context);
    }

    public BydClickableChildLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BydClickableChildLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // A true answer from the helper takes the gesture away from the children, which then get
        // ACTION_CANCEL; otherwise LinearLayout's default decides.
        if (mInterceptHelper != null) {
            if (mInterceptHelper.onInterceptTouchEvent(ev)) {
                return true ;
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public void setHorizontal(boolean isHorizontal) {
        // Each call builds a new helper bound to this view and drops the old one.
        mInterceptHelper = new BydInterceptHelper(isHorizontal, this) ;
    }
}
