/*
 * Holds two spring animations on one view, one for translationX and one for translationY, that
 * bring the view back to 0 without bouncing. Both are built once in the public constructor. With a
 * null view none are built, the start methods do nothing and cancel skips them. BydEdgeEffect
 * reaches this helper through the scroll views and calls cancelAnim during a pull, startAnim on
 * release and startAnimWithValue on an absorbed fling. The two end listeners only log the end
 * value and whether the spring was cancelled.
 */
package com.fenvevia.animation.scrollview;

import android.util.Log;
import android.view.View;

import androidx.dynamicanimation.animation.DynamicAnimation;
import androidx.dynamicanimation.animation.SpringAnimation;
import androidx.dynamicanimation.animation.SpringForce;

import com.fenvevia.animation.utils.UiKitAnimLog;

import java.util.Optional;

/**
 * 封装属性动画帮助类  <br>
 */
public class BydSpringAnimHelper {
    private static final String TAG = "BydSpringAnimHelper";
    public SpringAnimation xSpringAnimation;
    public SpringAnimation ySpringAnimation;
    private float mBydStiffness;

    private View mView;


    /**
     * Only sets the stiffness; the public constructor then supplies the view and builds the
     * springs.
     */
    private BydSpringAnimHelper() {
        // (4π)² ≈ 157.9, which is below SpringForce.STIFFNESS_LOW (200). With the spring's unit
        // mass this gives a natural frequency of 4π rad/s, which is 2 Hz.
        mBydStiffness = (float) Math.pow((Math.PI * 4), 2);
    }

    public BydSpringAnimHelper(View view) {
        this();
        UiKitAnimLog.d(TAG, "view = "+view);
        mView = view;
        initSpringAnim();
    }

    private void initSpringAnim() {
        if (null != mView) {
            xSpringAnimation = new SpringAnimation(mView, DynamicAnimation.TRANSLATION_X
            ).setSpring(new SpringForce()
                    .setFinalPosition(0f)
                    // 临界阻尼，阻尼比为1（无回弹）
                    .setDampingRatio(SpringForce.DAMPING_RATIO_NO_BOUNCY)
                    // 弹簧刚度 ,数值越大刚度越大
                    .setStiffness(mBydStiffness));

            ySpringAnimation = new SpringAnimation(mView, DynamicAnimation.TRANSLATION_Y
            ).setSpring(new SpringForce()
                    .setFinalPosition(0f)
                    // 临界阻尼，阻尼比为1（无回弹）
                    .setDampingRatio(SpringForce.DAMPING_RATIO_NO_BOUNCY)
                    // 弹簧刚度 ,数值越大刚度越大
                    .setStiffness(mBydStiffness));
        }
    }


    /**
     * Starts from the view's current translation on the chosen axis and runs toward 0.
     */
    public void startAnim(boolean isHorizonTrans) {
        UiKitAnimLog.d(TAG, " startAnim() isHorizonTrans = "+isHorizonTrans);
        if (null != mView) {
            if (isHorizonTrans) {
                getXSpringAnimation().start();
            } else {
                getYSpringAnimation().start();
            }
        }
    }

    /**
     * value is the start velocity in pixels per second. Its sign sets the direction the view first
     * moves before it returns to 0.
     */
    public void startAnimWithValue(boolean isHorizonTrans, float value) {
        UiKitAnimLog.d(TAG, " startAnimWithValue() isHorizonTrans = "+isHorizonTrans);
        if (null != mView) {
            if (isHorizonTrans) {
                getXSpringAnimation().setStartVelocity(value).start();
            } else {
                getYSpringAnimation().setStartVelocity(value).start();
            }
        }
    }


    /**
     * Stops both springs at their current values.
     */
    public void cancelAnim() {
        // 使用null安全方式处理动画取消操作
        Optional.ofNullable(xSpringAnimation).ifPresent(SpringAnimation::cancel);
        Optional.ofNullable(ySpringAnimation).ifPresent(SpringAnimation::cancel);
    }

    /**
     * Null when the helper was built without a view.
     */
    public SpringAnimation getXSpringAnimation() {
        return xSpringAnimation;
    }

    public SpringAnimation getYSpringAnimation() {
        return ySpringAnimation;
    }

    /**
     * Only logs the end value and the cancel flag.
     */
    public DynamicAnimation.OnAnimationEndListener xSpringAnimEndListener = new DynamicAnimation.OnAnimationEndListener() {
        @Override
        public void onAnimationEnd(DynamicAnimation animation, boolean canceled, float value, float velocity) {
            Log.d(TAG, " springAnimation onAnimationEnd   value = "+value + "  canceled ="+canceled);
        }
    };

    public DynamicAnimation.OnAnimationEndListener ySpringAnimEndListener = new DynamicAnimation.OnAnimationEndListener() {
        @Override
        public void onAnimationEnd(DynamicAnimation animation, boolean canceled, float value, float velocity) {
            Log.d(TAG, " springAnimation onAnimationEnd   value = "+value + "  canceled ="+canceled);
        }
    };

    public DynamicAnimation.OnAnimationEndListener getXSpringAnimEndListener() {
        return xSpringAnimEndListener;
    }

    public DynamicAnimation.OnAnimationEndListener getYSpringAnimEndListener() {
        return ySpringAnimEndListener;
    }
}
