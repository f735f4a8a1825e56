/*
 * Maps animation progress through a cubic Bezier curve; the default control points (0,0) and (1,1)
 * lie on the diagonal, so output equals input.
 */
package com.fenvevia.widget.animation;

import android.view.animation.PathInterpolator;

public class BydLinearInterpolatorInternal extends PathInterpolator {

    public BydLinearInterpolatorInternal(){
        this(0f, 0f, 1f, 1f);
    }

    public BydLinearInterpolatorInternal(float controlX1, float controlY1, float controlX2, float controlY2) {
        super(controlX1, controlY1, controlX2, controlY2);
    }
}
