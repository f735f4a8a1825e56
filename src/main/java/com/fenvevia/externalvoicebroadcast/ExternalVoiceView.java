package com.fenvevia.externalvoicebroadcast;

import com.fenvevia.externalvoicebroadcast.model.SoundEffectItem;

import java.util.List;

/**
 * What the presenter drives on the external-voice screen.
 */
public interface ExternalVoiceView {
    void onServiceConnected();

    void setSoundSources(List<SoundEffectItem> sources);

    /**
     * Cards are picked by sound name rather than by position or row id.
     */
    void startCardAnimation(String soundName);

    void stopCardAnimation(String soundName);

    void toggleButtonState(boolean isActive);

    void toggleWaveAnimation(boolean isActive);

    void onExternalVoiceStateNotification(int state);
}
