package com.fenvevia.externalvoicebroadcast.utils;

import android.media.MediaPlayer;

public final class HalfDuplexVoice$ErrorListener implements MediaPlayer.OnErrorListener {
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        HalfDuplexVoice.cleanupPlayer();
        // Returning true marks the error as handled, so no completion callback follows.
        return true;
    }
}
