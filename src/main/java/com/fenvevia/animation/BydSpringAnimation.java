/*
 * Immutable pair of spring stiffness and damping ratio that callers read through the two getters
 * to configure their own spring. The constructor is private, so each instance comes from a static
 * factory that returns a new object with fixed values. Smooth presets use damping 1.0, except
 * Molasses at 2.0; Bouncy presets use 0.85 or 0.815; EffectsFast pairs damping 1.0 with the
 * highest stiffness.
 */
package com.fenvevia.animation;

public class BydSpringAnimation {
    private final float mStiffness;    // 弹簧刚度
    private final float mDampingRatio; // 阻尼系数

    private BydSpringAnimation(float stiffness, float dampingRatio) {
        mStiffness = stiffness;
        mDampingRatio = dampingRatio;
    }

    // 刚度：Stiffness越大，弹簧越硬，到达指定位置的动画时间也越短；
    // 阻尼系数：决定振荡衰减的快慢。
    // damping =0 ,震荡频率不变，振幅不再减小，没有阻尼的弹簧。
    // damping (0, 1)  ，振幅逐渐减小，物体最终回到平衡位置。这就是真正的阻尼弹簧。
    // damping =1，这里一般称为 “临界阻尼”，不再振荡。
    // damping > 1，这里一般称为 “过阻尼”，不振荡，回到平衡位置的速度更慢。
    public float getStiffness() {
        return mStiffness;
    }

    public float getDampingRatio() {
        return mDampingRatio;
    }


    /**
     * Uses the same stiffness as BydAnimationUtils.SYS_SPRING_NORMAL_STIFFNESS, and the later
     * presets repeat that class's slow, extra-slow and fast values in the same way.
     */
    public static BydSpringAnimation getSmoothFastAnimation() {
        float stiffness = 438.64908F;// 刚度值
        float dampingRatio = 1.0F;/** 阻尼系数*/
        return new BydSpringAnimation(stiffness, dampingRatio);
    }

    public static BydSpringAnimation getSmoothStandardAnimation() {
        float stiffness = 246.74011F;// 刚度值
        float dampingRatio = 1.0F;
        return new BydSpringAnimation(stiffness, dampingRatio);
    }

    public static BydSpringAnimation getSmoothSlowAnimation() {
        float stiffness = 157.91367F;
        float dampingRatio = 1.0F;
        return new BydSpringAnimation(stiffness, dampingRatio);
    }

    /**
     * Keeps the slow preset's stiffness but raises damping to 2.0, so the spring settles without
     * bounce and more slowly.
     */
    public static BydSpringAnimation getSmoothMolassesAnimation() {
        float stiffness = 157.91367F;
        float dampingRatio = 2.0F;
        return new BydSpringAnimation(stiffness, dampingRatio);
    }

    public static BydSpringAnimation getBouncyFastAnimation() {
        float stiffness = 438.64908F;
        float dampingRatio = 0.85F;
        return new BydSpringAnimation(stiffness, dampingRatio);
    }

    public static BydSpringAnimation getBouncyStandardAnimation() {
        float stiffness = 246.74011F;
        float dampingRatio = 0.85F;
        return new BydSpringAnimation(stiffness, dampingRatio);
    }


    /**
     * Its damping is lower than the other Bouncy presets (0.815 versus 0.85), so it oscillates
     * slightly more.
     */
    public static BydSpringAnimation getBouncySlowAnimation() {
        float stiffness = 157.91367F;
        float dampingRatio = 0.815F;
        return new BydSpringAnimation(stiffness, dampingRatio);
    }

    public static BydSpringAnimation getEffectsFastAnimation() {
        float stiffness = 986.96045F;
        float dampingRatio = 1.0F;
        return new BydSpringAnimation(stiffness, dampingRatio);
    }
}
