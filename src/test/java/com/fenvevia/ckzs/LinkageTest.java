package com.fenvevia.ckzs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Arrays;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Linkage rules on vehicle data. The data is put where LinkageManager's poll leaves what the core
 * service answered, and the poll's check runs as monitorImpl runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class LinkageTest {
    final LinkageManager lm = LinkageManager.INSTANCE;
    Application app;
    ShadowBluetoothGatt strip;

    @Before
    public void setUp() {
        // The strip is connected and answering before each test, so card and doodle sends can be
        // captured.
        app = RuntimeEnvironment.getApplication();
        BluetoothDevice device = LedControlTest.stripInRange(app);
        LedControlManager.INSTANCE.disconnect();
        LedControlManager.INSTANCE.init(app);
        LedControlManager.INSTANCE.connectToDevice(LedControlTest.ADDR);
        strip = shadowOf(LedControlTest.stripAnswers(device));
        // Monitoring is stopped so the values poll() injects are the only vehicle data
        // checkTriggers sees.
        lm.stopMonitoring();
        // Entries are saved to preferences and the manager is one shared instance, so rules from
        // earlier tests are removed.
        for (LinkageEntry e : lm.getEntries()) lm.removeEntry(e.getId());
    }

    /**
     * Sets the private latest data and runs the private check, just as one monitoring poll would.
     */
    void poll(String data) throws Exception {
        Field f = LinkageManager.class.getDeclaredField("latestVehicleData");
        f.setAccessible(true);
        f.set(lm, new JSONObject(data));
        Method m = LinkageManager.class.getDeclaredMethod("checkTriggers");
        m.setAccessible(true);
        m.invoke(lm);
    }

    byte[] sentDuring(Duration d) {
        return LedControlTest.received(strip, () -> shadowOf(Looper.getMainLooper()).idleFor(d));
    }

    /**
     * The packet for one card code, with 5 + code as the byte before 0x5A (code 3 gives 8).
     */
    static byte[] card(int code) {
        return LedControlTest.bytes(0xA5, 0x04, 1, 0, code, 5 + code, 0x5A);
    }

    @Test
    public void aRisingSpeedPlaysTheCardsWithTheirDelaysThenIdleDoodles() throws Exception {
        // Step (3, 2) sends card 3 and waits 2 s; step (7, 1) then sends card 7.
        lm.addEntry(new LinkageEntry(0, TriggerType.SPEED, ">60",
                Arrays.asList(new LinkageCardStep(3, 2), new LinkageCardStep(7, 1)), true));
        assertTrue(app.getSharedPreferences("led_linkage_v2", Context.MODE_PRIVATE).getString("entries", "").contains(">60"));

        byte[] first = LedControlTest.received(strip, () -> {
            try { poll("{\"speed\":{\"speed\":70}}"); } catch (Exception e) { throw new AssertionError(e); }
        });
        assertArrayEquals(card(3), first);
        // Nothing is sent at 1900 ms; card 7 arrives by 2000 ms, after card 3's 2 s delay.
        assertEquals(0, sentDuring(Duration.ofMillis(1900)).length);
        assertArrayEquals(card(7), sentDuring(Duration.ofMillis(100)));

        // still true: no new edge
        poll("{\"speed\":{\"speed\":80}}");
        assertEquals(0, sentDuring(Duration.ofSeconds(3)).length);
        // nothing true for 5 s: doodle
        poll("{\"speed\":{\"speed\":60}}");
        // Speed 60 does not satisfy ">60". After 5 s with no rule true, one doodle packet goes out
        // (4900 + 100 ms).
        assertEquals(0, sentDuring(Duration.ofMillis(4900)).length);
        assertArrayEquals(LedControlTest.bytes(0xA5, 0x06, 0, 0, 0x06, 0x5A), sentDuring(Duration.ofMillis(100)));
        // rising again fires again
        byte[] again = LedControlTest.received(strip, () -> {
            try { poll("{\"speed\":{\"speed\":61}}"); } catch (Exception e) { throw new AssertionError(e); }
        });
        assertArrayEquals(card(3), again);
    }

    @Test
    public void onlyTheFirstRuleRisingInAPollFires() throws Exception {
        // Both rules become true in the same poll.
        lm.addEntry(new LinkageEntry(0, TriggerType.GEAR, "D", Arrays.asList(new LinkageCardStep(1, 1)), true));
        lm.addEntry(new LinkageEntry(0, TriggerType.BRAKE, ">30", Arrays.asList(new LinkageCardStep(2, 1)), true));
        byte[] got = LedControlTest.received(strip, () -> {
            try { poll("{\"gear\":{\"gear\":\"D\"},\"accelBrake\":{\"brakeDeepness\":40}}"); } catch (Exception e) { throw new AssertionError(e); }
        });
        assertArrayEquals(card(1), got);
        // the brake rule's rise was recorded, so it stays quiet while still true
        poll("{\"gear\":{\"gear\":\"P\"},\"accelBrake\":{\"brakeDeepness\":45}}");
        assertEquals(0, sentDuring(Duration.ofSeconds(1)).length);
    }

    @Test
    public void ruleValuesMatchAtTheirEdges() throws Exception {
        // checkCondition is private and is called directly with each case's data.
        Method check = LinkageManager.class.getDeclaredMethod("checkCondition", LinkageEntry.class, JSONObject.class);
        check.setAccessible(true);
        // Each case lists: trigger, rule text, vehicle data, expected result.
        Object[][] cases = {
                {TriggerType.SPEED, ">60", "{\"speed\":{\"speed\":60}}", false},
                {TriggerType.SPEED, ">60", "{\"speed\":{\"speed\":61}}", true},
                {TriggerType.SPEED, ">=60", "{\"speed\":{\"speed\":60}}", true},
                {TriggerType.SPEED, "<20", "{\"speed\":{\"speed\":20}}", false},
                {TriggerType.SPEED, "30", "{\"speed\":{\"speed\":30}}", true},
                {TriggerType.SPEED, ">60", "{}", false},
                {TriggerType.GEAR, "D", "{\"gear\":{\"gearRaw\":2}}", true},
                {TriggerType.GEAR, "D", "{\"gear\":{\"gear\":\"R\",\"gearRaw\":2}}", false},
                {TriggerType.GEAR, "P", "{\"gear\":{\"gearRaw\":9}}", false},
                {TriggerType.DOOR, "左前门开", "{\"door\":{\"左前\":1}}", true},
                {TriggerType.DOOR, "左前门开", "{\"door\":{\"左前\":2}}", false},
                {TriggerType.LIGHT, "双闪", "{\"light\":{\"turnLightFlash\":6}}", true},
                {TriggerType.LIGHT, "左转灯", "{\"light\":{\"turnLightFlash\":6}}", false},
                {TriggerType.ACCEL, ">50", "{\"accelBrake\":{\"accelDeepness\":51}}", true},
        };
        // The message names the failing case. Steps are empty because only the condition is
        // tested.
        for (Object[] c : cases) {
            LinkageEntry e = new LinkageEntry(1, (TriggerType) c[0], (String) c[1], Arrays.asList(), true);
            assertEquals(Arrays.toString(c), c[3], check.invoke(lm, e, new JSONObject((String) c[2])));
        }
    }
}
