package com.fenvevia.ckzs;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.bydauto.bodywork.BYDAutoBodyworkDevice;
import android.hardware.bydauto.light.BYDAutoLightDevice;
import android.hardware.bydauto.ota.BYDAutoOtaDevice;
import android.hardware.bydauto.speed.BYDAutoSpeedDevice;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.TextView;
import com.fenvevia.ckzs.can.LockEventDetector;
import com.fenvevia.ckzs.can.VehicleConst;
import com.fenvevia.ckzs.vehicle.BYDCoreServiceClient;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The app's sound jobs, each from its real start (the intent, the detector, the data refresh, the
 * installer) to the player, the state broadcast and the exterior amp (set through the core
 * service on 127.0.0.1:8889 into the bodywork HAL stand-in).
 */
@RunWith(RobolectricTestRunner.class)
public class SoundJobsTest {
    /**
     * Tests share this directory with the app. Every file written here goes through keep, so
     * tearDown can restore it.
     */
    private static final String DIR = "/sdcard/ckzs_sounds";
    private static final String AMP = "set:1002:-1442839934";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Players are created on service threads while the test reads the list.
     */
    private final List<MediaPlayer> players = new CopyOnWriteArrayList<>();
    /** Files this test wrote under DIR, with what they held before (null: absent). */
    private final Map<File, byte[]> before = new LinkedHashMap<>();
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        // Records every player the app creates, so a test can reach the service's own player.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // Every data source reports a 100 ms duration and a 0 ms preparation delay, so files
        // written by a test need no setup of their own.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        // The directories come first ("" is DIR itself). isFile is false for a directory, so each
        // one is recorded as absent and deleted last, which only works if it is empty by then.
        for (String name : new String[] {"", "direct_lock.log", "engine"}) keep(new File(DIR, name));
        // Clears the amp state so awaitAmp starts from no value.
        BYDAutoBodyworkDevice.getInstance(app).setValue(AMP, null);
        for (int i = 0; ; i++) {
            // Retries every second for about a minute, then rethrows the last failure.
            try { CoreService.INSTANCE.start(app); break; } catch (Exception busy) { // another run holds 8889
                if (i == 60) throw busy;
                Thread.sleep(1000);
            }
        }
    }

    @After
    public void tearDown() throws Exception {
        // The singletons live on across tests in this JVM, so each one is reset here.
        OutsidePlayService.Companion.stopPlaying();
        CoreService.INSTANCE.stop();
        CarProfile.INSTANCE.setStreamTypeOverride(-1);
        BYDAutoOtaDevice.getInstance(app).setValue("getLFDoorLockState", null);
        BYDAutoLightDevice.getInstance(app).setValue("getTurnLightFlashState", null);
        TriggerEvaluator.INSTANCE.reset();
        LockEventDetector.INSTANCE.reset();
        List<Map.Entry<File, byte[]>> written = new ArrayList<>(before.entrySet());
        // Reversed so that files are restored or removed before their directories are deleted.
        Collections.reverse(written);
        for (Map.Entry<File, byte[]> e : written) {
            if (e.getValue() != null) Files.write(e.getKey().toPath(), e.getValue());
            else e.getKey().delete();
        }
    }

    @Test
    public void playOutsidePlaysTheFileOnTheGivenStreamWithTheAmpOn() throws Exception {
        File card = put("t4_card.ogg", new byte[] {1});
        // The file extra is a bare name, resolved under DIR.
        Intent play = new Intent("com.fenvevia.ckzs.ACTION_PLAY_OUTSIDE").setPackage(app.getPackageName())
                .putExtra("file", "t4_card.ogg").putExtra("streamType", AudioManager.STREAM_ALARM);
        Robolectric.buildService(OutsidePlayService.class, play).create().startCommand(0, 1);

        ShadowMediaPlayer mp = shadowOf(players.get(0));
        assertEquals(DataSource.toDataSource(card.getPath()), mp.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, mp.getState());
        // The stream is read back through the audio attributes' volume control stream.
        assertEquals(AudioManager.STREAM_ALARM, mp.getAudioAttributes().getVolumeControlStream());
        // The amp is switched on asynchronously through the core service, so this waits.
        awaitAmp(1);
        mp.invokeCompletionListener();
        awaitAmp(0);
        assertFalse(OutsidePlayService.Companion.isPlaying());

        // The same intent with a file that does not exist.
        Robolectric.buildService(OutsidePlayService.class, play.putExtra("file", "t4_missing.ogg")).create().startCommand(0, 1);
        assertEquals(1, players.size()); // a missing file plays nothing
    }

    @Test
    public void realtimeShoutReportsItsStateOnStartAndStop() throws Exception {
        // Realtime speaking records from the microphone.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ServiceController<OutsidePlayService> svc =
                Robolectric.buildService(OutsidePlayService.class, shout("startRealtime")).create().startCommand(0, 1);
        assertTrue(OutsidePlayService.Companion.isRealtimeSpeaking());
        assertTrue(lastRealtimeState().getBooleanExtra("speaking", false));
        awaitAmp(1);

        // The same service instance gets the stop as a second start, with startId 2.
        svc.withIntent(shout("stopRealtime")).startCommand(0, 2);
        assertFalse(OutsidePlayService.Companion.isRealtimeSpeaking());
        assertFalse(lastRealtimeState().getBooleanExtra("speaking", true));
        awaitAmp(0);
    }

    @Test
    public void lockDetectorFiresOncePerStateWhenTheFlashEnds() {
        // fired[0] counts locks and fired[1] counts unlocks.
        int[] fired = new int[2];
        LockEventDetector d = LockEventDetector.INSTANCE;
        d.setLockListener(count(fired, 0));
        d.setUnlockListener(count(fired, 1));
        flash(d); // no lock state seen yet
        d.onLockStateChanged(VehicleConst.LOCK_STATE_LOCKED);
        flash(d);
        flash(d); // consumed
        d.onLockStateChanged(VehicleConst.LOCK_STATE_UNLOCKED);
        flash(d); // the other direction fires at once
        d.onLockStateChanged(VehicleConst.LOCK_STATE_LOCKED);
        flash(d); // a lock within 3 s of the last lock
        // Of the six flashes, only the first after locking and the first after unlocking fire.
        assertArrayEquals(new int[] {1, 1}, fired);
    }

    @Test
    public void lockSeenByTheCoreServicePlaysTheConfiguredSoundThroughTheReceiver() throws Exception {
        File sound = put("t4_lock.ogg", new byte[] {1});
        // The unlock sound is empty and the gain is 0.
        put("lock_config.json", ("{\"lock_sound\":\"" + sound.getPath() + "\",\"unlock_sound\":\"\",\"gain\":0}").getBytes(UTF_8));
        BYDAutoOtaDevice.getInstance(app).setValue("getLFDoorLockState", VehicleConst.LOCK_STATE_LOCKED);
        BYDAutoLightDevice.getInstance(app).setValue("getTurnLightFlashState", 9);
        // Waits until a poll has seen 9. Dropping to 0 before that could leave the flash unseen.
        await(() -> CoreServiceProvider.INSTANCE.getLastDataJson().contains("\"turnLightFlash\":9")); // polled
        BYDAutoLightDevice.getInstance(app).setValue("getTurnLightFlashState", 0);
        await(() -> {
            // The main looper is idled on each try so that work posted there runs while waiting.
            shadowOf(Looper.getMainLooper()).idle();
            return shadowOf(app).peekNextStartedService() != null;
        });

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("lock", started.getStringExtra("event_type"));
        Robolectric.buildService(OutsidePlayService.class, started).create().startCommand(0, 1);
        await(() -> !players.isEmpty() && shadowOf(players.get(0)).getState() == ShadowMediaPlayer.State.STARTED);
        ShadowMediaPlayer mp = shadowOf(players.get(0));
        assertEquals(DataSource.toDataSource(sound.getPath()), mp.getDataSource());
        awaitAmp(1);
        mp.invokeCompletionListener();
        awaitAmp(0);
        Thread.sleep(400); // the volume restore logs once more

        // the stream raised to full for a sound comes back to the user's level
        CarProfile.INSTANCE.setStreamTypeOverride(AudioManager.STREAM_MUSIC);
        AudioManager am = app.getSystemService(AudioManager.class);
        DirectLockSoundPlayer lock = DirectLockSoundPlayer.INSTANCE;
        File bad = put("t4_bad.ogg", new byte[] {1});
        // Loading this file throws, which is the failing path checked below.
        ShadowMediaPlayer.addException(DataSource.toDataSource(bad.getPath()), new IOException("unsupported"));
        put("lock_config.json", ("{\"lock_sound\":\"" + sound.getPath() + "\",\"unlock_sound\":\"" + bad.getPath() + "\"}").getBytes(UTF_8));
        // The user's level is 5, and it must return after a failed load.
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        lock.playLockSound("unlock"); // its file fails to load
        await(() -> am.getStreamVolume(AudioManager.STREAM_MUSIC) == 5);
        put("lock_config.json", ("{\"lock_sound\":\"" + sound.getPath() + "\",\"unlock_sound\":\"" + sound.getPath() + "\"}").getBytes(UTF_8));
        lock.playLockSound("lock");
        lock.fadeOutStop(); // a card starts
        await(() -> am.getStreamVolume(AudioManager.STREAM_MUSIC) == 5);
        Thread.sleep(200); // the global restore follows
        am.setStreamVolume(AudioManager.STREAM_MUSIC, am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
        lock.playLockSound("unlock"); // full volume reads as unknown: 3 is kept
        lock.interruptUnlockSound(); // a door opens
        await(() -> am.getStreamVolume(AudioManager.STREAM_MUSIC) == 3);

        // a sound started while the last one fades out keeps its player, amp and volume
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        lock.playLockSound("lock");
        lock.fadeOutStop();
        lock.playLockSound("unlock");
        lock.interruptUnlockSound();
        lock.playLockSound("lock");
        // Longer than the fade, so an amp still at 1 shows the fade did not turn it off.
        Thread.sleep(800);
        assertEquals(1, BYDAutoBodyworkDevice.getInstance(app).valueOf(AMP));
        // The newest player is the live one.
        shadowOf(players.get(players.size() - 1)).invokeCompletionListener();
        awaitAmp(0);
        await(() -> am.getStreamVolume(AudioManager.STREAM_MUSIC) == 5);
    }

    @Test
    public void refreshedDataFiresTheCardsTriggerAsMainActivityJoinsIt() throws Exception {
        // 63 is above the condition's threshold of 60.
        BYDAutoSpeedDevice.getInstance(app).setValue("getCurrentSpeed", 63);
        List<String> played = new CopyOnWriteArrayList<>();
        // stored and loaded as MainActivity's saveCardTriggers / loadCardTriggers do
        SharedPreferences prefs = app.getSharedPreferences("card_triggers", 0);
        TriggerRepository.saveCardTriggers(prefs, Collections.singletonList(new CardTrigger("t4_card.ogg",
                Collections.singletonList(new TriggerCondition("speed_value", "gt", "60", "")), "OR", 5, 1, false, true)));
        List<CardTrigger> triggers = TriggerRepository.loadCardTriggers(prefs);
        DataRefreshManager drm = refresher();
        drm.setOnCheckTriggers(all -> {
            TriggerEvaluator.INSTANCE.evaluate(triggers, drm.getLastFlatData(), OutsidePlayService.Companion::isPlaying,
                    f -> { played.add(f); return Unit.INSTANCE; }, () -> { OutsidePlayService.Companion.stopPlaying(); return Unit.INSTANCE; });
            return Unit.INSTANCE;
        });
        // Asserted without waiting, so the play has to happen within refreshData.
        drm.refreshData();
        drm.destroy();
        assertEquals(Collections.singletonList("t4_card.ogg"), played);
    }

    @Test
    public void engineFollowsTheAccelPedalOnANaviTrackWithTheAmp() throws Exception {
        // A single layer whose curves are flat at 1 for volume and pitch.
        put("engine/config.json", ("{\"maxRPMLimit\":7000,\"layers\":{\"idle\":{\"onClip\":\"idle.wav\","
                + "\"volCurve\":[[0,1],[1,1]],\"pitchCurve\":[[0,1],[1,1]]}}}").getBytes(UTF_8));
        // 4410 frames at 44 100 Hz is 0.1 s of stereo audio.
        put("engine/idle.wav", wav(4410));
        EngineSimulator sim = new EngineSimulator(app);
        sim.start(null);
        await(() -> sim.getRpm() > 0);
        awaitAmp(1);
        // Reads a private field, so renaming audioTrack breaks this test.
        Field f = EngineSimulator.class.getDeclaredField("audioTrack");
        f.setAccessible(true);
        AudioTrack track = (AudioTrack) f.get(sim);
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, track.getPlayState());
        // buildNaviAudioTrack's track, not the fallback's sonification one
        assertNotEquals(AudioAttributes.CONTENT_TYPE_SONIFICATION, track.getAudioAttributes().getContentType());

        BYDAutoSpeedDevice.getInstance(app).setValue("getAccelerateDeepness", 50);
        DataRefreshManager drm = refresher();
        drm.setOnAccelDeepness(d -> { sim.setThrottleFromAccelDeepness(d); return Unit.INSTANCE; });
        // An accelerator depth of 50 is expected to give a throttle of exactly 0.5.
        await(() -> { drm.refreshData(); return sim.getThrottle() == 0.5f; });
        drm.destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // 7000 × (0.5 × 0.92 + 0.08) = 7000 × 0.54 = 3780 rpm, within 10, after 2 s of looper
        // time.
        assertEquals(7000 * (0.5f * 0.92f + 0.08f), sim.getRpm(), 10f);

        sim.stop();
        awaitAmp(0);
    }

    @Test
    public void presetSoundsAreInstalledCheckedAndInstalledAgain() throws Exception {
        File dir = tmp.newFolder();
        Map<Integer, String> ids = new LinkedHashMap<>();
        for (Field f : R.raw.class.getFields()) {
            if (f.getName().startsWith("effect_")) ids.put(f.getInt(null), f.getName() + ".ogg");
        }
        // Adding or removing an effect_ raw resource changes this count.
        assertEquals(12, ids.size());
        SoundFileInstaller installer = new SoundFileInstaller(app, dir.getPath(), app.getPackageName(), "",
                ids, app.getSharedPreferences("ckzs_prefs", 0), 28);
        // MainActivity's integrity rule: every preset present and non-empty
        int[] checks = new int[1];
        Function0<Boolean> intact = () -> {
            checks[0]++;
            return ids.values().stream().allMatch(n -> new File(dir, n).length() > 0);
        };
        int[] done = new int[1];
        Runnable ensure = () -> installer.ensureSoundFilesInBackground(intact,
                r -> { r.run(); return Unit.INSTANCE; }, () -> { done[0]++; return Unit.INSTANCE; });

        ensure.run();
        await(() -> done[0] == 1);
        assertTrue(intact.invoke());
        ensure.run(); // current version and intact: nothing to do
        // Waits for the second check, then leaves 200 ms for an install that must not happen.
        await(() -> checks[0] == 2);
        Thread.sleep(200);
        assertEquals(1, done[0]);
        new File(dir, "effect_fart.ogg").delete();
        ensure.run(); // a missing preset installs again
        await(() -> done[0] == 2);
        assertTrue(intact.invoke());

        new File(dir, "effect_hb.ogg").delete();
        assertTrue(installer.ensureSoundFiles()); // as after a storage permission grant
        assertTrue(intact.invoke());
    }

    private File put(String name, byte[] data) throws Exception {
        File f = keep(new File(DIR, name));
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
        return f;
    }

    private File keep(File f) throws Exception {
        // Only the first state is recorded, so later writes to the same file keep its contents
        // from before the test.
        if (!before.containsKey(f)) before.put(f, f.isFile() ? Files.readAllBytes(f.toPath()) : null);
        return f;
    }

    private static byte[] wav(int frames) {
        // A 44-byte header plus 4 bytes per frame (2 channels of 16 bits). 4410 frames give 17 684
        // bytes.
        ByteBuffer b = ByteBuffer.allocate(44 + frames * 4).order(ByteOrder.LITTLE_ENDIAN);
        // The header gives a RIFF size of 36 plus the data size, and a 16-byte fmt chunk. It
        // declares PCM (1), 2 channels and 44 100 Hz, with 176 400 bytes/s, a block align of 4 and
        // 16 bits.
        b.put("RIFF".getBytes(UTF_8)).putInt(36 + frames * 4).put("WAVEfmt ".getBytes(UTF_8)).putInt(16)
                .putShort((short) 1).putShort((short) 2).putInt(44100).putInt(44100 * 4).putShort((short) 4)
                .putShort((short) 16).put("data".getBytes(UTF_8)).putInt(frames * 4);
        // frames × 2 samples of a sine wave with amplitude 8000.
        for (int i = 0; i < frames * 2; i++) b.putShort((short) (8000 * Math.sin(i * 0.05)));
        return b.array();
    }

    private DataRefreshManager refresher() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        // The activity is created but not set up.
        return new DataRefreshManager(activity, new TextView(app), new TextView(app), new BYDCoreServiceClient());
    }

    private Intent shout(String command) {
        return new Intent("com.fenvevia.ckzs.ACTION_PLAY_OUTSIDE").setPackage(app.getPackageName()).putExtra("command", command);
    }

    private Intent lastRealtimeState() {
        Intent last = null;
        // Keeps the last matching broadcast, which is the current state.
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (OutsidePlayService.ACTION_REALTIME_STATE.equals(i.getAction())) last = i;
        }
        return last;
    }

    private static void flash(LockEventDetector d) {
        // On, then off: the detector acts when a flash ends.
        d.onFlashStateChanged(9);
        d.onFlashStateChanged(0);
    }

    private static Function0<Unit> count(int[] counts, int i) {
        return () -> { counts[i]++; return Unit.INSTANCE; };
    }

    private void awaitAmp(int on) throws Exception {
        // valueOf may return null, and equals on the expected Integer handles it.
        await(() -> Integer.valueOf(on).equals(BYDAutoBodyworkDevice.getInstance(app).valueOf(AMP)));
    }

    private static void await(BooleanSupplier condition) throws Exception {
        // Polls every 20 ms for up to 5 s.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(20);
        }
    }
}
