/*
 * Contract between the external voice view and its presenter, covering user actions, service
 * binding and lifecycle callbacks.
 */
package com.fenvevia.externalvoicebroadcast.presenter;

import com.fenvevia.externalvoicebroadcast.model.SoundEffectItem;

public interface ExternalVoicePresenter {
    void onViewReady();
    void onPlaybackButtonClicked(SoundEffectItem effect);
    void onDeleteButtonClicked(SoundEffectItem effect);
    void toggleExternalVoiceBroadcast();
    void onStop();
    void bindService();
    void unbindService();
    void onResume();
    void onDestroy();
}
