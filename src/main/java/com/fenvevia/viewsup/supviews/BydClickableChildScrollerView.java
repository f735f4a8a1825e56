/*
 * ScrollView that can route interception through an axis-bound BydInterceptHelper and measures
 * each child with its width constrained but its height left free.
 */
package com.fenvevia.viewsup.supviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

import com.fenvevia.viewsup.BydInterceptHelper;
import com.fenvevia.viewsup.BydScrollerTouchChildView;

public class BydClickableChildScrollerView extends ScrollView implements BydScrollerTouchChildView {

    private BydInterceptHelper mInterceptHelper ;

    public BydClickableChildScrollerView(Context context) {
        super(context);
    }

    public BydClickableChildScrollerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BydClickableChildScrollerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // There is no helper until setHorizontal runs, so interception falls back to ScrollView's
        // own.
        if (mInterceptHelper != null) {
            if (mInterceptHelper.onInterceptTouchEvent(ev)) {
                return true ;
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public void setHorizontal(boolean isHorizontal) {
        mInterceptHelper = new BydInterceptHelper(isHorizontal, this) ;
    }

    @Override
    protected void measureChildWithMargins(View child, int parentWidthMeasureSpec, int widthUsed, int parentHeightMeasureSpec, int heightUsed) {
        final MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();//根据当前child的childLayoutParam 来切割屏幕尺寸
        // Padding, margins and widthUsed are taken from the parent width; for example an EXACTLY
        // 1080 px parent with 20 px padding and 10 px margins on each side gives a MATCH_PARENT
        // child EXACTLY 1020 px.
        final int childWidthMeasureSpec = getChildMeasureSpec(parentWidthMeasureSpec, getPaddingLeft()
                + getPaddingRight() + lp.leftMargin + lp.rightMargin + widthUsed, lp.width);
        // A spec of 0 is UNSPECIFIED with size 0, so the child picks its own full height, and
        // parentHeightMeasureSpec and heightUsed are ignored.
        child.measure(childWidthMeasureSpec, 0);//高度传0，不约束子View的高度
    }

}
