/*
 * Drives a shrink-and-grow scale animation on one view through a small state machine. Each call to
 * scheduleAndPerformAnim advances the state and starts the animator for the new state. A 500 ms
 * zoom-out shrinks the view toward a factor derived from its longest side, and a 200 ms zoom-in
 * either returns it to scale 1 or, for a long press with edit support, enlarges it. Both animators
 * write into mCurrentFraction and the view's scale, so every new animation starts from wherever
 * the last one left off. endAnim snaps everything back to scale 1 and to IDLE.
 */
package com.fenvevia.widget.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.View;

import com.fenvevia.widget.animation.BydDecelerateInterpolatorInternal;
import com.fenvevia.widget.animation.BydStandardInterpolatorInternal;

/**
 * 按压/长按缩放动画工具
 */

public class BydCustomScaleAnimUtils {
    private static final String TAG = "BydCustomScaleAnimUtils";
    /**
     * States of the cycle. mCurrentState holds the current one and is public so subclasses can
     * switch on it.
     */
    private static final int STATE_IDLE = -1;
    public static final int STATE_PRESS_ANIM_STARTED = 0;
    public static final int STATE_LONG_PRESS_ZOOMIN_ANIM_STARTED = 1;
    public static final int STATE_PRESS_ANIM_ENDED = 2;
    public static final int STATE_UP_ANIM_STARTED = 3;
    public View mAnimView;
    /**
     * Target scales for the shrink and the enlarge. They stay 1 until caculateScaleAnimFactor sets
     * them in the constructor.
     */
    public double mZoomOutFactor = 1;
    public double mZoomInFactor = 1;
    private static final float ZOOM_OUT_FACTOR_1 = 6.418f;
    private static final float ZOOM_OUT_FACTOR_2 = 62.76f;
    private static final float ZOOM_IN_FACTOR_1 = -9.627f;
    private static final float ZOOM_IN_FACTOR_2 = 153.36f;
    private static final float ZOOM_OUT_FACTOR_3 = 1.779f;
    private static final float ZOOM_OUT_FACTOR_4 = 86.07f;
    private static final float ZOOM_IN_FACTOR_3 = -1.779f;
    private static final float ZOOM_IN_FACTOR_4 = 113.93f;
    private static final float PERCENT_100 = 100.0f;
    private BydDecelerateInterpolatorInternal mDecelerateInterpolator;
    private BydStandardInterpolatorInternal mStandardInterpolator;
    public ValueAnimator mViewZoomOutAnimator;
    public ValueAnimator mViewZoomInAnimator;
    /**
     * Set just before an animator is cancelled, so that its end listener (which cancel also
     * reaches) skips its follow-up step. The listener then clears the flag.
     */
    private boolean isZoomOutInterrup;
    private boolean isZoomInInterrup;
    private int mAnimViewMaxLength;
    /**
     * Bounds in pixels on the view's longest side. Lengths below the first use the first value;
     * lengths up to the second use the first curve; lengths up to the third use the second curve;
     * longer lengths are held at the third.
     */
    private int[] mMaxLengthRange = {32, 152, 620};
    private boolean isSupportEditAnim;
    public int mCurrentState = STATE_IDLE;
    /**
     * Current scale. Each animator starts from this value, so reversing mid-animation continues
     * smoothly, e.g. a release at 0.95 grows from 0.95 to 1.
     */
    public float mCurrentFraction = 1f;
    /**
     * True only while the zoom-out end listener calls scheduleAndPerformAnim, so that
     * transitionToNextState can tell a natural end from an ordinary call.
     */
    private boolean needStartZoomInAnimforLongPress = false;
    /**
     * True only inside endAnim, so that an animator ended there does not start the long-press
     * enlarge.
     */
    private boolean isEndAnimByUser = false;

    public BydCustomScaleAnimUtils(View view, boolean supportEdit) {
        this.mAnimView = view;
        this.isSupportEditAnim = supportEdit;
        // Order matters: initScaleAnim uses the interpolators, and both the factors and the pivot
        // read the view's current size. If the view has not been laid out, both sides are 0, the
        // length is treated as 32 and the pivot is (0, 0).
        caculateScaleAnimFactor();
        initInterpolator();
        initScaleAnim();
    }

    /**
     * 通过函数拟合方式计算控件缩放系数
     */
    private void caculateScaleAnimFactor() {
        // Example: a longest side of 100 px uses the first curve. ln 100 ≈ 4.605, so the shrink
        // factor is (6.418·4.605+62.76)/100 ≈ 0.923 and the enlarge factor is
        // (−9.627·4.605+153.36)/100 ≈ 1.090. At 152 both curves give about 0.950 and 1.050, so the
        // factors do not jump at that bound.
        mAnimViewMaxLength = Math.max(mAnimView.getWidth(), mAnimView.getHeight());
        if (mAnimViewMaxLength < mMaxLengthRange[0]) {
            mZoomOutFactor = (ZOOM_OUT_FACTOR_1 * Math.log(mMaxLengthRange[0]) + ZOOM_OUT_FACTOR_2)
                    / PERCENT_100;
            mZoomInFactor = (ZOOM_IN_FACTOR_1 * Math.log(mMaxLengthRange[0]) + ZOOM_IN_FACTOR_2)
                    / PERCENT_100;
        } else if (mAnimViewMaxLength >= mMaxLengthRange[0] && mAnimViewMaxLength <= mMaxLengthRange[1]) {
            mZoomOutFactor = (ZOOM_OUT_FACTOR_1 * Math.log(mAnimViewMaxLength) + ZOOM_OUT_FACTOR_2)
                    / PERCENT_100;
            mZoomInFactor = (ZOOM_IN_FACTOR_1 * Math.log(mAnimViewMaxLength) + ZOOM_IN_FACTOR_2)
                    / PERCENT_100;
        } else if (mAnimViewMaxLength > mMaxLengthRange[1] && mAnimViewMaxLength <= mMaxLengthRange[2]) {
            mZoomOutFactor = (ZOOM_OUT_FACTOR_3 * Math.log(mAnimViewMaxLength) + ZOOM_OUT_FACTOR_4)
                    / PERCENT_100;
            mZoomInFactor = (ZOOM_IN_FACTOR_3 * Math.log(mAnimViewMaxLength) + ZOOM_IN_FACTOR_4)
                    / PERCENT_100;
        } else if (mAnimViewMaxLength > mMaxLengthRange[2]) {
            // Above 620 the factors stay at their values for 620, about 0.975 and 1.025.
            mZoomOutFactor = (ZOOM_OUT_FACTOR_3 * Math.log(mMaxLengthRange[2]) + ZOOM_OUT_FACTOR_4)
                    / PERCENT_100;
            mZoomInFactor = (ZOOM_IN_FACTOR_3 * Math.log(mMaxLengthRange[2]) + ZOOM_IN_FACTOR_4)
                    / PERCENT_100;
        }
    }

    /**
     * 初始化插值器
     */
    private void initInterpolator() {
        mDecelerateInterpolator = new BydDecelerateInterpolatorInternal();
        mStandardInterpolator = new BydStandardInterpolatorInternal();
    }

    /**
     * 初始化缩放动画
     */
    private void initScaleAnim() {
        mViewZoomOutAnimator = new ValueAnimator();
        mViewZoomOutAnimator.setDuration(500);
        mViewZoomOutAnimator.setInterpolator(mDecelerateInterpolator);
        mViewZoomOutAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mCurrentFraction = (float) animation.getAnimatedValue();
                mAnimView.setScaleX(mCurrentFraction);
                mAnimView.setScaleY(mCurrentFraction);
            }
        });
        mViewZoomOutAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
            }

            @Override
            public void onAnimationPause(Animator animation) {
                super.onAnimationPause(animation);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                super.onAnimationCancel(animation);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Only a zoom-out that finished on its own, with edit support and not ended
                // through endAnim, chains directly into the long-press enlarge.
                if (isSupportEditAnim && !isZoomOutInterrup && !isEndAnimByUser) {
                    needStartZoomInAnimforLongPress = true;
                    scheduleAndPerformAnim();
                    needStartZoomInAnimforLongPress = false;
                }
                // Cleared on every end, so one interruption affects only one end callback.
                isZoomOutInterrup = false;
            }
        });

        mViewZoomInAnimator = new ValueAnimator();
        mViewZoomInAnimator.setDuration(200);
        mViewZoomInAnimator.setInterpolator(mStandardInterpolator);
        mViewZoomInAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mCurrentFraction = (float) animation.getAnimatedValue();
                mAnimView.setScaleX(mCurrentFraction);
                mAnimView.setScaleY(mCurrentFraction);

            }
        });
        mViewZoomInAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
            }

            @Override
            public void onAnimationPause(Animator animation) {
                super.onAnimationPause(animation);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                super.onAnimationCancel(animation);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // A zoom-in that finishes on its own returns the state to IDLE. The long-press
                // enlarge is the exception: it keeps the view enlarged until the next call moves
                // on to UP.
                if (!isZoomInInterrup && !isLongPressState() && mCurrentState != STATE_IDLE) {
                    transitionToTargetState(STATE_IDLE);
                }
                isZoomInInterrup = false;
            }
        });
        // The pivot is the centre, so scaling keeps the view centred. It is taken from the size at
        // construction time.
        setScalePivot();
    }

    private boolean isLongPressState() {
        return mCurrentState == STATE_LONG_PRESS_ZOOMIN_ANIM_STARTED;
    }

    /**
     * 缩放中心设置
     */
    private void setScalePivot() {
        mAnimView.setPivotX(mAnimView.getWidth() / 2f);
        mAnimView.setPivotY(mAnimView.getHeight() / 2f);
    }

    /**
     * 动画调度系统
     */
    public void scheduleAndPerformAnim() {
        // The hardware layer stays on until a transition to IDLE turns it off.
        mAnimView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        // The state advances first, and the switch then starts the animator that belongs to the
        // new state.
        transitionToNextState();
        switch (mCurrentState) {
            case STATE_IDLE:
                break;
            case STATE_PRESS_ANIM_STARTED:
                if (null != mViewZoomOutAnimator) {
                    // The shrink goes from the current scale toward the size-derived factor, so a
                    // press during the return to full size does not jump.
                    mViewZoomOutAnimator.setFloatValues(mCurrentFraction, (float) mZoomOutFactor);
                    mViewZoomOutAnimator.setDuration(500);
                    mViewZoomOutAnimator.start();
                }
                break;
            case STATE_LONG_PRESS_ZOOMIN_ANIM_STARTED:
                if (null != mViewZoomInAnimator) {
                    mViewZoomInAnimator.setFloatValues(mCurrentFraction, (float) mZoomInFactor);
                    mViewZoomInAnimator.setDuration(200);
                    mViewZoomInAnimator.start();
                }

                break;
            case STATE_PRESS_ANIM_ENDED:
                break;
            case STATE_UP_ANIM_STARTED:
                if (null != mViewZoomInAnimator) {
                    // The release animation always heads back to scale 1, from either a partial
                    // shrink or the long-press enlarge.
                    mViewZoomInAnimator.setFloatValues(mCurrentFraction, 1f);
                    mViewZoomInAnimator.setDuration(200);
                    mViewZoomInAnimator.start();
                }

                break;
            default:
                break;

        }
    }

    /**
     * 状态转移
     */
    void transitionToNextState() {
        // The cycle runs IDLE→PRESS, then PRESS→LONG_PRESS (after a natural zoom-out end with edit
        // support) or PRESS→UP, then LONG_PRESS→UP and UP→PRESS. Each step cancels the animator
        // the old state may still be running.
        switch (mCurrentState) {
            case STATE_IDLE:
                // A zoom-in still running is cancelled and flagged, so its end listener does not
                // send the new press back to IDLE.
                interruptZoomInAnim();
                transitionToTargetState(STATE_PRESS_ANIM_STARTED);
                break;
            case STATE_PRESS_ANIM_STARTED:
                interruptZoomOutAnim();
                // 支持编辑且按压动画自然结束时，转入长按放大状态
                if (isSupportEditAnim && needStartZoomInAnimforLongPress) {
                    transitionToTargetState(STATE_LONG_PRESS_ZOOMIN_ANIM_STARTED);
                } else {
                    transitionToTargetState(STATE_UP_ANIM_STARTED);
                }
                break;
            case STATE_LONG_PRESS_ZOOMIN_ANIM_STARTED:
                interruptZoomInAnim();
                transitionToTargetState(STATE_UP_ANIM_STARTED);
                break;
            case STATE_PRESS_ANIM_ENDED:
                break;
            case STATE_UP_ANIM_STARTED:
                interruptZoomInAnim();
                // A press that arrives while the view returns to full size shrinks it again from
                // the current scale.
                transitionToTargetState(STATE_PRESS_ANIM_STARTED);
                break;
            default:
                break;
        }
    }

    private void transitionToTargetState(int targetState) {
        UiKitLogUtil.d(TAG, "" + stateToString(mCurrentState) + " transitionTo-> " + stateToString(targetState));
        mCurrentState = targetState;
        // Reaching IDLE is the only place the hardware layer is turned off.
        if (mCurrentState == STATE_IDLE) {
            mAnimView.setLayerType(View.LAYER_TYPE_NONE, null);
        }
    }

    private void interruptZoomOutAnim() {
        // The flag is set before cancel because cancel also reaches the end listener, which reads
        // it.
        if (null != mViewZoomOutAnimator && (mViewZoomOutAnimator.isStarted() || mViewZoomOutAnimator.isRunning())) {
            isZoomOutInterrup = true;
            mViewZoomOutAnimator.cancel();
        }
    }

    private void interruptZoomInAnim() {
        if (null != mViewZoomInAnimator && (mViewZoomInAnimator.isStarted() || mViewZoomInAnimator.isRunning())) {
            isZoomInInterrup = true;
            mViewZoomInAnimator.cancel();
        }
    }

    /**
     * 结束动画，回归初始态
     */
    public void endAnim() {
        // Moving to IDLE first makes the zoom-in end listener skip its own transition, and it also
        // drops the hardware layer.
        if (mCurrentState != STATE_IDLE) {
            transitionToTargetState(STATE_IDLE);
        }
        isEndAnimByUser = true;
        mCurrentFraction = 1f;
        // A shrink or grow that has already finished leaves no animator to end, so the scale is
        // reset here too.
        mAnimView.setScaleX(mCurrentFraction);
        mAnimView.setScaleY(mCurrentFraction);
        // Retargeting to (1, 1) makes end() finish at scale 1 instead of at the old target.
        if (null != mViewZoomOutAnimator && (mViewZoomOutAnimator.isRunning() || mViewZoomOutAnimator.isStarted())) {
            mViewZoomOutAnimator.setFloatValues(mCurrentFraction, 1f);
            mViewZoomOutAnimator.end();
        }
        if (null != mViewZoomInAnimator && (mViewZoomInAnimator.isRunning() || mViewZoomInAnimator.isStarted())) {
            mViewZoomInAnimator.setFloatValues(mCurrentFraction, 1f);
            mViewZoomInAnimator.end();
        }
        isEndAnimByUser = false;
    }

    /**
     * 开发调试：状态转为可读字符串
     */
    private String stateToString(int value) {
        switch (value) {
            case STATE_IDLE:
                return "STATE_IDLE";
            case STATE_PRESS_ANIM_STARTED:
                return "STATE_PRESS_ANIM_STARTED";
            case STATE_LONG_PRESS_ZOOMIN_ANIM_STARTED:
                return "STATE_LONG_PRESS_ZOOMIN_ANIM_STARTED";
            case STATE_PRESS_ANIM_ENDED:
                return "STATE_PRESS_ANIM_ENDED";
            case STATE_UP_ANIM_STARTED:
                return "STATE_UP_ANIM_STARTED";
            default:
                return "UNKNOWN_STATE !!!";
        }
    }

    /**
     * 动态设置放大态是否支持编辑
     *
     * @param editable true:按住后做编辑显示
     */
    public void setSupportEdit(boolean editable) {
        // Read at the next zoom-out end and state transition; an animation already running is left
        // as it is.
        this.isSupportEditAnim = editable;
    }

}
