/*
 * Holds the shared spring and duration constants and builds preconfigured SpringAnimation objects.
 * Each factory creates an animation for the given view and property toward finalPosition, sets its
 * spring's stiffness and damping ratio, and returns it without starting it. A null view yields
 * null, so callers must check before calling start().
 */
package com.fenvevia.animation;

import android.view.View;

import androidx.dynamicanimation.animation.DynamicAnimation;
import androidx.dynamicanimation.animation.SpringAnimation;

/**
 *功能描述：常用的spring动画常量
 */
public class BydAnimationUtils {
    // 刚度值
    public static final float SYS_SPRING_STANDARD_STIFFNESS = 400.0F;
    /**
     * The standard, overshoot and decelerate presets all use stiffness 400, so only their damping
     * ratio tells them apart.
     */
    public static final float SYS_SPRING_OVERSHOOT_STIFFNESS = 400.0F;
    public static final float SYS_SPRING_DECELERATE_STIFFNESS = 400.0F;
    /**
     * These four stiffness values repeat the ones hard-coded in BydSpringAnimation, so change both
     * places together.
     */
    public static final float SYS_SPRING_NORMAL_STIFFNESS = 438.64908F;
    public static final float SYS_SPRING_SLOW_STIFFNESS  = 246.74011F;
    public static final float SYS_SPRING_EXTRA_SLOW_STIFFNESS = 157.91367F;
    public static final float SYS_SPRING_FAST_STIFFNESS = 986.96045F;
    // 阻尼系数
    public static final float SYS_SPRING_STANDARD_DAMPING_RATIO = 1.0F;
    /**
     * 5/4.0F evaluates to 1.25 and 3/4.0F to 0.75; the float divisor avoids integer division,
     * which would give 1 and 0.
     */
    public static final float SYS_SPRING_DECELERATE_DAMPING_RATIO =5/4.0F;
    public static final float SYS_SPRING_OVERSHOOT_DAMPING_RATIO = 3/4.0F;
    public static final float SYS_SPRING_DAMPING_RATIO_NO_BOUNCY = 1.0F;
    public static final float SYS_SPRING_DAMPING_RATIO_LOW_BOUNCY_SOFT = 0.85f;
    public static final float SYS_SPRING_DAMPING_RATIO_LOW_BOUNCY_MEDIUM = 0.815f;
    public static final float SYS_SPRING_DAMPING_RATIO_OVERDAMPED_SLOW =2.0F;

    // 时长
    public static final int SYS_DURATION_EXTRA_SHORT_1  = 100;
    public static final int SYS_DURATION_EXTRA_SHORT_2 = 150;
    public static final int SYS_DURATION_SHORT_1 = 200;
    public static final int SYS_DURATION_SHORT_2 = 250;
    public static final int SYS_DURATION_STANDARD  = 300;
    public static final int SYS_DURATION_MEDIUM_1 =350;
    public static final int SYS_DURATION_MEDIUM_2 = 400;
    public static final int SYS_DURATION_LONG_1  = 500;
    public static final int SYS_DURATION_LONG_2 =750;
    public static final int SYS_DURATION_LONG_3 =1000;

    /**
     * A damping ratio of 0.75 lets the property pass finalPosition and swing back before it
     * settles.
     */
    public static SpringAnimation getOverShootSpringAnimation(View view, DynamicAnimation.ViewProperty property, float finalPosition) {
        if(view!=null) {
            SpringAnimation anim = new SpringAnimation(view, property, finalPosition);
            anim.getSpring().setStiffness(SYS_SPRING_OVERSHOOT_STIFFNESS);// 刚度值
            anim.getSpring().setDampingRatio(SYS_SPRING_OVERSHOOT_DAMPING_RATIO);/** 阻尼系数*/
            return anim;
        }else{
            return null;
        }
    }

    /**
     * A damping ratio of 1.0 reaches finalPosition without overshooting.
     */
    public static SpringAnimation getStandardSpringAnimation(View view, DynamicAnimation.ViewProperty property, float finalPosition) {
        if(view!=null) {
            SpringAnimation anim = new SpringAnimation(view, property, finalPosition);
            anim.getSpring().setStiffness(SYS_SPRING_STANDARD_STIFFNESS);// 刚度值
            anim.getSpring().setDampingRatio(SYS_SPRING_STANDARD_DAMPING_RATIO);/** 阻尼系数*/
            return anim;
        }else{
            return null;
        }
    }

    /**
     * A damping ratio of 1.25 also avoids overshoot, but at the same stiffness it approaches
     * finalPosition more slowly than the standard preset.
     */
    public static SpringAnimation getDecelerateSpringAnimation(View view, DynamicAnimation.ViewProperty property, float finalPosition) {
        if(view!=null) {
            SpringAnimation anim = new SpringAnimation(view, property, finalPosition);
            anim.getSpring().setStiffness(SYS_SPRING_DECELERATE_STIFFNESS);// 刚度值
            anim.getSpring().setDampingRatio(SYS_SPRING_DECELERATE_DAMPING_RATIO);/** 阻尼系数*/
            return anim;
        }else{
            return null;
        }
    }
}
