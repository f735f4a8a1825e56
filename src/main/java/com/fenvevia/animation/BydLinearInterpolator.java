/*
 * Cubic Bézier timing curve whose default control points lie on the diagonal, so output equals
 * input and speed stays constant.
 */
package com.fenvevia.animation;

import android.view.animation.PathInterpolator;

public class BydLinearInterpolator extends PathInterpolator {

   public BydLinearInterpolator() {
       this(0.0f, 0.0f, 1.0f, 1.0f);
   }
    public BydLinearInterpolator(float controlX1, float controlY1, float controlX2, float controlY2) {
        super(controlX1, controlY1, controlX2, controlY2);
    }
}
