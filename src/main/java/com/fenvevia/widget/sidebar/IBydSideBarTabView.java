/*
 * Contract for a side-bar tab view that shows a title with either a static icon or a Lottie
 * animation icon and lets callers play, pause, end or cancel that animation. Setters return the
 * tab view, so calls can be chained.
 */
package com.fenvevia.widget.sidebar;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.airbnb.lottie.LottieAnimationView;

public interface IBydSideBarTabView {

    View getTabView();

    String getTitle();

    Drawable getIcon();

    LottieAnimationView getLottieAnimationIconView();

    boolean isLottieAnimating();

    void playLottieAnim();

    void endLottieAnim();

    void cancleLottieAnim();

    void pauseLottieAnim();

    IBydSideBarTabView setIcon(Drawable icon);

    IBydSideBarTabView setIcon(int resId);

    IBydSideBarTabView setLottieAnimIcon(int drawableResId);

    IBydSideBarTabView setLottieAnimIcon(String jsonName);

    IBydSideBarTabView setTitle(String title);

    IBydSideBarTabView setBackground(int rescId);

    void setLottieAnimRepeatMode(int repeatMode);

    void setLottieAnimRepeatCount(int repeatCount);

    void reset();
}
