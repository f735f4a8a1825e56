package com.fenvevia.ckzs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.hardware.bydauto.gearbox.BYDAutoGearboxDevice;
import android.hardware.bydauto.radar.BYDAutoRadarDevice;
import android.hardware.bydauto.speed.BYDAutoSpeedDevice;
import android.widget.TextView;
import com.fenvevia.ckzs.vehicle.BYDCoreServiceClient;
import java.net.URI;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import org.json.JSONObject;
import kotlin.Unit;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

/** The core service's clients in the app: the data page's refresh and the radar WebSocket pushes. */
@RunWith(RobolectricTestRunner.class)
public class CoreServiceClientsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // Each test calls start() itself, so the service is stopped here even after a failed
        // assertion.
        CoreService.INSTANCE.stop();
    }

    @Test
    public void dataRefreshShowsValuesSetOnTheHal() throws Exception {
        BYDAutoSpeedDevice.getInstance(app).setValue("getCurrentSpeed", 71);
        // Gear code 2 is expected to read back as D below.
        BYDAutoGearboxDevice.getInstance(app).setValue("getCurrentGear", 2);
        CoreService.INSTANCE.start(app);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TextView data = new TextView(activity);
        DataRefreshManager manager = new DataRefreshManager(activity, data, new TextView(activity), new BYDCoreServiceClient());
        try {
            manager.refreshData();
            // The message argument is the actual text, so a failure shows what was displayed.
            assertTrue(data.getText().toString(), data.getText().toString().contains("71"));
            // The per-command path reads the status bar's gear as the letter it is.
            manager.refreshDataLegacy();
            assertTrue(data.getText().toString(), data.getText().toString().contains("档位: D"));
            // stop() while a run is executing ends the chain
            AtomicInteger runs = new AtomicInteger();
            // The callback stops the manager inside its own run, so no later run may follow. That
            // gives exactly one run over 2 s of looper time.
            manager.setOnRefreshData(d -> { runs.incrementAndGet(); manager.stop(); return Unit.INSTANCE; });
            manager.start();
            // The real sleeps give work off the main thread time to post back between looper
            // advances.
            for (int i = 0; i < 10; i++) { ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS); Thread.sleep(50); }
            assertEquals(1, runs.get());
            // a UI block that throws, posted from another thread, stays inside the safe runner
            Thread post = new Thread(() -> UiThreadHelper.safeUiRun(activity, () -> { throw new IllegalStateException(); }));
            post.start();
            post.join();
            // Running the posted block here would throw into the test if safeUiRun let the
            // exception out. No assertion is needed.
            ShadowLooper.idleMainLooper();
        } finally {
            // destroy() runs even when an assertion fails, so the refresh chain never outlives the
            // test.
            manager.destroy();
        }
    }

    @Test
    public void radarServicePushesToAWebSocketClient() throws Exception {
        // These eight distances must come back in this order in the pushed JSON.
        BYDAutoRadarDevice.getInstance(app).setValue("getAllRadarDistance", new int[] {31, 32, 33, 34, 35, 36, 37, 38});
        CoreService.INSTANCE.start(app);
        ServiceController<RadarWebSocketService> service = Robolectric.buildService(RadarWebSocketService.class).create();
        BlockingQueue<String> messages = new LinkedBlockingQueue<>();
        WebSocketClient client = new WebSocketClient(new URI("ws://127.0.0.1:8698")) {
            @Override public void onOpen(ServerHandshake handshake) { }
            @Override public void onMessage(String message) { messages.add(message); }
            @Override public void onClose(int code, String reason, boolean remote) { }
            @Override public void onError(Exception ex) { }
        };
        try {
            assertTrue(client.connectBlocking(5, TimeUnit.SECONDS));
            // the pushes run on their own thread: one comes while the main looper is not run
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
            // The first push only has to arrive. Its contents are not checked.
            assertNotNull(messages.poll(5, TimeUnit.SECONDS));
            String push = null;
            // Later pushes are awaited with the main looper advanced 1 s per try, for up to 10
            // tries.
            for (int i = 0; i < 10 && push == null; i++) {
                ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
                push = messages.poll(500, TimeUnit.MILLISECONDS);
            }
            assertNotNull(push);
            JSONObject json = new JSONObject(push);
            // With a default of "", a missing type fails this equality.
            assertEquals("data", json.optString("type", ""));
            assertEquals("[31,32,33,34,35,36,37,38]", json.optJSONArray("radar").toString());
        } finally {
            // The client is closed before the service is destroyed.
            client.closeBlocking();
            service.destroy();
        }
    }
}
