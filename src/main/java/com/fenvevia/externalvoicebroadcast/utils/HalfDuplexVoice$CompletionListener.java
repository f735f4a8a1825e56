package com.fenvevia.externalvoicebroadcast.utils;

import android.media.MediaPlayer;

/**
 * Releases the player and resets the playing state once the take has played to the end.
 */
public final class HalfDuplexVoice$CompletionListener implements MediaPlayer.OnCompletionListener {
    @Override
    public void onCompletion(MediaPlayer mp) {
        HalfDuplexVoice.cleanupPlayer();
    }
}
