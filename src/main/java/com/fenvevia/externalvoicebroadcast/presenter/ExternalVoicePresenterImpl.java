/*
 * Presenter that binds to ExternalVoiceService, forwards the view's user actions to it, and relays
 * the service's listener callbacks back to the view. onViewReady starts the bind. The connection
 * then arrives asynchronously in onServiceConnected, which registers this object as a listener and
 * pushes the sound list to the view. Until then, action methods are dropped by their bound checks.
 * unbindService, reached from onDestroy, removes the listener and unbinds. Two flags track this
 * separately: isBond records that a bind was requested, and mIsServiceBound records that the
 * connection is live.
 */
package com.fenvevia.externalvoicebroadcast.presenter;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.fenvevia.externalvoicebroadcast.ExternalVoiceService;
import com.fenvevia.externalvoicebroadcast.ExternalVoiceView;
import com.fenvevia.externalvoicebroadcast.model.SoundEffectItem;

public class ExternalVoicePresenterImpl implements ExternalVoicePresenter,
        ExternalVoiceService.ExternalVoiceServiceListener {
    private static final String TAG = "ExternalVoicePresenterImpl";
    private final ExternalVoiceView mExternalVoiceView;
    private final Context mContext;
    private ExternalVoiceService mExternalVoiceService;
    /**
     * True only between onServiceConnected and onServiceDisconnected; the action methods use it to
     * decide whether the service may be called.
     */
    private boolean mIsServiceBound = false;
    /**
     * Set when bindService is requested, before any connection exists. It stops a second bind and
     * makes unbindService a no-op when nothing was bound.
     */
    private boolean isBond = false;

    public ExternalVoicePresenterImpl(ExternalVoiceView view,Context context) {
        mExternalVoiceView = view;
        mContext = context;
    }

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG,"Service connected");
            // The cast assumes an in-process binding whose binder is the service's own binder
            // class; any other binder type would throw ClassCastException here.
            ExternalVoiceService.ExternalVoiceServiceBinder binder =
                    (ExternalVoiceService.ExternalVoiceServiceBinder) service;
            mExternalVoiceService = binder.getService();
            mIsServiceBound = true;
            // Registered so that playback and broadcast events reach the view. It is removed again
            // in unbindService or onServiceDisconnected.
            mExternalVoiceService.addServiceListener(ExternalVoicePresenterImpl.this);
            if (mExternalVoiceView != null) {
                mExternalVoiceView.onServiceConnected();
                // The initial sound list is pushed only once the service is reachable, so the view
                // shows nothing before the connection completes.
                mExternalVoiceView.setSoundSources(mExternalVoiceService.getAllSoundEffectsForUI());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG,"Service disconnected");
            // Android calls this when the connection is lost, not on a normal unbind. The listener
            // is removed before the reference is cleared, because the removal needs the reference.
            mExternalVoiceService.removeServiceListener(ExternalVoicePresenterImpl.this);
            mIsServiceBound = false;
            mExternalVoiceService = null;
        }
    };

    @Override
    public void onViewReady(){
        bindService();
    }

    @Override
    public void onPlaybackButtonClicked(SoundEffectItem item){
        if (mIsServiceBound && mExternalVoiceService != null) {
            mExternalVoiceService.playSoundEffect(item);
        }
    }

    @Override
    public void onDeleteButtonClicked(SoundEffectItem item){
        // Both checks are needed: the flag covers a connection that has not yet arrived, and the
        // null check covers a cleared reference.
        if (mIsServiceBound && mExternalVoiceService != null) {
            mExternalVoiceService.deleteCustomSoundEffect(item.getId());
            if (mExternalVoiceView != null) {
                // The list is fetched again from the service after deleting by id, so the view
                // reflects the removal.
                mExternalVoiceView.setSoundSources(mExternalVoiceService.getAllSoundEffectsForUI());
            }
        }
    }

    @Override
    public void toggleExternalVoiceBroadcast(){
        if (mIsServiceBound) {
            Log.d(TAG,"toggleExternalVoiceBroadcast isExternalVoiceRunning = " + mExternalVoiceService.isExternalVoiceRunning());
            if (mExternalVoiceService != null) {
                mExternalVoiceService.toggleExternalVoiceBroadcast();
            }
        }
    }

    @Override
    public void bindService() {
        if (!isBond) {
            Intent intent = new Intent(mContext, ExternalVoiceService.class);
            // BIND_AUTO_CREATE starts the service if it is not running. The result is delivered
            // later through serviceConnection, not by this call.
            mContext.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            isBond= true;
        }
    }

    @Override
    public void unbindService() {
        if (isBond) {
            if (mExternalVoiceService != null) {
                // The listener is removed before unbinding so that no playback or broadcast
                // callbacks reach the view afterwards.
                mExternalVoiceService.removeServiceListener(this);
            }
            try {
                // Android throws IllegalArgumentException when the connection is not registered;
                // it is caught and logged, so unbinding never fails the caller.
                mContext.unbindService(serviceConnection);
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "Service was already unbound", e);
            }
            // Cleared so that a later bindService call binds again.
            isBond= false;
        }
    }

    @Override
    public void onStop() {
        if (mExternalVoiceService!= null) {
            // Only notifies the service; the binding stays in place until unbindService or
            // onDestroy.
            mExternalVoiceService.onUIStop();
        }
    }

    @Override
    public void onResume(){

    }

    @Override
    public void onDestroy() {
        // Unbind from the service.
        unbindService();
    }

    @Override
    public void onPlaybackStarted( String resourceName) {
        Log.d(TAG,"onPlaybackStarted resourceName = " + resourceName);
        if (mExternalVoiceView != null) {
            // resourceName identifies which card's animation to start. Completion, stop and error
            // all stop the animation for that same name.
            mExternalVoiceView.startCardAnimation(resourceName);
        }
    }

    @Override
    public void onPlaybackCompleted( String resourceName) {
        Log.d(TAG,"onPlaybackCompleted resourceName = " + resourceName);
        if (mExternalVoiceView != null) {
            mExternalVoiceView.stopCardAnimation(resourceName);
        }
    }

    @Override
    public void onPlaybackStopped(String resourceName) {
        Log.d(TAG,"onPlaybackStopped resourceName = " + resourceName);
        if (mExternalVoiceView != null) {
            mExternalVoiceView.stopCardAnimation(resourceName);
        }
    }

    @Override
    public void onPlaybackError( String resourceName,  String message) {
        Log.d(TAG,"onPlaybackError resourceName = " + resourceName);
        if (mExternalVoiceView != null) {
            mExternalVoiceView.stopCardAnimation(resourceName);
        }
    }

    @Override
    public void onExternalVoiceStarted() {
        Log.d(TAG,"onExternalVoiceStarted");
        if (mExternalVoiceView != null) {
            // The button state and wave animation are switched together, on here and off in
            // onExternalVoiceStopped.
            mExternalVoiceView.toggleButtonState(true);
            mExternalVoiceView.toggleWaveAnimation(true);
        }
    }

    @Override
    public void onExternalVoiceStopped() {
        Log.d(TAG,"onExternalVoiceStopped");
        if (mExternalVoiceView != null) {
            mExternalVoiceView.toggleButtonState(false);
            mExternalVoiceView.toggleWaveAnimation(false);
        }
    }

    @Override
    public void onExternalVoiceStateNotification(int notificationType) {
        Log.d(TAG,"onExternalVoiceStateNotification NotificationType = " + notificationType);
        if (mExternalVoiceView != null) {
            // The notification type is passed to the view unchanged; the view decides what it
            // means.
            mExternalVoiceView.onExternalVoiceStateNotification(notificationType);
        }
    }
}
