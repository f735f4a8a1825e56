/*
 * RelativeLayout that can hand its interception decisions to a BydInterceptHelper built for one
 * axis; until setHorizontal is called it intercepts just as a plain RelativeLayout does.
 */
package com.fenvevia.viewsup.supviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.fenvevia.viewsup.BydInterceptHelper;
import com.fenvevia.viewsup.BydScrollerTouchChildView;

public class BydClickableChildRelativeLayout extends RelativeLayout implements BydScrollerTouchChildView {

    private BydInterceptHelper mInterceptHelper ;

    public BydClickableChildRelativeLayout(Context context) {
        super(context);
    }

    public BydClickableChildRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BydClickableChildRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // When the helper returns true the children lose the gesture and receive ACTION_CANCEL;
        // otherwise RelativeLayout's own logic decides.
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
