/*
 * Runs a countdown on a button, one step per second, through a counter shared in an IntRef. While
 * time is left, each run shows the seconds and posts itself again on the helper's handler. At zero
 * it unlocks the button, and a click clears the donate count and removes the overlay.
 */
package com.fenvevia.ckzs;

import kotlin.jvm.internal.Ref;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

public final class DonateCountdownRunnable implements Runnable {
    final Ref.IntRef cdRemaining;
    final TextView btnYes;
    final AppDialogHelper helper;
    final FrameLayout mainRoot;
    final FrameLayout overlay;

    public DonateCountdownRunnable(Ref.IntRef cdRemaining, TextView btnYes, AppDialogHelper helper, FrameLayout mainRoot, FrameLayout overlay) {
        this.cdRemaining = cdRemaining;
        this.btnYes = btnYes;
        this.helper = helper;
        this.mainRoot = mainRoot;
        this.overlay = overlay;
    }

    @Override // java.lang.Runnable
    public void run() {
        // Example: starting at 3, the runs show 2s and then 1s, and the third run reaches 0 and
        // unlocks the button.
        int remaining = this.cdRemaining.element - 1;
        this.cdRemaining.element = remaining;
        if (remaining > 0) {
            this.btnYes.setText(remaining + "s");
            this.helper.getHandler().postDelayed(this, 1000L);
            return;
        }
        this.btnYes.setText(this.helper.getActivity().getString(R.string.appreciated));
        btnYes.setClickable(true);
        btnYes.setAlpha(1.0f);
        btnYes.setOnClickListener(view -> {
            helper.donateClickCount = 0;
            // Resets both the in-memory count and the saved ckzs_prefs value, so the two stay
            // equal.
            helper.callbacks.getSharedPreferences("ckzs_prefs", Context.MODE_PRIVATE).edit().putInt("donate_click_count", 0).apply();
            mainRoot.removeView(overlay);
            helper.donateOverlay = null;
        });
    }
}
