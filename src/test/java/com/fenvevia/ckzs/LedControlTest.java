package com.fenvevia.ckzs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.BluetoothGattCharacteristicBuilder;
import org.robolectric.shadows.BluetoothGattServiceBuilder;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowLooper;

/** The LED controller against Robolectric's Bluetooth shadows, which play the strip's side. */
@RunWith(RobolectricTestRunner.class)
public class LedControlTest {
    static final String ADDR = "AA:BB:CC:DD:EE:01";
    /**
     * The manager is a shared singleton, so its state carries across tests unless it is reset in
     * setUp.
     */
    final LedControlManager led = LedControlManager.INSTANCE;
    final List<String> events = new ArrayList<>();
    Application app;
    BluetoothDevice device;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        device = stripInRange(app);
        // Disconnecting before init drops any link left by an earlier test.
        led.disconnect();
        led.init(app);
        // Both listener interfaces record into the one events list, so their order is comparable.
        led.setLedListener(new LedControlManager.LedListener() {
            @Override public void onState(String s) { events.add("state " + s); }
            @Override public void onDeviceFound(String addr, String name, int rssi) { events.add("found " + addr + " " + name + " " + rssi); }
            @Override public void onError(String e) { events.add("error " + e); }
        });
        led.setListener(new LedControlManager.Listener() {
            @Override public void onDeviceFound(String name, String address) { events.add("strip " + name); }
            @Override public void onConnected() { events.add("connected"); }
            @Override public void onDisconnected() { events.add("disconnected"); }
            @Override public void onEngineApiActivated(boolean active) { events.add("engine " + active); }
        });
    }

    /** The strip answers GATT: FFE0 service with the FFE1 write/notify characteristic. */
    static BluetoothGattCharacteristic stripService(BluetoothGatt gatt) {
        BluetoothGattService service = BluetoothGattServiceBuilder.newBuilder()
                .setUuid(UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb")).build();
        BluetoothGattCharacteristic ch = BluetoothGattCharacteristicBuilder.newBuilder()
                .setUuid(UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"))
                .setProperties(BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY)
                .build();
        service.addCharacteristic(ch);
        shadowOf(gatt).addDiscoverableService(service);
        return ch;
    }

    BluetoothGatt connect() {
        led.connectToDevice(ADDR);
        return stripAnswers(device);
    }

    /** The strip accepts the connection the controller last opened to it. */
    static BluetoothGatt stripAnswers(BluetoothDevice device) {
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        // Every connect opens a new BluetoothGatt, and earlier ones stay in the list, so only the
        // last is answered.
        BluetoothGatt gatt = gatts.get(gatts.size() - 1);
        stripService(gatt);
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        // Idling runs the callbacks posted to the main looper before this returns.
        shadowOf(Looper.getMainLooper()).idle();
        return gatt;
    }

    /** A powered adapter with the strip in range under the name LED-96x16. */
    static BluetoothDevice stripInRange(Application app) {
        shadowOf(app).grantPermissions("android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT");
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(ADDR);
        shadowOf(device).setName("LED-96x16");
        // The RSSI of -48 is what onDeviceFound must report.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -48, 0L));
        return device;
    }

    /** Runs an action and returns every byte the strip received, in order, chunk by chunk. */
    static byte[] received(ShadowBluetoothGatt strip, Runnable action) {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // The shadow keeps only the latest write, so a new chunk is detected by reference. Running
        // one task at a time catches each chunk before the next one replaces it.
        byte[] last = strip.getLatestWrittenBytes();
        action.run();
        while (true) {
            byte[] b = strip.getLatestWrittenBytes();
            if (b != null && b != last) { all.write(b, 0, b.length); last = b; }
            if (looper.isIdle()) break;
            looper.runOneTask();
        }
        return all.toByteArray();
    }

    /**
     * Each int is truncated to its low byte, so 0xA5 becomes -91.
     */
    static byte[] bytes(int... v) {
        byte[] b = new byte[v.length];
        for (int i = 0; i < v.length; i++) b[i] = (byte) v[i];
        return b;
    }

    @Test
    public void scanFindsTheStripAndConnectsToTheChosenThenTheSavedAddress() {
        led.startScan();
        assertEquals("LED-96x16", led.getFoundDevices().get(ADDR));
        assertTrue(events.contains("found " + ADDR + " LED-96x16 -48"));

        connect();
        assertTrue(led.isReady());
        assertEquals(LedControlManager.ConnectionState.CONNECTED, led.getState());
        assertTrue(events.contains("state 已连接"));
        assertTrue(events.contains("connected"));

        led.disconnect();
        assertFalse(led.isReady());
        assertTrue(events.contains("disconnected"));

        // the address is saved: a fresh start connects to it
        led.init(app);
        // init reloads the address saved by the earlier connection.
        assertEquals(ADDR, led.getLedAddress());
        int gatts = shadowOf(device).getBluetoothGatts().size();
        led.connectLed();
        // connectLed opens exactly one new GATT. The strip does not answer, so the state stays
        // CONNECTING.
        assertEquals(gatts + 1, shadowOf(device).getBluetoothGatts().size());
        assertEquals(LedControlManager.ConnectionState.CONNECTING, led.getState());
    }

    @Test
    public void theStripDroppingTheLinkIsReported() {
        connect();
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(led.isReady());
        assertTrue(events.contains("state 已断开"));
        assertTrue(events.contains("disconnected"));
    }

    @Test
    public void withNoSavedStripConnectLedReportsAnErrorAndSendsNothing() {
        // commit() clears the saved address synchronously, before init reads it.
        app.getSharedPreferences("led_control", Context.MODE_PRIVATE).edit().clear().commit();
        led.init(app);
        led.connectLed();
        assertEquals(LedControlManager.ConnectionState.DISCONNECTED, led.getState());
        // The last event must be an error, with the state left DISCONNECTED.
        assertTrue(events.get(events.size() - 1).startsWith("error"));
    }

    @Test
    public void eachControlSendsItsFrameAndTheStripsNotificationsComeBack() {
        BluetoothGatt gatt = connect();
        ShadowBluetoothGatt strip = shadowOf(gatt);

        // A frame is A5, command, a little-endian length, the payload, a sum and 5A. The sum is
        // the low byte of the command, the length bytes and the payload, so 01+01+00+01 gives 03.
        assertArrayEquals(bytes(0xA5, 0x01, 1, 0, 1, 0x03, 0x5A), received(strip, () -> led.setPower(true)));
        assertTrue(led.isPowerOn());
        assertArrayEquals(bytes(0xA5, 0x02, 1, 0, 1, 0x04, 0x5A), received(strip, () -> led.setMirror(true)));
        // The brightness sum is 03+01+00+37, which gives 0x3B.
        assertArrayEquals(bytes(0xA5, 0x03, 1, 0, 55, 0x3B, 0x5A), received(strip, () -> led.setBrightness(55)));
        assertArrayEquals(bytes(0xA5, 0x04, 1, 0, 23, 0x1C, 0x5A), received(strip, () -> led.send(23)));
        assertArrayEquals(bytes(0xA5, 0x06, 0, 0, 0x06, 0x5A), received(strip, led::sendDoodle));
        assertArrayEquals(bytes(0xA5, 0x07, 0, 0, 0x07, 0x5A), received(strip, led::syncWithStm32));

        // a GIF longer than one write arrives whole, in order
        byte[] gif = new byte[600];
        for (int i = 0; i < gif.length; i++) gif[i] = (byte) i;
        byte[] got = received(strip, () -> led.sendGifBytes(gif));
        // 600 bytes of data plus a 4-byte header, a sum and the end byte give 606.
        assertEquals(606, got.length);
        // A length of 600 is 0x0258, sent low byte first as 58 02.
        assertArrayEquals(bytes(0xA5, 0x05, 0x58, 0x02), java.util.Arrays.copyOf(got, 4));
        assertArrayEquals(gif, java.util.Arrays.copyOfRange(got, 4, 604));

        // the strip reports its colour and the engine-API switch
        int[] color = {0};
        led.setOnColorCallback(c -> { color[0] = c; return kotlin.Unit.INSTANCE; });
        BluetoothGattCharacteristic ch = gatt.getService(UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"))
                .getCharacteristic(UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"));
        notify(strip, gatt, ch, bytes(0xA5, 0x81, 3, 0, 0x12, 0x34, 0x56, 0x20, 0x5A));
        // The colour comes back with alpha FF added. Its sum is 81+03+00+12+34+56 = 0x120, whose
        // low byte is 0x20.
        assertEquals(0xFF123456, color[0]);
        notify(strip, gatt, ch, bytes(0xA5, 0x82, 1, 0, 1, 0x84, 0x5A));
        assertTrue(events.contains("engine true"));
        // a frame with a wrong sum is dropped
        notify(strip, gatt, ch, bytes(0xA5, 0x81, 3, 0, 0, 0, 0, 0x00, 0x5A));
        assertEquals(0xFF123456, color[0]);
    }

    /**
     * Both the value setter on the characteristic and the two-argument callback are deprecated,
     * but the shadow still delivers through them.
     */
    @SuppressWarnings("deprecation")
    static void notify(ShadowBluetoothGatt strip, BluetoothGatt gatt, BluetoothGattCharacteristic ch, byte[] value) {
        ch.setValue(value);
        strip.getGattCallback().onCharacteristicChanged(gatt, ch);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
