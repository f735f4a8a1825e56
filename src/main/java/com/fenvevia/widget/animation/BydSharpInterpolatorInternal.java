/*
 * Eases animation progress along a cubic Bezier curve; the default control points (0.33,0) and
 * (0.67,1) are symmetric, so it accelerates and decelerates equally.
 */
package com.fenvevia.widget.animation;

import android.view.animation.PathInterpolator;

public class BydSharpInterpolatorInternal  extends PathInterpolator {

    public BydSharpInterpolatorInternal(){
        this(0.33f, 0f, 0.67f, 1f);
    }

    public BydSharpInterpolatorInternal(float controlX1, float controlY1, float controlX2, float controlY2) {
        super(controlX1, controlY1, controlX2, controlY2);
    }
}
