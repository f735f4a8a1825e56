/*
 * Plays one sound effect at a time through a single MediaPlayer that is created once and then
 * reset for each clip. Play and stop requests are queued on the shared audio executor. playAudio
 * stops any clip still playing, loads either a raw resource or a file, and starts the player from
 * the prepared callback; completion, error, stop and release all set mIsPlaying back to false.
 * State changes are posted to the main-thread Handler, which walks the listener list and passes
 * the item name. release frees the player, and the next play builds a new one.
 */
package com.fenvevia.externalvoicebroadcast.model;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.BydAudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.fenvevia.externalvoicebroadcast.utils.AudioExecutor;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;

/**
 * 独立的音效播放控制类
 */
public class SoundEffectPlayback {
    private static final String TAG = "SoundEffectPlayback";
    
    private Context mContext;
    private MediaPlayer mMediaPlayer;
    private BydAudioManager mBydAudioManager;
    /**
     * Volatile because it is written from the executor thread and the player callbacks but read by
     * isPlaying from any thread; it becomes true only once the prepared callback has started
     * playback.
     */
    private volatile boolean mIsPlaying = false;
    /**
     * Item last handed to playAudio; the completion, error and stop paths read its name, and
     * release clears it to null.
     */
    private SoundEffectItem mCurrentItem = null;
    
    // 播放状态监听器列表
    private CopyOnWriteArrayList<PlaybackStateListener> mListeners = new CopyOnWriteArrayList<>();
    
    // 用于将播放状态回调发布到主线程
    private Handler mainHandler;

    
    /**
     * All four callbacks are invoked on the main thread and receive the item name captured when
     * the event was posted.
     */
    public interface PlaybackStateListener {
        void onSoundEffectPlaybackStarted(String soundEffectName);
        void onSoundEffectPlaybackCompleted(String soundEffectName);
        void onSoundEffectPlaybackStopped(String soundEffectName);
        void onSoundEffectPlaybackError(String soundEffectName,String errorString);
    }
    
    public SoundEffectPlayback(Context context) {
        mContext = context;
        mBydAudioManager = new BydAudioManager(mContext);
        // Bound to the main looper, so listener notifications run on the UI thread whichever
        // thread raised them.
        mainHandler = new Handler(Looper.getMainLooper());
    }
    
    /**
     * 初始化MediaPlayer
     */
    private void initMediaPlayer() {
        // The first call, and the first call after release, creates the player and attaches the
        // completion and error listeners. Later calls reset the existing player to idle so a new
        // data source can be set, and they reapply the same audio attributes.
        if (mMediaPlayer == null) {
            mMediaPlayer = new MediaPlayer();
            AudioAttributes audioAttributes = mBydAudioManager.getAudioAttributes(11002);
            mMediaPlayer.setAudioAttributes(audioAttributes);
            setupMediaPlayerListeners();
        } else {
            mMediaPlayer.reset();
            AudioAttributes audioAttributes = mBydAudioManager.getAudioAttributes(11002);
            mMediaPlayer.setAudioAttributes(audioAttributes);
        }

        
    }
    
    /**
     * 设置MediaPlayer监听器
     */
    private void setupMediaPlayerListeners() {
        mMediaPlayer.setOnCompletionListener(mp -> {
            Log.d(TAG, "Playback completed for item: " + (mCurrentItem != null ? mCurrentItem.getName() : "null"));
            mIsPlaying = false;
            if(mCurrentItem != null){
                postCompleted(mainHandler,mCurrentItem.getName());
            }
        });
        
        mMediaPlayer.setOnErrorListener((mp, what, extra) -> {
            mIsPlaying = false;
            Log.d(TAG, "MediaPlayer error: what=" + what + ", extra=" + extra);
            if(mCurrentItem != null){
                postError(mainHandler, mCurrentItem.getName(), "playError");
            }
            // Returning true also keeps MediaPlayer from firing the completion listener for the
            // same failure.
            return true; // 表示我们已经处理了错误
        });
    }
    
    /**
     * 添加播放状态监听器
     */
    public void addPlaybackStateListener(PlaybackStateListener listener) {
        // Duplicate registrations are ignored. The copy-on-write list lets the posted loops
        // iterate while listeners are added or removed.
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }
    
    /**
     * 移除播放状态监听器
     */
    public void removePlaybackStateListener(PlaybackStateListener listener) {
        if (listener != null) {
            mListeners.remove(listener);
        }
    }
    
    /**
     * 播放音频项（后台线程版本）
     * @param item 要播放的音频项
     */
    public void playAudioInBackground(SoundEffectItem item) {
        // If the executor is null or shut down, the request is only logged and no listener is
        // notified.
        ExecutorService audioExecutor = AudioExecutor.getAudioExecutorService();
        if (audioExecutor != null && !audioExecutor.isShutdown()) {
            audioExecutor.execute(() -> {
                try {
                    // 使用普通音频播放模式
                    playAudio(item);
                } catch (Exception e) {
                    Log.e(TAG, "Error playAudioInBackground: "+e);
                    postError(mainHandler,item.getName(),"playAudioInBackground");
                }
            });
        } else {
            Log.w(TAG, "playAudioInBackground Audio executor service is not available");
        }
    }
    
    /**
     * 停止音频播放（后台线程版本）
     */
    public void stopAudioInBackground() {
        ExecutorService audioExecutor = AudioExecutor.getAudioExecutorService();
        if (audioExecutor != null && !audioExecutor.isShutdown()) {
            audioExecutor.execute(() -> {
                try {
                    stopAudio();
                } catch (Exception e) {
                    Log.e(TAG, "Error stopAudioInBackground: "+e);
                    postError(mainHandler,mCurrentItem.getName(),"stopAudioInBackground");
                }
            });
        } else {
            Log.w(TAG, " stopAudioInBackground Audio executor service is not available");
        }
    }
    
    /**
     * 播放音频项（普通模式）
     * @param item 要播放的音频项
     */
    private void playAudio(SoundEffectItem item) {
        try {
            // A null item is reported under the name "null item", and the player is left
            // untouched.
            if(item == null){
                Log.e(TAG,"playAudio: item is null");
                postError(mainHandler, "null item", "item null");
                return;
            }
            
            // 如果在播放，先停止
            if (mIsPlaying) {
                stopAudio();
            }
            
            // 初始化MediaPlayer
            initMediaPlayer();
            mCurrentItem = item;

            // Type 1 opens a packaged raw resource by id, and type 2 reads a file path; any other
            // type sets no data source.
            if (item.getType() == 1) {
                Log.d(TAG,"playAudio setdataSouce item = "+item.getName());
                // 预置资源
                mMediaPlayer.setDataSource(mContext.getResources().openRawResourceFd(item.getResourceId()));
            } else if (item.getType() == 2) {
                // 自定义录音文件
                mMediaPlayer.setDataSource(item.getFilePath());
            }
            // The start happens only after asynchronous preparation completes, so mIsPlaying and
            // the started event track the real start rather than this call.
            mMediaPlayer.setOnPreparedListener((MediaPlayer mp) -> {
                mp.start();
                mIsPlaying = true;
                postStarted(mainHandler,item.getName());
            });
            mMediaPlayer.prepareAsync();
            
        } catch (Exception e) {
            // Data-source and prepare failures land here and are reported with the exception
            // message as the error text.
            Log.d(TAG, "playAudio item "+item.getName()+" Exception "+e);
            postError(mainHandler,item.getName(),e.getMessage());
        }
    }
    
    /**
     * 停止音频播放
     */
    private void stopAudio() {
        // Does nothing unless a clip is playing. Calling stop and then reset leaves the player
        // idle, so initMediaPlayer can reuse it.
        if (mMediaPlayer != null && mIsPlaying) {
            mMediaPlayer.stop();
            mMediaPlayer.reset();
            mIsPlaying = false;
            if(mCurrentItem != null){
                postStopped(mainHandler,mCurrentItem.getName());
            }

        }
    }
    
    /**
     * 检查是否正在播放
     * @return true如果正在播放，false otherwise
     */
    public boolean isPlaying() {
        return mIsPlaying;
    }
    
    /**
     * Each post method captures the name at post time, so the queued runnable is unaffected by
     * later changes to mCurrentItem.
     */
    private void postStarted(Handler handler, String soundEffectName ){
        if(handler != null){
            handler.post(()-> {
                for(PlaybackStateListener listener : mListeners){
                    listener.onSoundEffectPlaybackStarted(soundEffectName);
                }
            });
        }
    }
    
    private void postCompleted(Handler handler, String soundEffectName){
        if(handler != null){
            handler.post(()->{
                for (PlaybackStateListener listener : mListeners) {
                    listener.onSoundEffectPlaybackCompleted(soundEffectName);
                }
            });
        }
    }
    
    private void postStopped(Handler handler, String soundEffectName){
        if(handler != null){
            handler.post(()->{
                for (PlaybackStateListener listener : mListeners) {
                    listener.onSoundEffectPlaybackStopped(soundEffectName);
                }
            });
        }
    }
    
    private void postError(Handler handler, String soundEffectName, String error ){
        if(handler != null){
            handler.post(()->{
                for (PlaybackStateListener listener : mListeners) {
                    listener.onSoundEffectPlaybackError(soundEffectName,error);
                }
            });
            
        }
    }
    /**
     * 释放MediaPlayer资源
     */
    public void release() {
        // After release the field is null, so the next playAudio creates a fresh player with its
        // listeners. Exceptions here are only logged.
        try {
            if (mMediaPlayer != null) {
                if (mIsPlaying) {
                    mMediaPlayer.stop();
                }
                mMediaPlayer.release();
                mMediaPlayer = null;
            }
            mCurrentItem = null;
            mIsPlaying = false;
        } catch (Exception e) {
            Log.e(TAG, "Error releasing MediaPlayer "+e);
        }
    }
}
