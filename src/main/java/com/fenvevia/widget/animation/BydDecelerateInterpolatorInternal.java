/*
 * Eases animation progress along a cubic Bezier curve whose default control points (0,0) and
 * (0.1,1) give a fast start that slows towards the end.
 */
package com.fenvevia.widget.animation;

import android.view.animation.PathInterpolator;

public class BydDecelerateInterpolatorInternal extends PathInterpolator {

    public BydDecelerateInterpolatorInternal(){
        this(0f, 0f, 0.1f, 1f);
    }

    public BydDecelerateInterpolatorInternal(float controlX1, float controlY1, float controlX2, float controlY2) {
        super(controlX1, controlY1, controlX2, controlY2);
    }
}
