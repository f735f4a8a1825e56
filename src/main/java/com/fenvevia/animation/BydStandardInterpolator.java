/*
 * Cubic Bézier timing curve whose default control points (0.25, 0.1) and (0.25, 1) rise quickly
 * after a brief slow start and finish gently.
 */
package com.fenvevia.animation;

import android.view.animation.PathInterpolator;

public class BydStandardInterpolator extends PathInterpolator {

    public BydStandardInterpolator() {
        this(0.25f, 0.1f, 0.25f, 1.0f);
    }

    public BydStandardInterpolator(float controlX1, float controlY1, float controlX2, float controlY2) {
        super(controlX1, controlY1, controlX2, controlY2);
    }
}
