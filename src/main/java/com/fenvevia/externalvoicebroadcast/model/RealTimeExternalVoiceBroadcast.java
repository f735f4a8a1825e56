/*
 * Captures microphone PCM and plays it back, and tells registered listeners on the main thread
 * when voice broadcast starts, stops or fails. The public start and stop set mIsRunning, pass
 * recording and later playback to HalfDuplexVoice, and post the matching listener event. The class
 * also holds a live pipeline: ensureAudioResourcesInitialized builds a 48 kHz stereo AudioRecord
 * and AudioTrack, AudioRecordRunnable reads blocks, runs AntiFeedbackPcm on them and offers them
 * to a bounded queue, and AudioTrackRunnable drains that queue into the AudioTrack.
 * startPlaybackWithSufficientData holds back the playback runnable until the recorder has queued
 * its initial buffers or a timeout passes, and cleanupStartedThreads waits for both futures, then
 * cancels them.
 */
package com.fenvevia.externalvoicebroadcast.model;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.BydAudioManager;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.util.Log;

import com.fenvevia.audio.drc.AudioDrc;
import com.fenvevia.externalvoicebroadcast.utils.AntiFeedbackPcm;
import com.fenvevia.externalvoicebroadcast.utils.AudioExecutor;
import com.fenvevia.externalvoicebroadcast.utils.ExternalVoiceUtil;
import com.fenvevia.externalvoicebroadcast.utils.HalfDuplexVoice;

import java.nio.ByteBuffer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class RealTimeExternalVoiceBroadcast {
    private static final String TAG = "RealTimeExternalVoiceBroadcast";
    private static final int SAMPLE_RATE = 48000;
    /**
     * Bytes in 20 ms of 16-bit stereo at 48 kHz: 48000 samples/s × 2 channels × 2 bytes × 0.020 s
     * = 3840, the unit mBufferSize is rounded to.
     */
    private static final int DATA_SIZE_20MS = 3840;
    private static final int CHANNEL_CONFIG_IN = AudioFormat.CHANNEL_IN_STEREO;
    private static final int CHANNEL_CONFIG_OUT = AudioFormat.CHANNEL_OUT_STEREO;
    private static final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * Upper bound on blocks waiting between recorder and player; with mBufferSize at 3840 that is
     * 8 × 20 ms = 160 ms of audio before the recorder starts dropping blocks.
     */
    private static final int QUEUE_SIZE = 8;

    /**
     * Used by both offer and poll so neither worker blocks longer than this before rechecking its
     * running flag and interrupt status.
     */
    private static final int QUEUE_TIMEOUT_MS = 20; // Queue wait timeout in milliseconds
    private static final int THREAD_EXIT_TIMEOUT_MS = 300; // Thread exit timeout in milliseconds

    /**
     * Number of queued blocks the recorder's startup latch can be sized to before playback is
     * launched.
     */
    private static final int MIN_BUFFER_REQUIRED = 2;
    /**
     * Reuses the 300 ms exit timeout as the limit for both the initial-data wait and each
     * waitForStart poll loop.
     */
    private static final int STARTUP_TIMEOUT_MS = THREAD_EXIT_TIMEOUT_MS;
    /**
     * Selects which runnable's started flag waitForStart checks; any other value never reports
     * started.
     */
    private static final int THREAD_TYPE_RECORD = 1;
    private static final int THREAD_TYPE_TRACK = 2;


    private Context mContext;
    private BydAudioManager mBydAudioManager;
    /**
     * Byte count of every AudioRecord read, the AudioRecord and AudioTrack internal buffers, and
     * each AudioBuffer; a multiple of DATA_SIZE_20MS.
     */
    private int mBufferSize;

    /**
     * Volatile because it is read from executor threads in startPlaybackWithSufficientData while
     * start and stop write it.
     */
    private volatile boolean mIsRunning = false;
    /**
     * Bound to the main looper, so every listener callback and the playback-launch step run on the
     * main thread.
     */
    private Handler mMainHandler;

    private AudioRecord mAudioRecord;
    private AudioTrack mAudioTrack;

    /**
     * Shared by the two runnables: the recorder is the only producer and the player the only
     * consumer.
     */
    private BlockingQueue<AudioBuffer> mDataQueue;

    private Future<?> mRecordFuture;
    private Future<?> mTrackFuture;

    private AudioRecordRunnable mAudioRecordRunnable;
    private AudioTrackRunnable mAudioTrackRunnable;
    /**
     * Copy-on-write so the main-thread dispatch loops can iterate while listeners are added or
     * removed from other threads.
     */
    private CopyOnWriteArrayList<OnStatusChangeListener> mListeners = new CopyOnWriteArrayList<>();



    public interface OnStatusChangeListener {
        void onStarted();
        void onStopped();
        /**
         * Codes come from ExternalVoiceUtil; every error posted in this class uses
         * CONDITION_INTERNAL_ERROR.
         */
        void onError(int errorCode);
    }

    /**
     * One recorded block: mData has mSize bytes of capacity, of which the first mValidSize bytes
     * hold the PCM actually read.
     */
    private static class AudioBuffer {
        byte[] mData;
        int mValidSize;
        int mSize;

        AudioBuffer(int capacity) {
            mSize = capacity;
            mData = new byte[mSize];
            mValidSize = 0;
        }
    }

    public RealTimeExternalVoiceBroadcast(Context context){

        mContext = context;
        mBydAudioManager = new BydAudioManager(mContext);

        int recordBufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL_CONFIG_IN, AUDIO_FORMAT);
        int trackBufferSize = AudioTrack.getMinBufferSize(SAMPLE_RATE, CHANNEL_CONFIG_OUT, AUDIO_FORMAT);
        // should be multiple of 3840
        int minBufferSize = Math.min(recordBufferSize, trackBufferSize);
        // Rounds to the nearest 20 ms multiple rather than up: a minimum of 5000 gives 5000/3840 ≈
        // 1.30, rounded to 1, so 3840; 7680 stays 7680; 1800 gives 0.47, rounded to 0, which the
        // check below replaces with 3840.
        mBufferSize = Math.round((float) minBufferSize / DATA_SIZE_20MS) * DATA_SIZE_20MS;
        if (mBufferSize == 0) {
            mBufferSize = DATA_SIZE_20MS;
        }
        Log.d(TAG, "recordBufferSize = " + recordBufferSize +
                " trackBufferSize = " + trackBufferSize +
                " minBufferSize = " + minBufferSize +
                " mBufferSize = " + mBufferSize);
        mMainHandler = new Handler(Looper.getMainLooper());
    }

    public void addExternalVoiceStateListener(OnStatusChangeListener listener) {
        // The contains check keeps a listener from being registered twice and so from receiving
        // each event twice.
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeExternalVoiceStateListener(OnStatusChangeListener listener) {
        if (listener != null) {
            mListeners.remove(listener);
        }
    }

    /**
     * Dispatch is posted rather than called directly, so worker threads never run listener code; a
     * null handler silently drops the event.
     */
    private void postError(Handler handler, int errorCode) {
        if (handler != null) {
            handler.post(() -> {
                for (OnStatusChangeListener listener : mListeners) {
                    listener.onError(errorCode);
                }
            });
        }
    }

    private void postStarted(Handler handler) {
        if (handler != null) {
            handler.post(() -> {
                for (OnStatusChangeListener listener : mListeners) {
                    listener.onStarted();
                }
            });
        }
    }

    private void postStopped(Handler handler) {
        if (handler != null) {
            handler.post(() -> {
                for (OnStatusChangeListener listener : mListeners) {
                    listener.onStopped();
                }
            });
        }
    }

    private void initBufferQueues() {
        // Fixed capacity of QUEUE_SIZE; a full queue makes the recorder's timed offer fail instead
        // of growing memory.
        mDataQueue = new ArrayBlockingQueue<>(QUEUE_SIZE);
    }

    public boolean isExternalVoiceRunning() {
        return mIsRunning;
    }

    /**
     * Creates only whichever of the recorder and the track is still null; on any failure releases
     * both and returns false, so callers never keep a half-built pair.
     */
    private boolean initAudioResources() {
        try {
            if (mAudioRecord == null) {
                // VOICE_COMMUNICATION is the source on which the platform's echo canceler and
                // noise suppressor are usually attached.
                mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, SAMPLE_RATE,
                        CHANNEL_CONFIG_IN, AUDIO_FORMAT, mBufferSize);
                if (mAudioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                    Log.e(TAG, "Failed to initialize AudioRecord");
                    releaseAudioResources();
                    return false;
                }
            }
            try {
                int sessionId = mAudioRecord.getAudioSessionId();
                // Effects are tied to the recorder's session id; each one is optional, and the
                // surrounding catch only logs, so a failing effect never fails initialization.
                if (AcousticEchoCanceler.isAvailable()) {
                    AcousticEchoCanceler aec = AcousticEchoCanceler.create(sessionId);
                    if (aec != null) {
                        aec.setEnabled(true);
                        Log.d(TAG, "AEC enabled");
                    }
                }
                if (NoiseSuppressor.isAvailable()) {
                    NoiseSuppressor ns = NoiseSuppressor.create(sessionId);
                    if (ns != null) {
                        ns.setEnabled(true);
                        Log.d(TAG, "NS enabled");
                    }
                }
                if (AutomaticGainControl.isAvailable()) {
                    AutomaticGainControl agc = AutomaticGainControl.create(sessionId);
                    if (agc != null) {
                        // Gain control is created and then explicitly switched off rather than
                        // left at the platform default.
                        agc.setEnabled(false);
                        Log.d(TAG, "AGC disabled");
                    }
                }
            } catch (Throwable t) {
                Log.w(TAG, "AEC/NS setup failed", t);
            }

            if (mAudioTrack == null) {
                // Attributes come from the vendor audio manager for the usage code passed here,
                // which picks the output route for playback.
                AudioAttributes attr = mBydAudioManager.getAudioAttributes(11002);
                mAudioTrack = new AudioTrack(attr, new AudioFormat.Builder().
                        setSampleRate(SAMPLE_RATE).
                        setEncoding(AUDIO_FORMAT).
                        setChannelMask(CHANNEL_CONFIG_OUT).
                        build(),
                        mBufferSize,
                        AudioTrack.MODE_STREAM,
                        AudioManager.AUDIO_SESSION_ID_GENERATE);
                // Fixed playback gain applied before the state check; it scales every sample
                // written to the track.
                mAudioTrack.setVolume(0.18f);
                if (mAudioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
                    Log.e(TAG, "Failed to initialize AudioTrack");
                    releaseAudioResources();
                    return false;
                }
            }
            Log.d(TAG, "Audio Resources initialized successfully");
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Error initializing audio Resources", e);
            releaseAudioResources();
            return false;
        }
    }

    /**
     * Synchronized with releaseAudioResources so a check-then-create cannot interleave with a
     * release on another thread.
     */
    private synchronized boolean ensureAudioResourcesInitialized() {

        if (mAudioRecord != null && mAudioRecord.getState() == AudioRecord.STATE_INITIALIZED &&
        mAudioTrack != null && mAudioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
            Log.d(TAG, "Audio resources already initialized");
            return true;
        }

        // If either object exists but is not initialized, both are released so initAudioResources
        // rebuilds the pair from scratch rather than reusing one working half.
        if ((mAudioRecord != null && mAudioRecord.getState() != AudioRecord.STATE_INITIALIZED) ||
                (mAudioTrack != null && mAudioTrack.getState() != AudioTrack.STATE_INITIALIZED)) {
            Log.w(TAG, "Audio resources in invalid state, releasing and reinitializing");
            releaseAudioResources();
        }

        return initAudioResources();
    }

    /**
     * Each stop and release sits in its own try, so a failing stop still reaches release, and the
     * fields are nulled even when release throws.
     */
    private synchronized void releaseAudioResources() {
        Log.d(TAG, "releaseAudioResources");
        if (mAudioRecord != null) {
            try {
                if (mAudioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING){
                    mAudioRecord.stop();
                }
            } catch (IllegalStateException e) {
                Log.w(TAG, "Error stopping AudioRecord", e);
            }
            try {
                mAudioRecord.release();
            } catch (Exception e) {
                Log.w(TAG, "Error releasing AudioRecord", e);
            }
            mAudioRecord = null;
        }

        if (mAudioTrack != null) {
            try {
                if (mAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                    mAudioTrack.stop();
                }
            } catch (Exception e) {
                Log.w(TAG, "Error stopping AudioTrack", e);
            }
            try {
                mAudioTrack.release();
            } catch (Exception e) {
                Log.w(TAG, "Error releasing AudioTrack", e);
            }
            mAudioTrack = null;
        }
    }

    /**
     * Waits up to THREAD_EXIT_TIMEOUT_MS for each future in turn, so as long as 600 ms in total; a
     * timeout or error on the record wait jumps to the catch and skips the track wait.
     */
    private void cleanupStartedThreads() {
        Log.d(TAG, "cleaning up started threads");
        try {
            if (mRecordFuture != null && !mRecordFuture.isDone()) {
                mRecordFuture.get(THREAD_EXIT_TIMEOUT_MS, TimeUnit.MILLISECONDS);
            }
            if (mTrackFuture != null && !mTrackFuture.isDone()) {
                mTrackFuture.get(THREAD_EXIT_TIMEOUT_MS, TimeUnit.MILLISECONDS);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error waiting for threads to stop, cancelling forcefully", e);
        }

        // Cancel futures if still running
        if (mRecordFuture != null) {
            // cancel(true) interrupts a task that is still running, which ends the workers' loops
            // through their isInterrupted checks; on a finished future it has no effect.
            mRecordFuture.cancel(true);
        }
        if (mTrackFuture != null) {
            mTrackFuture.cancel(true);
        }

        // Clearing runnables and futures lets a later start build fresh ones; the null
        // mTrackFuture also lets startPlaybackWithSufficientData submit again.
        mAudioRecordRunnable = null;
        mAudioTrackRunnable = null;
        mRecordFuture = null;
        mTrackFuture = null;
    }

    /**
     * Polls the chosen runnable's started flag every 5 ms or less, blocking the caller until it is
     * set or timeout ms pass; a null runnable simply counts down the clock, and an interrupt
     * restores the flag and returns false.
     */
    private boolean waitForStart(int threadType, long timeout) {
        long startTime = System.currentTimeMillis();
        while (true) {
            long elapsed = System.currentTimeMillis() - startTime;
            long remainingTime = timeout - elapsed;
            if (remainingTime <= 0) {
                return false;
            }

            boolean started = false;
            if (threadType == THREAD_TYPE_RECORD && mAudioRecordRunnable != null) {
                started = mAudioRecordRunnable.isStarted();
            } else if (threadType == THREAD_TYPE_TRACK && mAudioTrackRunnable != null) {
                started = mAudioTrackRunnable.isStarted();
            }

            if (started) {
                return true;
            }

            try {
                // Sleeps at most the time left, so a 300 ms timeout with 2 ms remaining waits 2 ms
                // instead of overshooting by a full 5 ms step.
                Thread.sleep(Math.min(5L, remainingTime));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }

    }

    /**
     * Requires mAudioRecordRunnable and mAudioTrackRunnable to be set first; the latch wait runs
     * on the executor so the main thread is not blocked for up to STARTUP_TIMEOUT_MS.
     */
    private void startPlaybackWithSufficientData() {
        ExecutorService executor = AudioExecutor.getAudioExecutorService();
        if (executor == null || executor.isShutdown()) {
            Log.d(TAG, "startPlaybackWithSufficientData Audio executor is not available");
            postError(mMainHandler, ExternalVoiceUtil.CONDITION_INTERNAL_ERROR);
            return;
        }
        executor.execute(() -> {
            try {
                // A false result means the timeout passed before enough blocks were queued;
                // playback is still launched, only the log message differs.
                boolean hasSufficientData = mAudioRecordRunnable.awaitInitialData(STARTUP_TIMEOUT_MS, TimeUnit.MILLISECONDS);
                Log.d(TAG, "Has sufficient initial data: " + hasSufficientData);

                // Rechecked after the wait, so a stop during the wait prevents playback from being
                // launched.
                if (mIsRunning) {
                    mMainHandler.post(() -> {
                        // The null check keeps a second post from submitting another playback task
                        // while one is already tracked.
                        if (mTrackFuture == null) {
                            mTrackFuture = executor.submit(mAudioTrackRunnable);
                            // Runs on the main thread, so this poll blocks it for up to
                            // STARTUP_TIMEOUT_MS while the track task calls play.
                            if (!waitForStart(THREAD_TYPE_TRACK, STARTUP_TIMEOUT_MS)) {
                                Log.e(TAG, "AudioTrack failed to start within timeout");
                                cleanupStartedThreads();
                                postError(mMainHandler, ExternalVoiceUtil.CONDITION_INTERNAL_ERROR);
                            } else {
                                Log.d(TAG, hasSufficientData ?
                                        "External voice started with sufficient initial data" :
                                        "External voice started with insufficient data timeout");
                            }
                        }
                    });
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                Log.e(TAG, "Waiting for initial data was interrupted", e);
                mMainHandler.post(() -> {
                    // Cleanup and the error are posted only when the broadcast has already been
                    // stopped; while still running, the interrupt is only logged.
                    if (!mIsRunning) {
                        cleanupStartedThreads();
                        postError(mMainHandler, ExternalVoiceUtil.CONDITION_INTERNAL_ERROR);
                    }
                });
            }
        });
    }
    private class AudioRecordRunnable implements Runnable {
        private BlockingQueue<AudioBuffer> mBufferQueue;

        private volatile boolean isRunning = true;
        private volatile boolean mStarted = false;

        /**
         * Counts down once per block that reaches the queue, until zero; awaitInitialData returns
         * as soon as it reaches zero.
         */
        private CountDownLatch mInitialDataLatch;

        public AudioRecordRunnable(BlockingQueue<AudioBuffer> bufferQueue, int initialDataLatch) {
            mBufferQueue = bufferQueue;
            // The count passed in sets how many successfully queued blocks must arrive before
            // awaitInitialData returns true.
            mInitialDataLatch = new CountDownLatch(initialDataLatch);
            Log.d(TAG,"AudioRecordRunnable init");
        }

        public boolean isStarted() {
            return mStarted;
        }

        public void stopRunning() {
            Log.d(TAG,"AudioRecordRunnable stopRunning");
            isRunning = false;
        }

        public boolean awaitInitialData(long timeout, TimeUnit unit) throws InterruptedException {
            return mInitialDataLatch.await(timeout, unit);
        }

        /**
         * Uses the outer mAudioRecord, which must already be initialized; mStarted becomes true
         * only after recording is confirmed, which is what waitForStart watches.
         */
        @Override
        public void run(){
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);

            try {
                mAudioRecord.startRecording();
                if (mAudioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                    Log.e(TAG, "Failed to start AudioRecord, recording state: " + mAudioRecord.getRecordingState());
                    postError(mMainHandler, ExternalVoiceUtil.CONDITION_INTERNAL_ERROR);
                    return;
                }

                mStarted = true;
                Log.d(TAG, "AudioRecordRunnable startRecording successfully");
                while (isRunning && !Thread.currentThread().isInterrupted()) {
                    // A new buffer every pass because ownership moves to the queue; reusing one
                    // array would overwrite PCM the player has not written yet.
                    AudioBuffer audioBuffer = new AudioBuffer(mBufferSize);

                    // Blocking read of up to mSize bytes; a zero result just loops again, a
                    // negative one is an error code.
                    int bytesRead = mAudioRecord.read(audioBuffer.mData, 0, audioBuffer.mSize);
                    if (bytesRead > 0) {
                        // The filter works in place on the read bytes before they are queued, so
                        // the player only ever sees processed PCM.
                        AntiFeedbackPcm.process(audioBuffer.mData, bytesRead);
                        audioBuffer.mValidSize = bytesRead;
                        // Waits at most QUEUE_TIMEOUT_MS for space; if the player falls behind and
                        // the queue stays full, this block is dropped and the latch is not counted
                        // down.
                        boolean offered = mBufferQueue.offer(audioBuffer, QUEUE_TIMEOUT_MS, TimeUnit.MILLISECONDS);
                        if (!offered) {
                            Log.w(TAG, "AudioRecordRunnable buffer queue is full, dropping data");
                        } else if (mInitialDataLatch.getCount() > 0) {
                            Log.d(TAG, "AudioRecordRunnable mInitialDataLatch = " + mInitialDataLatch.getCount());
                            mInitialDataLatch.countDown();
                        }
                    } else if (bytesRead < 0) {
                        Log.e(TAG, "AudioRecord read error: " + bytesRead);
                        // Clearing mStarted before breaking makes a later waitForStart report this
                        // recorder as not running.
                        mStarted = false;
                        postError(mMainHandler, ExternalVoiceUtil.CONDITION_INTERNAL_ERROR);
                        break;
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "AudioRecord error", e);
                postError(mMainHandler, ExternalVoiceUtil.CONDITION_INTERNAL_ERROR);
            } finally {
                Log.d(TAG, "AudioRecordRunnable completed finally");
                try {
                    // Only stops recording; the AudioRecord itself stays allocated until
                    // releaseAudioResources runs.
                    if (mAudioRecord != null && mAudioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                        mAudioRecord.stop();
                    }
                } catch (Exception e) {
                    Log.w(TAG, "Error stopping AudioRecord in finally", e);
                }
                Log.d(TAG, "AudioRecordRunnable completed");
            }
        }
    }

    private class AudioTrackRunnable implements Runnable {
        private BlockingQueue<AudioBuffer> mBufferQueue;

        /**
         * Created and initialized in the constructor and released when run ends, so each runnable
         * instance supports a single run.
         */
        private AudioDrc mAudioDrc;

        private volatile boolean isRunning = true;
        private volatile boolean mStarted = false;

        /**
         * Reused across writes and reallocated only when a larger block arrives: after a 7680-byte
         * block, a 3840-byte block reuses the same buffer.
         */
        private ByteBuffer mDirectInBuffer;
        private int mDirectInBufferSize = 0;

        public AudioTrackRunnable(BlockingQueue<AudioBuffer> bufferQueue) {
            this.mBufferQueue = bufferQueue;
            mAudioDrc = new AudioDrc();
            mAudioDrc.init();
        }

        public boolean isStarted() {
            return mStarted;
        }

        public void stopRunning() {
            isRunning = false;
        }

        /**
         * Uses the outer mAudioTrack, which must already be initialized; mStarted becomes true
         * only after the track reports it is playing.
         */
        @Override
        public void run() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);

            try {
                mAudioTrack.play();
                if (mAudioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
                    Log.e(TAG, "Failed to start AudioTrack, play state: " + mAudioTrack.getPlayState());
                    postError(mMainHandler, ExternalVoiceUtil.CONDITION_INTERNAL_ERROR);
                    return;
                }

                mStarted = true;
                Log.d(TAG, "AudioTrackRunnable started, ready to receive audio data");
                while (isRunning && !Thread.currentThread().isInterrupted()) {
                    // A timed poll rather than take, so an empty queue still lets the loop recheck
                    // isRunning and the interrupt flag every 20 ms.
                    AudioBuffer audioBuffer = mBufferQueue.poll(QUEUE_TIMEOUT_MS, TimeUnit.MILLISECONDS);
                    if (audioBuffer != null) {
                        if (!processAndWriteBuffer(audioBuffer)) {
                            Log.e(TAG, "Failed to process and write buffer");
                            // Clearing mStarted on a write failure makes waitForStart stop
                            // reporting this player as running.
                            mStarted = false;
                            postError(mMainHandler, ExternalVoiceUtil.CONDITION_INTERNAL_ERROR);
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "AudioTrack error", e);
                postError(mMainHandler, ExternalVoiceUtil.CONDITION_INTERNAL_ERROR);
            } finally {
                try {
                    if (mAudioTrack != null && mAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                        mAudioTrack.stop();
                    }
                } catch (Exception e) {
                    Log.w(TAG, "Error stopping AudioTrack in finally", e);
                }

                if (mAudioDrc != null) {
                    mAudioDrc.release();
                }
                Log.d(TAG, "AudioTrackRunnable completed");
            }
        }

        /**
         * Copies the valid bytes into a direct buffer and writes it to the track in one blocking
         * call; returns false on a negative write result or any exception, which makes run stop.
         */
        private boolean processAndWriteBuffer(AudioBuffer audioBuffer) {
            try {
                if (mDirectInBuffer == null || mDirectInBufferSize < audioBuffer.mValidSize) {
                    mDirectInBuffer = ByteBuffer.allocateDirect(audioBuffer.mValidSize);
                    mDirectInBufferSize = audioBuffer.mValidSize;
                    Log.d(TAG, "Reallocated DirectByteBuffer with size: " + mDirectInBufferSize);
                }

                // clear resets position and limit, put copies mValidSize bytes in, and flip sets
                // the limit to that count so remaining equals the bytes to play.
                mDirectInBuffer.clear();
                mDirectInBuffer.put(audioBuffer.mData, 0, audioBuffer.mValidSize);
                mDirectInBuffer.flip();

                // WRITE_BLOCKING holds this thread until the track accepts the data, which paces
                // the consumer at playback speed.
                int result = mAudioTrack.write(mDirectInBuffer, mDirectInBuffer.remaining(), AudioTrack.WRITE_BLOCKING);

                if (result < 0) {
                    Log.e(TAG, "AudioTrack write failed with error: " + result);
                    return false;
                }

                return true;
            } catch (Exception e) {
                Log.e(TAG, "Error processing and writing buffer", e);
                return false;
            }
        }
    }

    /**
     * Destruction is handled by the same path as a normal stop, so recorded audio is still handed
     * to stopAndPlay.
     */
    public void onExternalVoiceServiceDestory() {
        stop();
    }

    /**
     * Only the half-duplex path is started here; the streaming runnables and
     * AudioRecord/AudioTrack pair are not touched.
     */
    public void start() {
        if(mIsRunning) {
            Log.w(TAG, "Half-duplex recording is already running");
            return;
        }
        // The flag is set before HalfDuplexVoice.start so a second call made meanwhile returns
        // early instead of starting twice.
        mIsRunning = true;
        HalfDuplexVoice.start(mContext);
        postStarted(mMainHandler);
        Log.d(TAG, "Half-duplex recording started; playback will occur after stop");
    }

    public void stop() {
        // Playback is tied to stopping: stopAndPlay runs only when a start was in effect, and
        // onStopped is posted once per started session.
        if (mIsRunning) {
            mIsRunning = false;
            HalfDuplexVoice.stopAndPlay(mContext);
            postStopped(mMainHandler);
            Log.d(TAG, "Half-duplex recording stopped; playback started");
        } else {
            Log.d(TAG, "Half-duplex stop called while not recording");
        }
    }
}
