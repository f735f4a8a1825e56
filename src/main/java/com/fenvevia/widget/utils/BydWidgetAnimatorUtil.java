/*
 * Builds configured ValueAnimators for widget feedback and wraps start and end checks. One factory
 * fades a view's alpha from 1 to 0. The press and long-press factories fade a drawable's alpha
 * from 255 to 0 and, on end or cancel, either reset it to 255 and clear the view's foreground, or
 * leave it at 0 in place. startAnimator and endAnimator act only when the animator's running state
 * allows it.
 */
package com.fenvevia.widget.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.FloatEvaluator;
import android.animation.IntEvaluator;
import android.animation.ValueAnimator;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.fenvevia.widget.animation.BydLinearInterpolatorInternal;
import com.fenvevia.widget.animation.BydSharpInterpolatorInternal;

public class BydWidgetAnimatorUtil {


    /**
     * Durations in milliseconds shared by the factories below.
     */
    public static final int BYD_PVT_DURATION_LONG_1 = 500;
    public static final int BYD_PVT_DURATION_SHORT_1 = 200;
    public static final int BYD_PVT_DURATION_MEDIUM_2 = 400;

    public static final int BYD_PVT_DURATION_EXTRA_SHORT_2 = 150;

    /**
     * 文字透明度渐隐动画
     *
     * @param view 执行渐隐的view
     * @return 渐隐动画
     */
    public static ValueAnimator getSlideBarTextAnimator(final View view) {
        // The returned animator is not started. The caller starts it, and each frame sets the
        // view's alpha from 1 down to 0 over 150 ms.
        ValueAnimator valueAnimator = ValueAnimator.ofObject(new FloatEvaluator(), 1f, 0f);
        valueAnimator.setDuration(BYD_PVT_DURATION_EXTRA_SHORT_2);
        valueAnimator.setInterpolator(new BydSharpInterpolatorInternal());
        valueAnimator.addUpdateListener(animation -> {
            final float value = (float) animation.getAnimatedValue();
            if (view != null) {
                view.setAlpha(value);
            }
        });
        return valueAnimator;
    }

    /**
     * 按住态放大态动画后，背景色（带透明度）渐消
     *
     * @param view 背景view
     * @return 渐消动画
     */
    public static ValueAnimator getPressAlphaAnimator(final View view, final Drawable backgroundDrawable) {
        // By default the foreground is removed when the fade ends or is cancelled.
        return getPressAlphaAnimator(view, backgroundDrawable, true);
    }


    /**
     * 按住态放大态动画后，背景色（带透明度）渐消
     *
     * @param view                    背景view
     * @param backgroundDrawable      渐消的drawable
     * @param isRemoveBackgroundColor 动画结束或取消时是否移除前景
     * @return 渐消动画
     */
    public static ValueAnimator getPressAlphaAnimator(final View view, final Drawable backgroundDrawable, boolean isRemoveBackgroundColor) {
        // The drawable alpha runs from 255 to 0 over 400 ms, linearly, with IntEvaluator producing
        // whole-number steps.
        final ValueAnimator valueAnimator = ValueAnimator.ofObject(new IntEvaluator(), 255, 0);
        valueAnimator.setDuration(BYD_PVT_DURATION_MEDIUM_2);
        valueAnimator.setInterpolator(new BydLinearInterpolatorInternal());
        valueAnimator.addUpdateListener(animation -> {
            int rgb = (int) animation.getAnimatedValue();
            if (backgroundDrawable != null) {
                backgroundDrawable.setAlpha(rgb);
            }
        });
        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
                super.onAnimationCancel(animation);
                if (backgroundDrawable != null) {
                    // With removal, full alpha is restored so the drawable is ready for the next
                    // press. Without it, the drawable stays in the foreground and is left hidden.
                    backgroundDrawable.setAlpha(isRemoveBackgroundColor ? 255 : 0);
                }
                // 背景渐消时将前景移除，避免按压颜色一直残留
                if (isRemoveBackgroundColor) {
                    // This assumes the drawable is the view's foreground; clearing it also clears
                    // any other foreground the view had.
                    view.setForeground(null);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (backgroundDrawable != null) {
                    // This is the same cleanup as on cancel, so the drawable ends in the same
                    // state whether or not the fade completes.
                    backgroundDrawable.setAlpha(isRemoveBackgroundColor ? 255 : 0);
                }
                // 背景渐消时将前景移除，避免按压颜色一直残留
                if (isRemoveBackgroundColor) {
                    view.setForeground(null);
                }
            }
        });
        return valueAnimator;
    }

    /**
     * 长按动画后，背景色（带透明度）渐消
     *
     * @param view 背景view
     * @return 渐消动画
     */
    public static ValueAnimator getLongPressAlphaAnimator(final View view, final Drawable backgroundDrawable) {
        return getLongPressAlphaAnimator(view, backgroundDrawable, true);
    }

    /**
     * 长按动画后，背景色（带透明度）渐消
     *
     * @param view                    背景view
     * @param backgroundDrawable      渐消的drawable
     * @param isRemoveBackgroundColor 动画结束或取消时是否移除前景
     * @return 渐消动画
     */
    public static ValueAnimator getLongPressAlphaAnimator(final View view, final Drawable backgroundDrawable, boolean isRemoveBackgroundColor) {
        // Same as the press fade but shorter, 200 ms instead of 400 ms.
        final ValueAnimator valueAnimator = ValueAnimator.ofObject(new IntEvaluator(), 255, 0);
        valueAnimator.setDuration(BYD_PVT_DURATION_SHORT_1);
        valueAnimator.setInterpolator(new BydLinearInterpolatorInternal());
        valueAnimator.addUpdateListener(animation -> {
            int rgb = (int) animation.getAnimatedValue();
            if (backgroundDrawable != null) {
                backgroundDrawable.setAlpha(rgb);
            }
        });
        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
                super.onAnimationCancel(animation);
                if (backgroundDrawable != null) {
                    // With removal, full alpha is restored so the drawable can be reused; without
                    // it, the drawable stays faded out.
                    if (isRemoveBackgroundColor) {
                        backgroundDrawable.setAlpha(255);
                    } else {
                        backgroundDrawable.setAlpha(0);
                    }
                }
                // 背景渐消时将前景移除，避免按压颜色一直残留
                if (isRemoveBackgroundColor) {
                    view.setForeground(null);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // This mirrors the cancel path, so a finished fade and an interrupted one leave
                // the same state.
                if (backgroundDrawable != null) {
                    if (isRemoveBackgroundColor) {
                        backgroundDrawable.setAlpha(255);
                    } else {
                        backgroundDrawable.setAlpha(0);
                    }
                }
                // 背景渐消时将前景移除，避免按压颜色一直残留
                if (isRemoveBackgroundColor) {
                    view.setForeground(null);
                }
            }
        });
        return valueAnimator;
    }

    /**
     * 动画结束方法封装
     *
     * @param valueAnimator 待执行的动画
     */
    public static void endAnimator(ValueAnimator valueAnimator) {
        // end() runs only on an animator that is paused, started or running, so ending an idle
        // animator does nothing.
        if (isAnimatorReady(valueAnimator)) {
            valueAnimator.end();
        }
    }

    /**
     * 动画开始
     *
     * @param valueAnimator 待执行的动画
     */
    public static void startAnimator(ValueAnimator valueAnimator) {
        // This avoids restarting an animator that is already running or started, which would jump
        // it back to its first value.
        if (valueAnimator != null && !valueAnimator.isRunning() && !valueAnimator.isStarted()) {
            valueAnimator.start();
        }
    }

    public static boolean isAnimatorReady(ValueAnimator valueAnimator) {
        // Paused counts as active here, unlike in startAnimator, which checks only running and
        // started.
        return valueAnimator != null && (valueAnimator.isPaused() || valueAnimator.isRunning() || valueAnimator.isStarted());
    }

}
