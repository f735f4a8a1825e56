/*
 * Same press, long-press and release scaling as the base class, with one extra step for card
 * views. When the long-press enlarge starts on a BydCardView, it clears the card's mask.
 */
package com.fenvevia.widget.utils;

import android.view.View;

import com.fenvevia.widget.BydCardView;

public class BydWidgetCustomScaleAnimUtils extends BydCustomScaleAnimUtils {

    private static final String TAG = "BydWidgetCustomScaleAnimUtils";

    public BydWidgetCustomScaleAnimUtils(final View view, final boolean supportEdit) {
        super(view, supportEdit);
    }

    @Override
    public void scheduleAndPerformAnim() {
        mAnimView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        // The shared transition logic decides the state. Only the animation start for each state
        // is repeated here.
        super.transitionToNextState();
        switch (mCurrentState) {
            case BydCustomScaleAnimUtils.STATE_PRESS_ANIM_STARTED:
                if (null != mViewZoomOutAnimator) {
                    mViewZoomOutAnimator.setFloatValues(mCurrentFraction, (float) mZoomOutFactor);
                    mViewZoomOutAnimator.setDuration(500);
                    mViewZoomOutAnimator.start();
                }
                break;
            case BydCustomScaleAnimUtils.STATE_LONG_PRESS_ZOOMIN_ANIM_STARTED:
                // 长按放大时清除卡片遮罩
                if (null != mViewZoomInAnimator) {
                    mViewZoomInAnimator.setFloatValues(mCurrentFraction, (float) mZoomInFactor);
                    mViewZoomInAnimator.setDuration(200);
                    mViewZoomInAnimator.start();
                }

                // The mask is cleared right after the enlarge starts, and only when the animated
                // view is a card.
                if (mAnimView instanceof BydCardView) {
                    ((BydCardView) mAnimView).clearMaskOnZoomInForLongPress();
                }
                break;
            case BydCustomScaleAnimUtils.STATE_UP_ANIM_STARTED:
                if (null != mViewZoomInAnimator) {
                    mViewZoomInAnimator.setFloatValues(mCurrentFraction, 1f);
                    mViewZoomInAnimator.setDuration(200);
                    mViewZoomInAnimator.start();
                }
                break;
            default:
                break;
        }
    }
}
