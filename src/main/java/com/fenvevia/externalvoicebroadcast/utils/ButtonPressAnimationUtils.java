/*
 * Gives a view a pressed look while it is touched. On press it sets a pressed foreground overlay,
 * chosen by the view's activated state, and shrinks the view to 95 percent. On release or cancel
 * it restores the scale and fades the overlay out. The touch listener only observes events and
 * returns false, so the view's own click and long-press handling still runs.
 */
package com.fenvevia.externalvoicebroadcast.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import com.fenvevia.externalvoicebroadcast.R;

public class ButtonPressAnimationUtils {

    public static void addPressAnimation(View view) {
        view.setOnTouchListener(new View.OnTouchListener() {
            // A flag for each view that pairs every press with one release, so a repeated DOWN, or
            // an UP with no DOWN before it, starts no extra animation.
            private boolean isPressed = false;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if (!isPressed) {
                            isPressed = true;
                            animateButtonPress(v);
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        if (isPressed) {
                            isPressed = false;
                            animateButtonRelease(v);
                        }
                        break;
                }
                // Returning false leaves the event unconsumed, so a click listener set on the same
                // view still fires after the animation starts.
                return false;
            }
        });
    }

    private static void animateButtonPress(View view) {
        Resources resources = view.getResources();
        Drawable activePressedDrawable = resources.getDrawable(R.drawable.button_background_active_pressed, null);
        Drawable defaultPressedDrawable = resources.getDrawable(R.drawable.button_background_default_pressed, null);

        // Activated views get the active pressed drawable and the others get the default one; both
        // are loaded on every press, though only one is used.
        if (view.isActivated()) {
            view.setForeground(activePressedDrawable);
        } else {
            view.setForeground(defaultPressedDrawable);
        }
        // The press shrinks slowly (500 ms, decelerating) while the release takes 100 ms; a new
        // view animation on the same properties replaces the running one, so a quick release cuts
        // the shrink short and scales back from wherever it stopped.
        view.animate()
                .scaleX(0.95f)
                .scaleY(0.95f)
                .setDuration(500)
                .setInterpolator(new DecelerateInterpolator())
                .start();
    }

    private static void animateButtonRelease(View view) {
        view.animate()
                .scaleX(1f)
                .scaleY(1f)
                .setDuration(100)
                .setInterpolator(new LinearInterpolator())
                .start();

        // Fades the pressed overlay from alpha 255 to 0 over 200 ms, then removes it from the
        // view unless a new press has set another one.
        Drawable foreground = view.getForeground();
        if (foreground != null) {
            // The alpha property is driven through the drawable's setAlpha, going linearly from
            // fully opaque (255) to transparent (0).
            ObjectAnimator alpha = ObjectAnimator.ofInt(foreground, "alpha", 255, 0);
            alpha.setDuration(200);
            alpha.setInterpolator(new LinearInterpolator());
            alpha.start();
            alpha.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    if (view.getForeground() == foreground) {
                        view.setForeground(null);
                    }
                }
            });
        }
    }
}
