/*
 * Cubic Bézier timing curve whose default control points (0.33, 0) and (0.67, 1) are symmetric, so
 * it eases in and out equally.
 */
package com.fenvevia.animation;

import android.view.animation.PathInterpolator;

public class BydSharpInterpolator extends PathInterpolator {

   public BydSharpInterpolator() {
       this(0.33f, 0.0f, 0.67f, 1.0f);
   }
    public BydSharpInterpolator(float controlX1, float controlY1, float controlX2, float controlY2) {
        super(controlX1, controlY1, controlX2, controlY2);
    }
}
