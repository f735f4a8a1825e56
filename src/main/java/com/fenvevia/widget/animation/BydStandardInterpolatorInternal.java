/*
 * Eases animation progress along a cubic Bezier curve; the default control points (0.25,0.1) and
 * (0.25,1), the CSS "ease" curve, rise quickly and finish slowly.
 */
package com.fenvevia.widget.animation;

import android.view.animation.PathInterpolator;

public class BydStandardInterpolatorInternal  extends PathInterpolator {

    public BydStandardInterpolatorInternal(){
        this(0.25f, 0.1f, 0.25f, 1f);
    }

    public BydStandardInterpolatorInternal(float controlX1, float controlY1, float controlX2, float controlY2) {
        super(controlX1, controlY1, controlX2, controlY2);
    }
}
