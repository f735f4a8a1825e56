/*
 * Decides, one touch event at a time, whether this view should take over a drag along one axis. A
 * DOWN records the start point and clears the totals. Each MOVE measures the step from the
 * previous point, adds it to a running total, and claims the drag once the step or the total
 * passes a touch-slop threshold while the chosen axis dominates. After that, every MOVE returns
 * true until UP or CANCEL clears the flag.
 */
package com.fenvevia.viewsup;

import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;

public class BydInterceptHelper {


    public static final String TAG="BydInterceptHelper";

    /**
     * 原始的 点下去时候的位置
     */
    private float mOriginalX = -1;
    private float mOriginalY = -1;

    /**
     * 每一次滑动，经过的发生的偏移量 ,刚开始初始化 -1 ，然后表示未发生过move事件。
     */
    private float mDelX = -1;
    private float mDelY = -1;
    private float mTotalX = 0;
    private float mTotalY = 0;
    /**
     * 是否已经判定为拖动
     */
    private boolean mIsBeingDragged = false;
    private boolean isHorizontal;

    private ViewGroup mView;
    private int mDefaultTouchSlop;


    public BydInterceptHelper(boolean isHorizontal) {
        this.isHorizontal = isHorizontal;
    }

    public BydInterceptHelper(boolean isHorizontal,ViewGroup view) {
        this.isHorizontal = isHorizontal;
        mView=view;
        mDefaultTouchSlop=getDefaultTouchSlop(mView.getContext());
        Log.d(BydInterceptHelper.TAG,"default touch slop: "+ mDefaultTouchSlop);
    }

    /**
     * Returns the current drag flag. Events must arrive in order starting with DOWN, because MOVE
     * measures from the point saved by the event before it. The action is compared unmasked, so
     * pointer down and up actions match no case and simply return the flag.
     */
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        final int action = ev.getAction();

        //已经发现了满足的了 滑动条件的话， 那么就直接截断 true
        if (action == MotionEvent.ACTION_MOVE && mIsBeingDragged) {
            return true;
        }

        switch (action) {
            case MotionEvent.ACTION_MOVE:

                mDelX = ev.getX() - mOriginalX;
                mDelY = ev.getY() - mOriginalY;
                mTotalX += mDelX;
                mTotalY += mDelY;
                // 在任何一个方向已经出现了 有效移动， 那么就要往真正的那一条路走下去了。
                if (isNeedIntercept(isHorizontal,mDelX,mDelY)) {
                    mIsBeingDragged = true;
                }
                // The reference point advances on every MOVE, so mDelX is the step since the last
                // event, not the distance from DOWN.
                mOriginalX = ev.getX();
                mOriginalY = ev.getY();
                break;
            // Clean up
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                mTotalX = 0;
                mTotalY = 0;
                mIsBeingDragged = false;
                break;
            case MotionEvent.ACTION_DOWN:
                mIsBeingDragged = false;
                mOriginalX = ev.getX();
                mOriginalY = ev.getY();
                mTotalX = 0;
                mTotalY = 0;
                break;
        }

        return mIsBeingDragged;
    }

    /**
     * The threshold ts is the larger of this view's system slop and the parent's slop, when the
     * parent is a BydScrollerSupportedFrameLayout. With the one-argument constructor mView is
     * null, so ts stays 0. Example, horizontal with ts 8 and steps of dx 5, dy 1: no single step
     * exceeds 8, but on the fourth MOVE the total of 20 exceeds 16, so the drag is claimed.
     */
    private boolean isNeedIntercept(boolean isHorizontal, float mDelX, float mDelY) {
        ViewParent v = mView != null ? mView.getParent() : null;
        BydScrollerSupportedFrameLayout bsf=null;
        float ts = this.mDefaultTouchSlop;
        if(v instanceof BydScrollerSupportedFrameLayout){
            bsf=(BydScrollerSupportedFrameLayout)v;
        }

        if(bsf!=null){
            ts = Math.max(ts,bsf.getScaledTouchSlop());
        }
        if(isHorizontal){
            return (Math.abs(mDelX) > ts || Math.abs(mTotalX) > 2*ts) && Math.abs(mDelX)>Math.abs(mDelY);
        }else{
            return (Math.abs(mDelY) > ts || Math.abs(mTotalY) > 2*ts) && Math.abs(mDelY)>Math.abs(mDelX);
        }
    }



    private int getDefaultTouchSlop(Context context){
        return ViewConfiguration.get(context).getScaledTouchSlop();
    }
}
