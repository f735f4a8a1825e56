/*
 * Moves a tab indicator between two titles with an elastic stretch. It takes the start and end
 * rectangles from the base class, eases the left and right edges with different sine curves, and
 * sets the blended edges on the drawable while keeping its top and bottom.
 */
package com.fenvevia.widget.tab;

import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.google.android.material.animation.AnimationUtils;

class BydTitleTabElasticIndicatorInterpolator extends  BydTitleTabIndicatorInterpolator{

    private static float decInterp(float original) {
        return (float) Math.sin(original * Math.PI / 2);
    }

    private static float accInterp(float original) {
        return (float) (1 - Math.cos(original * Math.PI / 2));
    }

    @Override
    void setIndicatorBoundsForOffset(BydTitleSubTabView tabView, View startTitle, View endTitle, float positionOffset,
                                     Drawable indicator) {
        RectF startIndicator = this.calculateIndicatorWidthForTab(tabView, startTitle);
        RectF endIndicator = this.calculateIndicatorWidthForTab(tabView, endTitle);
        float startInterp;
        float endInterp;
        // When moving right, the right edge leads with sin and the left edge lags with 1−cos. At
        // offset 0.5 they have covered about 0.71 and 0.29 of the way.
        if (startIndicator.left < endIndicator.left) {
            startInterp = accInterp(positionOffset);
            endInterp = decInterp(positionOffset);
        } else {
            startInterp = decInterp(positionOffset);
            endInterp = accInterp(positionOffset);
        }

        indicator.setBounds(AnimationUtils.lerp((int) startIndicator.left, (int) endIndicator.left, startInterp), indicator.getBounds().top, AnimationUtils.lerp((int) startIndicator.right, (int) endIndicator.right, endInterp), indicator.getBounds().bottom);
    }
}
