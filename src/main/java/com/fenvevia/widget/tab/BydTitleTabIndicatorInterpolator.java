package com.fenvevia.widget.tab;

import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.google.android.material.animation.AnimationUtils;

/**
 * Places the selected-tab indicator of a BydTitleSubTabView while the selection moves from one tab
 * to the next: this base moves both edges linearly; subclasses may shape the motion.
 */
class BydTitleTabIndicatorInterpolator {

    /**
     * The indicator's rectangle for a tab: the tab's bounds, or an empty rectangle for no tab.
     */
    RectF calculateIndicatorWidthForTab(BydTitleSubTabView tabView, View tab) {
        // A null tab gives an empty rectangle at 0,0, so the indicator's edges move towards x 0 as
        // the offset moves towards that side.
        if (tab == null) {
            return new RectF();
        }
        return new RectF(tab.getLeft(), tab.getTop(), tab.getRight(), tab.getBottom());
    }

    /**
     * Sets the indicator's horizontal bounds for positionOffset (0: on startTitle, 1: on
     * endTitle), keeping its top and bottom.
     */
    void setIndicatorBoundsForOffset(BydTitleSubTabView tabView, View startTitle, View endTitle, float positionOffset,
                                     Drawable indicator) {
        RectF startIndicator = calculateIndicatorWidthForTab(tabView, startTitle);
        RectF endIndicator = calculateIndicatorWidthForTab(tabView, endTitle);
        // The casts drop fractions before interpolating. For example, a left edge going from 100
        // to 300 at offset 0.25 lands at 150.
        indicator.setBounds(AnimationUtils.lerp((int) startIndicator.left, (int) endIndicator.left, positionOffset),
                indicator.getBounds().top,
                AnimationUtils.lerp((int) startIndicator.right, (int) endIndicator.right, positionOffset),
                indicator.getBounds().bottom);
    }
}
