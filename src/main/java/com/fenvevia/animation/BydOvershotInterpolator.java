/*
 * Cubic Bézier timing curve whose default first control point has y 1.3, so output rises above 1
 * and then settles back at 1.
 */
package com.fenvevia.animation;

import android.view.animation.PathInterpolator;

public class BydOvershotInterpolator extends PathInterpolator {

    public BydOvershotInterpolator() {
        this(0.3f, 1.3f, 0.3f, 1.0f);
    }

    public BydOvershotInterpolator(float controlX1, float controlY1, float controlX2, float controlY2) {
        super(controlX1, controlY1, controlX2, controlY2);
    }

}
