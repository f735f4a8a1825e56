/*
 * Records a voice clip to a cache file, then on stop plays it back through the exterior speaker,
 * so recording and playback never run at once. All state is static and shared. start stops any
 * playback and begins recording; stopAndPlay ends the recording and, if the file holds more than
 * 1024 bytes, switches the amplifier on through ModiAmpBridge and plays the clip. cleanupPlayer
 * runs on completion or error, releasing the player and switching the amplifier off.
 */
package com.fenvevia.externalvoicebroadcast.utils;

import android.content.Context;
import android.media.BydAudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.File;

public final class HalfDuplexVoice {
    private static MediaRecorder sRecorder;
    private static MediaPlayer sPlayer;
    private static File sFile;
    private static boolean sIsRecording;
    private static boolean sIsPlaying;

    public static boolean isPlaying() {
        return sIsPlaying;
    }

    public static void cleanupPlayer() {
        try {
            if (sPlayer != null) sPlayer.release();
        } catch (Throwable ignored) {}
        sPlayer = null;
        sIsPlaying = false;
        ModiAmpBridge.setAmp(false);
    }

    public static void start(Context ctx) {
        // A second start while recording is ignored, leaving the current recorder and file in
        // place.
        if (sIsRecording) return;
        try {
            if (sPlayer != null) {
                sPlayer.stop();
                cleanupPlayer();
            }
        } catch (Throwable ignored) {}

        try {
            sFile = new File(ctx.getCacheDir(), "half_duplex_voice.m4a");
            // Deleting first means an old clip is not replayed if this recording fails before
            // writing; the same file name is reused every time.
            sFile.delete();

            sRecorder = new MediaRecorder();
            // MediaRecorder needs this order: source, output format, encoder and its settings,
            // output file, then prepare and start.
            sRecorder.setAudioSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION);
            sRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            sRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            sRecorder.setAudioSamplingRate(48000);
            sRecorder.setAudioEncodingBitRate(96000);
            sRecorder.setOutputFile(sFile.getAbsolutePath());
            sRecorder.prepare();
            sRecorder.start();

            sIsRecording = true;
            Log.d("HalfDuplexVoice", "recording started, half-duplex no live monitor");
        } catch (Throwable t) {
            sIsRecording = false;
            Log.e("HalfDuplexVoice", "start failed", t);
        }
    }

    public static void stopAndPlay(Context ctx) {
        // Cleared first so start can run again even if stopping the recorder throws.
        sIsRecording = false;

        if (sRecorder != null) {
            try {
                // stop throws when no valid audio was captured, as when it is called right after
                // start; the exception is logged and the recorder is still released.
                sRecorder.stop();
            } catch (Throwable t) {
                Log.w("HalfDuplexVoice", "recorder stop warning", t);
            }
            try {
                sRecorder.release();
            } catch (Throwable ignored) {}
            sRecorder = null;
        }

        if (sFile == null || !sFile.exists()) return;
        // A file of 1024 bytes or less is treated as too short to play, for example after a stop
        // that came just after start.
        if (sFile.length() <= 1024) {
            Log.w("HalfDuplexVoice", "record file too small, skip playback");
            return;
        }

        try {
            // The amplifier is switched on before the player is set up; if any setup step fails,
            // the catch below switches it off again.
            ModiAmpBridge.setAmp(true);
            sPlayer = new MediaPlayer();

            BydAudioManager bydAm = new BydAudioManager(ctx);
            // Attributes are looked up by the fixed key 11002 and must be set before prepare to
            // take effect.
            sPlayer.setAudioAttributes(bydAm.getAudioAttributes(11002));

            sPlayer.setOnCompletionListener(new CompletionListener());
            sPlayer.setOnErrorListener(new ErrorListener());

            sPlayer.setDataSource(sFile.getAbsolutePath());
            sPlayer.prepare();
            // Set before start, so isPlaying already reports true while playback begins.
            sIsPlaying = true;
            sPlayer.start();
            Log.d("HalfDuplexVoice", "recording stopped, playback started on exterior speaker");
        } catch (Throwable t) {
            Log.e("HalfDuplexVoice", "playback failed", t);
            ModiAmpBridge.setAmp(false);
        }
    }

    private static final class CompletionListener implements MediaPlayer.OnCompletionListener {
        @Override
        public void onCompletion(MediaPlayer mp) {
            HalfDuplexVoice.cleanupPlayer();
        }
    }

    private static final class ErrorListener implements MediaPlayer.OnErrorListener {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            HalfDuplexVoice.cleanupPlayer();
            // Returning true marks the error as handled, so the completion listener is not also
            // called.
            return true;
        }
    }
}
