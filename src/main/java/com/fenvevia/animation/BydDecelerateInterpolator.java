/*
 * Cubic Bézier timing curve whose default control points (0, 0) and (0.1, 1) move fast at first
 * and ease into the end.
 */
package com.fenvevia.animation;

import android.view.animation.PathInterpolator;

public class BydDecelerateInterpolator extends PathInterpolator {

    public BydDecelerateInterpolator() {
        this(0.0f, 0.0f, 0.1f, 1.0f);
    }

    public BydDecelerateInterpolator(float controlX1, float controlY1, float controlX2, float controlY2) {
        super(controlX1, controlY1, controlX2, controlY2);
    }
}
