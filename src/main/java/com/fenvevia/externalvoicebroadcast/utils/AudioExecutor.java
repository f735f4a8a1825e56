/*
 * Lazily creates and tears down one process-wide cached thread pool whose threads run at maximum
 * priority for audio work. initialize and destroy use double-checked locking on the class object,
 * and both fields are volatile, so a thread that sees isInitialized as true also sees the pool
 * reference. getAudioExecutorService builds the pool on demand, so callers need not call
 * initialize first, and a call after destroy builds a fresh pool.
 */
package com.fenvevia.externalvoicebroadcast.utils;

import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class AudioExecutor {
    private static final String TAG = "AudioExecutor";
    private static volatile ExecutorService mAudioExecutorService;
    private static volatile boolean isInitialized = false;

    public static void initialize() {
        if (!isInitialized) {
            synchronized (AudioExecutor.class) {
                if (!isInitialized) {
                    Log.d(TAG, "Initializing audio executor service");
                    // A cached pool has no upper thread limit: it reuses idle threads and starts
                    // new ones when all are busy, each made by PriorityThreadFactory.
                    mAudioExecutorService = Executors.newCachedThreadPool(
                            new PriorityThreadFactory("ExternalVoiceThread", Thread.MAX_PRIORITY)
                    );
                    isInitialized = true;
                }
            }
        }
    }

    // destroy方法，用于释放线程资源
    public static void destroy() {
        if (isInitialized) {
            synchronized (AudioExecutor.class) {
                if (isInitialized) {
                    Log.d(TAG, "Destroying audio executor service");
                    if (mAudioExecutorService != null && !mAudioExecutorService.isShutdown()) {
                        // shutdown lets already-submitted tasks finish but rejects new ones;
                        // clearing the reference makes the next getAudioExecutorService call build
                        // a new pool.
                        mAudioExecutorService.shutdown();
                        mAudioExecutorService = null;
                    }
                    isInitialized = false;
                }
            }
        }
    }

    public static ExecutorService getAudioExecutorService() {
        if (mAudioExecutorService == null || mAudioExecutorService.isShutdown()) {
            initialize();
        }
        return mAudioExecutorService;
    }

    public static boolean isInitialized() {
        // True only when the flag is set, the pool exists and it has not been shut down.
        return isInitialized && mAudioExecutorService != null && !mAudioExecutorService.isShutdown();
    }

    // 自定义线程工厂
    private static class PriorityThreadFactory implements ThreadFactory {
        private final String mNamePrefix;
        /**
         * Starts at 1, so threads are named ExternalVoiceThread-1, ExternalVoiceThread-2 and so
         * on; the atomic counter keeps names unique when the pool creates threads concurrently.
         */
        private final AtomicInteger mNumber = new AtomicInteger(1);
        private final int mPriority;

        PriorityThreadFactory(String namePrefix, int priority) {
            mNamePrefix = namePrefix;
            mPriority = priority;
        }

        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, mNamePrefix + "-" + mNumber.getAndIncrement());
            thread.setPriority(mPriority); // 设置线程优先级
            return thread;
        }
    }
}
