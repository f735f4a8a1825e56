/*
 * Cubic Bézier timing curve whose default control points (0.2, 0) and (1, 1) keep early progress
 * low and then speed up.
 */
package com.fenvevia.animation;

import android.view.animation.PathInterpolator;

public class BydAccelerateInterpolator extends PathInterpolator {

   public BydAccelerateInterpolator() {
       this(0.2f, 0.0f, 1.0f, 1.0f);
   }
    public BydAccelerateInterpolator(float controlX1, float controlY1, float controlX2, float controlY2) {
        super(controlX1, controlY1, controlX2, controlY2);
    }
}
