/*
 * Loads a subclass-supplied list of raw sound resources into a SoundPool and plays them by index
 * on a dedicated handler thread. The constructor builds sonification audio attributes, adds the
 * key-tone flag when reflection finds it, sizes the pool to one stream per sound, loads every
 * sound and then starts the thread. play posts a message carrying the index, and WorkHandler turns
 * that index into a loaded sound ID and plays it. getVoicesFile runs inside the base constructor,
 * before subclass instance fields are initialized, so subclasses return static data.
 */
package com.fenvevia.widget.voice;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;

import java.lang.reflect.Field;

/**
 * Plays short sound effects from a {@link SoundPool} on a background thread.
 */
public abstract class BydSoundPoolHelper {

    public final static String TAG = "BydSoundPoolHelper";

    private static final int NORMAL_PRIORITY = 2000;
    private static final int DEFAULT_LOOP = 0;
    private static final float DEFAULT_VOLUME = 1f;
    private final int MESSAGE = 1;
    private final HandlerThread mHandlerThread;
    private final WorkHandler mWorkHandler;
    private SoundPool mSoundPool;
    /**
     * Sound IDs from SoundPool.load, kept in the same order as getVoicesFile, so a play index
     * picks the same position in both arrays.
     */
    private final int[] mLoadedRes;

    BydSoundPoolHelper(Context context) {
        AudioAttributes.Builder baseBuilder =
            new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION);
        try {
            // If the flag is not found, the builder keeps only usage and content type and
            // construction carries on.
            Field field = AudioAttributes.class.getDeclaredField("FLAG_KEYTONE");
            field.setAccessible(true);
            baseBuilder.setFlags((Integer) field.get(null));
        } catch (NoSuchFieldException | IllegalAccessException e) {
            Log.w(TAG, "There are no field named FLAG_KEYTONE in AudioAttributes");
        }
        int[] sounds = getVoicesFile();
        // SoundPool.Builder rejects a stream count below one, so getVoicesFile must return at
        // least one sound.
        mSoundPool = new SoundPool.Builder().setMaxStreams(sounds.length)
            .setAudioAttributes(baseBuilder.build())
            .build();
        mLoadedRes = new int[sounds.length];
        for (int i = 0; i < sounds.length; i++) {
            // load returns an ID at once while decoding continues in the background.
            mLoadedRes[i] = mSoundPool.load(context, sounds[i], NORMAL_PRIORITY);
        }
        mHandlerThread = new HandlerThread("soundThread");
        // The thread must be started before getLooper, which returns null for a thread that is not
        // alive.
        mHandlerThread.start();
        mWorkHandler = new WorkHandler(mHandlerThread.getLooper());
    }

    public void play() {
        play(0);
    }

    public void play(int index) {
        // An out-of-range index is ignored without any error.
        if (index >= 0 && index < mLoadedRes.length) {
            // Pending plays are dropped, so a burst of calls collapses to the latest index instead
            // of queueing every sound.
            mWorkHandler.removeMessages(MESSAGE);
            Message message = Message.obtain();
            message.what = MESSAGE;
            message.arg1 = index;
            mWorkHandler.sendMessage(message);
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        release();
    }

    /**
     * Setting mSoundPool to null makes the handler skip later plays; quitSafely still lets
     * messages that are already due run.
     */
    private void release() {
        try {
            if (mSoundPool != null) {
                mSoundPool.release();
                mSoundPool = null;
            }
        } catch (Exception e) {
            Log.w(TAG, "release sound failed: " + e);
        }
        if (mHandlerThread != null && mHandlerThread.isAlive()) {
            mHandlerThread.quitSafely();
        }
    }

    protected abstract int[] getVoicesFile();

    class WorkHandler extends Handler {

        public WorkHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            if (message.what == MESSAGE && mSoundPool != null) {
                int soundId = mLoadedRes[message.arg1];
                // Both channels play at full volume with no loop, and the last argument, the
                // playback rate, reuses DEFAULT_VOLUME, so the rate is 1, normal speed.
                int id = mSoundPool.play(
                    soundId, DEFAULT_VOLUME, DEFAULT_VOLUME, NORMAL_PRIORITY, DEFAULT_LOOP, DEFAULT_VOLUME);
                Log.d(TAG, "soundId: " + soundId + " result: " + id);
            }
        }
    }

    public static boolean isSoundSwitchOpen(Context context) {
        // A missing setting reads as 0, so the switch counts as open only when the value is
        // exactly 1.
        return Settings.System.getInt(context.getContentResolver(),
            Settings.System.SOUND_EFFECTS_ENABLED, 0) == 1;
    }
}
