/*
 * Edge effect for a FrameLayout scroll view that moves the view's direct children. A pull adds an
 * offset to each child's translation, while a release or an absorbed fling is handed to the
 * BydSpringAnimHelper owned by the view. Directions 0 and 2 act on X and directions 1 and 3 act on
 * Y, with 0 and 1 pushing in the positive direction. The helper is found only when a horizontal
 * effect sits on a BydHorizontalOverScrollView or a vertical one on a BydVerticalOverScrollView.
 * In any other pairing, pulls still move the children but no spring brings them back.
 */
package com.fenvevia.animation.scrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EdgeEffect;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fenvevia.animation.utils.UiKitAnimLog;

/**
 * 边缘效果控制  <br>
 */
public class BydEdgeEffect extends EdgeEffect {
    private static final String TAG = "BydEdgeEffect";
    private int mDirection;
    private Context mContext;
    private FrameLayout mView;
    // 是否为水平方向动画（方向 0 或 2）
    private boolean isHorizonTrans;

    public BydEdgeEffect(Context context, int direction, FrameLayout view) {
        super(context);
        UiKitAnimLog.d(TAG, "BydEdgeEffect: direction=" + direction + ",  view=" + view);
        this.mContext = context;
        this.mDirection = direction;
        this.mView = view;
        isHorizonTrans = direction == 0 || direction == 2;
    }

    /**
     * attributeSet is accepted but not read.
     */
    public BydEdgeEffect(Context context, AttributeSet attributeSet, int direction, FrameLayout view) {
        super(context);
        this.mContext = context;
        this.mDirection = direction;
        this.mView = view;
        isHorizonTrans = direction == 0 || direction == 2;
    }

    /**
     * Chains to the four-argument constructor with direction 0, which counts as horizontal, and
     * with no view.
     */
    public BydEdgeEffect(@NonNull Context context) {
        this(context, null);
    }

    public BydEdgeEffect(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0, null);
    }

    /**
     * A pull moves children by half of its fraction of the view size; an absorbed fling starts the
     * spring at 0.8 times its speed.
     */
    final float OVERSCROLL_TRANSLATION_MAGNITUDE = 0.5f;
    final float FLING_TRANSLATION_MAGNITUDE = 0.8f;

    /**
     * Both pull overloads go to handlePull without calling super; displacement is not used.
     */
    @Override
    public void onPull(float deltaDistance, float displacement) {
        UiKitAnimLog.d(TAG, "onPull-1: deltaDistance=" + deltaDistance);
        handlePull(deltaDistance);
    }

    @Override
    public void onPull(float deltaDistance) {
        UiKitAnimLog.d(TAG, "onPull-2: deltaDistance=" + deltaDistance);
        handlePull(deltaDistance);
    }

    @Override
    public void onRelease() {
        UiKitAnimLog.d(TAG, "onRelease()");
        final int childCount = mView.getChildCount();
        BydSpringAnimHelper helper = getSpringAnimHelper(mView, isHorizonTrans);
        for (int i = 0; i < childCount; i++) {
            View child = mView.getChildAt(i);
            // Horizontal is chosen from the child's X translation. The helper's springs act on the
            // scroll view's (single) child, which they bring back to rest.
            if (helper != null) {
                helper.startAnim(child.getTranslationX() != 0);
            }
        }
    }

    @Override
    public void onAbsorb(int velocity) {
        UiKitAnimLog.d(TAG, "onAbsorb:  Y! velocity=" + velocity);
        // Math.abs drops the sign of velocity, so only the edge decides the direction. For
        // example, velocity -4000 on direction 3 gives -1 * 4000 * 0.8 = -3200 px/s.
        final int sign = (mDirection == 0 || mDirection == 1) ? 1 : -1;
        BydSpringAnimHelper helper = getSpringAnimHelper(mView, isHorizonTrans);
        if (helper != null) {
            // Stops both springs before starting the spring for this axis with the new velocity.
            helper.cancelAnim();
            final float translationRDelta = sign * Math.abs(velocity) * FLING_TRANSLATION_MAGNITUDE;
            helper.startAnimWithValue(isHorizonTrans, translationRDelta);
        }
    }

    /**
     * direction gives the outward sign and a negative deltaDistance (pulling back) moves children
     * back in. For example, height 800, delta 0.05, direction 1 gives +20 px.
     */
    private void handlePull(float deltaDistance) {
        final int sign = (mDirection == 0 || mDirection == 1) ? 1 : -1;
        final float finalDelta = sign * deltaDistance;
        final int childCount = mView.getChildCount();
        BydSpringAnimHelper helper = getSpringAnimHelper(mView, isHorizonTrans);
        for (int i = 0; i < childCount; i++) {
            View child = mView.getChildAt(i);
            if (helper != null) {
                // Cancels any running spring so it does not overwrite the offset set below.
                helper.cancelAnim();
            }
            if (isHorizonTrans) {
                final float translationXDelta = finalDelta * mView.getWidth() * OVERSCROLL_TRANSLATION_MAGNITUDE;
                child.setTranslationX(child.getTranslationX() + translationXDelta);

            } else {
                final float translationYDelta = finalDelta * mView.getHeight() * OVERSCROLL_TRANSLATION_MAGNITUDE;
                child.setTranslationY(child.getTranslationY() + translationYDelta);
            }

        }
    }

    /**
     * Returns null when the view type does not match the axis, for example a vertical effect on a
     * BydHorizontalOverScrollView, and the callers then skip the spring.
     */
    private BydSpringAnimHelper getSpringAnimHelper(FrameLayout view, boolean isHorizonTrans) {
        BydSpringAnimHelper result = null;
        if (isHorizonTrans && view instanceof BydHorizontalOverScrollView) {
            result = ((BydHorizontalOverScrollView) view).getSpringAnimHelper();
        } else if (!isHorizonTrans && view instanceof BydVerticalOverScrollView) {
            result = ((BydVerticalOverScrollView) view).getSpringAnimHelper();
        }
        return result;
    }
}
