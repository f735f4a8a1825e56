/*
 * Builds, but does not start, an underdamped spring that pulls a view's X or Y translation back to
 * 0 after a kick of start velocity, so the view shakes toward one side and settles. The direction
 * code picks the axis and the sign of the kick, and all four named directions share one stiffness
 * and damping ratio.
 */
package com.fenvevia.viewsup.animation;

import android.view.View;

import androidx.dynamicanimation.animation.SpringAnimation;

import com.fenvevia.viewsup.R;

/**
 * 抖动动画  反弹针方向选取原则 -- 你想作用于哪个方向,你就和view在哪个方向反弹,其他的方向都是0
 */
public class BydAnimationHelper {

    /**
     * LEFT and TOP kick with the negative-named velocity, RIGHT and BOTTOM with the positive-named
     * one; any other value takes the default branch.
     */
    public static final int SHAKE_TO_LEFT = -1;
    public static final int SHAKE_TO_RIGHT = 0;
    public static final int SHAKE_TO_TOP = 1;
    public static final int SHAKE_TO_BOTTOM = 2;

    private static final float STIFFNESS_VALUE = 250f;
    /**
     * A damping ratio below 1 leaves the spring underdamped, so the view overshoots 0 and
     * oscillates before it rests.
     */
    private static final float DAMPING_VALUE = 0.25f;

    /**
     * Returns null when the view is null; the caller must call start() on the result.
     */
    public static SpringAnimation getViewShakeAnimation(View overScrollView, int shake_direction) {
        if (overScrollView != null) {
            // getDimension converts each resource to pixels for the current density, and both are
            // read whatever the direction.
            float postive_start_velocity = overScrollView.getContext().getResources().getDimension(R.dimen.byd_spring_anim_positive_start_velocity);
            float negative_start_velocity = overScrollView.getContext().getResources().getDimension(R.dimen.byd_spring_anim_negative_start_velocity);
            switch (shake_direction) {
                case SHAKE_TO_LEFT: { //target left
                    SpringAnimation animation = new SpringAnimation(overScrollView, SpringAnimation.TRANSLATION_X, 0);
                    animation.getSpring().setStiffness(STIFFNESS_VALUE);
                    animation.getSpring().setDampingRatio(DAMPING_VALUE);
                    animation.setStartVelocity(negative_start_velocity);
                    return animation;
                }
                case SHAKE_TO_RIGHT: { //target right
                    SpringAnimation animation = new SpringAnimation(overScrollView, SpringAnimation.TRANSLATION_X, 0);
                    animation.getSpring().setStiffness(STIFFNESS_VALUE);
                    animation.getSpring().setDampingRatio(DAMPING_VALUE);
                    animation.setStartVelocity(postive_start_velocity);
                    return animation;
                }
                case SHAKE_TO_BOTTOM: { //target bottom
                    SpringAnimation animation = new SpringAnimation(overScrollView, SpringAnimation.TRANSLATION_Y, 0);
                    animation.getSpring().setStiffness(STIFFNESS_VALUE);
                    animation.getSpring().setDampingRatio(DAMPING_VALUE);
                    animation.setStartVelocity(postive_start_velocity);
                    return animation;
                }
                case SHAKE_TO_TOP: { //target top
                    SpringAnimation animation = new SpringAnimation(overScrollView, SpringAnimation.TRANSLATION_Y, 0);
                    animation.getSpring().setStiffness(STIFFNESS_VALUE);
                    animation.getSpring().setDampingRatio(DAMPING_VALUE);
                    animation.setStartVelocity(negative_start_velocity);
                    return animation;
                }
                // Unknown codes get an X-axis spring with the library's default stiffness and
                // damping and no start velocity, so a view already at translation 0 stays put.
                default: {
                    return new SpringAnimation(overScrollView, SpringAnimation.TRANSLATION_X, 0);
                }
            }
        }
        return null ;
    }
}
