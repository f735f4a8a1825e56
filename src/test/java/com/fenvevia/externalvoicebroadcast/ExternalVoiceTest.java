package com.fenvevia.externalvoicebroadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.BydAudioManager;
import android.media.MediaPlayer;
import android.hardware.bydauto.bodywork.BYDAutoBodyworkDevice;
import android.hardware.bydauto.gearbox.BYDAutoGearboxDevice;
import android.hardware.bydauto.speed.BYDAutoSpeedDevice;
import android.os.Looper;

import com.fenvevia.ckzs.CoreService;

import org.robolectric.RuntimeEnvironment;

import com.fenvevia.externalvoicebroadcast.data.SoundEffectCardUiState;
import com.fenvevia.externalvoicebroadcast.model.SoundEffectItem;
import com.fenvevia.externalvoicebroadcast.model.SoundEffectsManager;
import com.fenvevia.externalvoicebroadcast.utils.HalfDuplexVoice;
import com.fenvevia.externalvoicebroadcast.utils.NotificationUtils;
import com.fenvevia.externalvoicebroadcast.utils.SoundEffectDbHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The external-voice screen's service, model and database. */
@RunWith(RobolectricTestRunner.class)
public class ExternalVoiceTest {
    /** The exterior amplifier's body property, as ModiAmpBridge sets it. */
    private static final String AMP = "set:1002:-1442839934";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Listener callbacks may come from other threads, so the log is a copy-on-write list.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private ServiceController<ExternalVoiceService> controller;
    private ExternalVoiceService service;

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(400, 0));
        controller = Robolectric.buildService(ExternalVoiceService.class).create();
        service = controller.get();
        // Recorder turns each callback into a string such as "notice 7", so tests can compare
        // whole sequences.
        service.addServiceListener(new Recorder());
    }

    @After
    public void tearDown() {
        controller.destroy();
        CoreService.INSTANCE.stop();
    }

    /** The car's speed and gear (3 = P) on the HAL, read by a freshly started core service. */
    private void car(int speed, int gear) {
        BYDAutoSpeedDevice.getInstance(app).setValue("getCurrentSpeed", speed);
        BYDAutoGearboxDevice.getInstance(app).setValue("getCurrentGear", gear);
        // The core service is restarted so that it reads the new speed and gear.
        CoreService.INSTANCE.stop();
        CoreService.INSTANCE.start(app);
    }

    /** The card ordering: recordings newest first, then the 12 presets in order, with their card texts. */
    @Test
    public void cardsListRecordingsNewestFirstThenPresets() throws Exception {
        SoundEffectsManager manager = new SoundEffectsManager(app);
        recording(manager, "older");
        // The short pause gives the two recordings distinct times and so a fixed newest-first
        // order.
        Thread.sleep(5);
        recording(manager, "newer");
        List<SoundEffectItem> items = service.getAllSoundEffectsForUI();
        // 14 items = 2 recordings + 12 presets. The presets run from index 2 (effect_comity) to
        // index 13 (effect_get_in_the_car).
        assertEquals(14, items.size());
        assertEquals("newer", items.get(0).getName());
        assertEquals("older", items.get(1).getName());
        assertEquals("effect_comity", items.get(2).getName());
        assertEquals("effect_get_in_the_car", items.get(13).getName());

        List<SoundEffectCardUiState> cards = SoundEffectCardUiState.createCardsUiState(app, items);
        assertEquals("newer", cards.get(0).getName());
        // A recording's card has no tips, no animation and the default background. Presets carry
        // their own strings, background and Lottie file.
        assertEquals("", cards.get(0).getTips());
        assertNull(cards.get(0).getAnimationJson());
        assertEquals(R.mipmap.preset_default_bg, cards.get(0).getCardBackgroundRes());
        assertEquals(app.getString(R.string.yield_to_pedestrians), cards.get(2).getName());
        assertEquals(app.getString(R.string.yield_to_pedestrians_desc), cards.get(2).getDescription());
        assertEquals(R.mipmap.ic_comity, cards.get(2).getCardBackgroundRes());
        assertEquals("card_comity.json", cards.get(2).getAnimationJson());
        assertEquals(app.getString(R.string.princess_get_in_car), cards.get(13).getName());
    }

    /** Preparation that ends before prepareAsync() returns. */
    @Implements(MediaPlayer.class)
    public static class ShadowPreparedAtOnce extends ShadowMediaPlayer {
        @Implementation
        @Override
        protected void prepareAsync() {
            // The prepared callback fires inside prepareAsync(), so the service must have set up
            // its listener and state before calling it.
            invokePreparedListener();
        }
    }

    /** A preset plays from its raw resource on the exterior-speaker attributes, start and completion reported, however soon preparation ends. */
    @Test
    @Config(shadows = ShadowPreparedAtOnce.class)
    public void playEffectOnExteriorAttributes() {
        AudioAttributes exterior = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION).build();
        // These attributes are registered under 11002, and the player the service creates must end
        // up with exactly them.
        BydAudioManager.setAudioAttributes(11002, exterior);
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // With no recordings saved, index 4 is effect_dog, the name the events carry.
        SoundEffectItem dog = service.getAllSoundEffectsForUI().get(4);

        service.playSoundEffect(dog);
        waitFor(() -> events.contains("started effect_dog"));
        assertEquals(exterior, players.get(0).getAudioAttributes());
        // Advancing 500 ms passes the 400 ms duration from setUp, so the shadow completes
        // playback.
        shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS);
        assertTrue(events.contains("completed effect_dog"));
    }

    /** The first toggle records, the second plays the take outside with the amp switched on through the core service, then off. */
    @Test
    public void externalVoiceRecordsThenPlaysOutsideThroughTheAmp() throws Exception {
        // Speed 0 in P is the state in which the voice starts; see conditionNotices for the
        // refusals.
        car(0, 3);
        BYDAutoBodyworkDevice body = BYDAutoBodyworkDevice.getInstance(app);
        service.toggleExternalVoiceBroadcast();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isExternalVoiceRunning());
        assertTrue(events.contains("voice started"));
        // The recorder's output file is written by hand, so the second toggle has a 4096-byte take
        // to play.
        try (FileOutputStream take = new FileOutputStream(new File(app.getCacheDir(), "half_duplex_voice.m4a"))) {
            take.write(new byte[4096]);
        }

        service.toggleExternalVoiceBroadcast();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(service.isExternalVoiceRunning());
        assertTrue(events.contains("voice stopped"));
        assertTrue(HalfDuplexVoice.isPlaying());
        // The amp property holds 1 while the take plays and 0 once playback ends.
        assertEquals(1, body.valueOf(AMP));

        // 500 ms passes the 400 ms duration, so playback ends and the amp goes off.
        shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS);
        assertFalse(HalfDuplexVoice.isPlaying());
        assertEquals(0, body.valueOf(AMP));

        // A new take while the last one still plays ends that playback and switches the amp off.
        service.toggleExternalVoiceBroadcast();
        try (FileOutputStream take = new FileOutputStream(new File(app.getCacheDir(), "half_duplex_voice.m4a"))) {
            take.write(new byte[4096]);
        }
        service.toggleExternalVoiceBroadcast();
        assertEquals(1, body.valueOf(AMP));
        // There is no looper idle before the asserts, so stopping playback and the amp happens
        // within this toggle.
        service.toggleExternalVoiceBroadcast();
        assertFalse(HalfDuplexVoice.isPlaying());
        assertEquals(0, body.valueOf(AMP));
    }

    /** Condition notices: the service refuses with a code, and codes 1-5, 7, 10 show their toast while 6, 8, 9 show none. */
    @Test
    public void conditionNotices() {
        // The three refusals in order: speed 6 refuses an effect with 7, gear 2 refuses the voice
        // with 1, and speed 1 refuses the voice with 10.
        car(6, 3);
        service.playSoundEffect(service.getAllSoundEffectsForUI().get(0));
        car(0, 2);
        service.toggleExternalVoiceBroadcast();
        car(1, 3);
        service.toggleExternalVoiceBroadcast();
        // Each refused call gives exactly one notice, in call order, and no other callback fires.
        assertEquals(List.of("notice 7", "notice 1", "notice 10"), events);
        events.clear();
        car(0, 3);

        app.getSystemService(AudioManager.class).setMode(AudioManager.MODE_IN_CALL);
        service.toggleExternalVoiceBroadcast();
        service.playSoundEffect(service.getAllSoundEffectsForUI().get(0));
        // During a call, both the voice and an effect are refused with notice 2.
        assertEquals(List.of("notice 2", "notice 2"), events);
        assertFalse(service.isExternalVoiceRunning());

        app.getSystemService(AudioManager.class).setMode(AudioManager.MODE_NORMAL);
        service.toggleExternalVoiceBroadcast();
        service.playSoundEffect(service.getAllSoundEffectsForUI().get(0));
        // With the voice running, an effect is refused with notice 5. onUIStop then ends the voice
        // and reports 8.
        assertTrue(events.contains("notice 5"));
        service.onUIStop();
        assertTrue(events.contains("notice 8"));

        // The two arrays pair by index: code shown[i] shows the string texts[i].
        int[] shown = {1, 2, 3, 4, 5, 7, 10};
        int[] texts = {R.string.tips_not_in_gear_P, R.string.tips_in_phone, R.string.tips_in_voice,
                R.string.tips_in_music_outside, R.string.tips_in_external_voice, R.string.tips_in_over_speed,
                R.string.tips_in_over_zero_speed};
        for (int i = 0; i < shown.length; i++) {
            NotificationUtils.showNotification(app, shown[i]);
            assertEquals(app.getString(texts[i]), ShadowToast.getTextOfLatestToast());
        }
        int toasts = ShadowToast.shownToastCount();
        // Codes 6, 8 and 9 must show no toast.
        for (int silent : new int[]{6, 8, 9}) {
            NotificationUtils.showNotification(app, silent);
        }
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    /** The seeding rule: presets seeded once, re-seeded without duplicates when their count differs; recordings saved and deleted. */
    @Test
    public void effectsDatabaseSeedsPresetsAndKeepsRecordings() throws Exception {
        SoundEffectsManager manager = new SoundEffectsManager(app);
        File file = recording(manager, "take");
        // A second manager over the same database must not seed the presets again, so the count
        // stays at 1 recording + 12 presets.
        new SoundEffectsManager(app);
        assertEquals(13, service.getAllSoundEffectsForUI().size());

        SoundEffectDbHelper helper = new SoundEffectDbHelper(app);
        // Dropping one preset makes the stored preset count differ from 12. The next manager
        // re-seeds, and the count is back to 13 with no duplicates.
        helper.getWritableDatabase().delete(SoundEffectDbHelper.TABLE_SOUND_EFFECTS, "name = ?", new String[]{"effect_cat"});
        helper.close();
        List<SoundEffectItem> reseeded = new SoundEffectsManager(app).getAllSoundEffects();
        assertEquals(13, reseeded.size());
        assertEquals("take", reseeded.get(0).getName());
        // The re-seeded preset keeps its place in preset order, after the recording, rather than
        // going to the end.
        assertEquals("effect_cat", reseeded.get(6).getName());

        // A name with no file in the recordings directory is refused.
        assertFalse(manager.saveRecording("missing"));
        // Deleting a custom effect removes its file as well as its row.
        manager.deleteCustomSoundEffect(reseeded.get(0).getId());
        assertFalse(file.exists());
        assertEquals(12, manager.getAllSoundEffects().size());
    }

    private static File recording(SoundEffectsManager manager, String name) throws Exception {
        File file = new File(manager.getRecordingsDirectory(), name + ".ogg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[100]);
        }
        assertTrue(manager.saveRecording(name));
        return file;
    }

    private static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        assertTrue(condition.getAsBoolean());
    }

    private class Recorder implements ExternalVoiceService.ExternalVoiceServiceListener {
        @Override public void onPlaybackStarted(String name) { events.add("started " + name); }
        @Override public void onPlaybackCompleted(String name) { events.add("completed " + name); }
        @Override public void onPlaybackStopped(String name) { events.add("stopped " + name); }
        @Override public void onPlaybackError(String name, String message) { events.add("error " + name + " " + message); }
        @Override public void onExternalVoiceStarted() { events.add("voice started"); }
        @Override public void onExternalVoiceStopped() { events.add("voice stopped"); }
        @Override public void onExternalVoiceStateNotification(int type) { events.add("notice " + type); }
    }
}
