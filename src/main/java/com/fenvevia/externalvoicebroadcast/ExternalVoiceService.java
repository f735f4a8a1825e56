package com.fenvevia.externalvoicebroadcast;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.fenvevia.ckzs.CoreServiceConnection;
import com.fenvevia.externalvoicebroadcast.model.RealTimeExternalVoiceBroadcast;
import com.fenvevia.externalvoicebroadcast.model.SoundEffectItem;
import com.fenvevia.externalvoicebroadcast.model.SoundEffectPlayback;
import com.fenvevia.externalvoicebroadcast.model.SoundEffectsManager;
import com.fenvevia.externalvoicebroadcast.utils.AudioExecutor;
import com.fenvevia.externalvoicebroadcast.utils.ExternalVoiceUtil;

import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Bound service behind the external-voice screen: owns the sound effects (SoundEffectsManager)
 * and the half-duplex external voice (RealTimeExternalVoiceBroadcast), checks the conditions
 * before either plays (the car's speed and gear come from the core service; when it does not
 * answer they are not checked), and forwards their callbacks to the registered listeners.
 */
public class ExternalVoiceService extends Service implements SoundEffectPlayback.PlaybackStateListener,
        RealTimeExternalVoiceBroadcast.OnStatusChangeListener {
    private static final String TAG = "ExternalVoiceService";

    private final IBinder mBinder = new ExternalVoiceServiceBinder();
    private final CopyOnWriteArrayList<ExternalVoiceServiceListener> mListeners = new CopyOnWriteArrayList<>();
    private SoundEffectsManager mSoundEffectsManager;
    private RealTimeExternalVoiceBroadcast mRealTimeExternalVoiceBroadcast;

    public class ExternalVoiceServiceBinder extends Binder {
        public ExternalVoiceService getService() {
            return ExternalVoiceService.this;
        }
    }

    /**
     * Callbacks arrive on the main thread.
     */
    public interface ExternalVoiceServiceListener {
        void onPlaybackStarted(String resourceName);

        void onPlaybackCompleted(String resourceName);

        void onPlaybackStopped(String resourceName);

        void onPlaybackError(String resourceName, String message);

        void onExternalVoiceStarted();

        void onExternalVoiceStopped();

        void onExternalVoiceStateNotification(int notificationType);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");
        AudioExecutor.initialize();
        mSoundEffectsManager = new SoundEffectsManager(this);
        mSoundEffectsManager.addPlaybackStateListener(this);
        mRealTimeExternalVoiceBroadcast = new RealTimeExternalVoiceBroadcast(this);
        mRealTimeExternalVoiceBroadcast.addExternalVoiceStateListener(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        mRealTimeExternalVoiceBroadcast.removeExternalVoiceStateListener(this);
        mRealTimeExternalVoiceBroadcast.onExternalVoiceServiceDestory();
        mSoundEffectsManager.removePlaybackStateListener(this);
        mSoundEffectsManager.onExternalVoiceServiceDestory();
        AudioExecutor.destroy();
        mListeners.clear();
        super.onDestroy();
    }

    public void addServiceListener(ExternalVoiceServiceListener listener) {
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeServiceListener(ExternalVoiceServiceListener listener) {
        mListeners.remove(listener);
    }

    public List<SoundEffectItem> getAllSoundEffectsForUI() {
        return mSoundEffectsManager.getAllSoundEffects();
    }

    /**
     * Removes a recorded card's row and its file.
     */
    public void deleteCustomSoundEffect(long id) {
        mSoundEffectsManager.deleteCustomSoundEffect(id);
    }

    /**
     * Not while the external voice is on (notice 5), a call holds the audio (notice 2) or the car
     * goes faster than MAX_ALLOW_SPEED (notice 7).
     */
    public void playSoundEffect(SoundEffectItem item) {
        int condition = isExternalVoiceRunning() ? ExternalVoiceUtil.CONDITION_EXTERNAL_VOICE : checkAudioCondition();
        if (condition == 0) {
            JSONObject vehicle = readVehicleData();
            if (vehicle != null && speedOf(vehicle) > ExternalVoiceUtil.MAX_ALLOW_SPEED) {
                condition = ExternalVoiceUtil.CONDITION_OVER_SPEED;
            }
        }
        if (condition != 0) {
            notifyCondition(condition);
            return;
        }
        mSoundEffectsManager.playSoundEffect(item);
    }

    public boolean isExternalVoiceRunning() {
        return mRealTimeExternalVoiceBroadcast.isExternalVoiceRunning();
    }

    /**
     * Running: stops recording, which plays the take outside. Idle: starts recording unless a
     * call holds the audio (notice 2), the gear is not P (notice 1) or the car moves (notice 10),
     * stopping a sound effect that is playing first.
     */
    public void toggleExternalVoiceBroadcast() {
        if (isExternalVoiceRunning()) {
            mRealTimeExternalVoiceBroadcast.stop();
            return;
        }
        int condition = checkAudioCondition();
        if (condition == 0) {
            JSONObject vehicle = readVehicleData();
            JSONObject gear = vehicle != null ? vehicle.optJSONObject("gear") : null;
            if (gear != null && gear.has("gear") && !"P".equals(gear.optString("gear", ""))) {
                condition = ExternalVoiceUtil.CONDITION_GEAR_NOT_P;
            } else if (vehicle != null && speedOf(vehicle) > ExternalVoiceUtil.MIN_ALLOW_SPEED) {
                condition = ExternalVoiceUtil.CONDITION_AUTO_SPEED_ABOVE_ZERO;
            }
        }
        if (condition != 0) {
            notifyCondition(condition);
            return;
        }
        if (mSoundEffectsManager.isSoundEffectPlaying()) {
            mSoundEffectsManager.stopSoundEffect();
        }
        mRealTimeExternalVoiceBroadcast.start();
    }

    /**
     * The screen left the foreground: the external voice ends (notice 8, which shows nothing).
     */
    public void onUIStop() {
        if (isExternalVoiceRunning()) {
            mRealTimeExternalVoiceBroadcast.stop();
            notifyCondition(ExternalVoiceUtil.CONDITION_UI_STOP);
        }
    }

    /**
     * 0 when the exterior speaker may be used, else the condition code.
     */
    private int checkAudioCondition() {
        AudioManager audioManager = getSystemService(AudioManager.class);
        int mode = audioManager != null ? audioManager.getMode() : AudioManager.MODE_NORMAL;
        if (mode == AudioManager.MODE_IN_CALL || mode == AudioManager.MODE_RINGTONE
                || mode == AudioManager.MODE_IN_COMMUNICATION) {
            return ExternalVoiceUtil.CONDITION_PHONE_ACTIVE;
        }
        return 0;
    }

    /**
     * The core service's getAllData, or null when it does not answer.
     */
    private JSONObject readVehicleData() {
        String reply = CoreServiceConnection.INSTANCE.sendRaw("{\"command\":\"getAllData\"}", 1000);
        try {
            JSONObject json = reply != null ? new JSONObject(reply) : null;
            return json != null && json.optBoolean("success", false) ? json.optJSONObject("data") : null;
        } catch (Exception e) {
            Log.w(TAG, "vehicle data unreadable", e);
            return null;
        }
    }

    /**
     * km/h; 0 when the core service has no speed.
     */
    private static double speedOf(JSONObject vehicle) {
        JSONObject speed = vehicle.optJSONObject("speed");
        return speed != null ? speed.optDouble("speed", 0) : 0;
    }

    private void notifyCondition(int condition) {
        Log.d(TAG, "notifyCondition " + condition);
        for (ExternalVoiceServiceListener listener : mListeners) {
            listener.onExternalVoiceStateNotification(condition);
        }
    }

    @Override
    public void onSoundEffectPlaybackStarted(String soundEffectName) {
        for (ExternalVoiceServiceListener listener : mListeners) {
            listener.onPlaybackStarted(soundEffectName);
        }
    }

    @Override
    public void onSoundEffectPlaybackCompleted(String soundEffectName) {
        for (ExternalVoiceServiceListener listener : mListeners) {
            listener.onPlaybackCompleted(soundEffectName);
        }
    }

    @Override
    public void onSoundEffectPlaybackStopped(String soundEffectName) {
        for (ExternalVoiceServiceListener listener : mListeners) {
            listener.onPlaybackStopped(soundEffectName);
        }
    }

    @Override
    public void onSoundEffectPlaybackError(String soundEffectName, String errorString) {
        for (ExternalVoiceServiceListener listener : mListeners) {
            listener.onPlaybackError(soundEffectName, errorString);
        }
    }

    @Override
    public void onStarted() {
        for (ExternalVoiceServiceListener listener : mListeners) {
            listener.onExternalVoiceStarted();
        }
    }

    @Override
    public void onStopped() {
        for (ExternalVoiceServiceListener listener : mListeners) {
            listener.onExternalVoiceStopped();
        }
    }

    @Override
    public void onError(int errorCode) {
        notifyCondition(errorCode);
    }
}
