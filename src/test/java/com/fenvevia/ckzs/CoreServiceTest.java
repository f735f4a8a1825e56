package com.fenvevia.ckzs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import adbd.AdbDaemon;
import android.app.Application;
import android.content.Context;
import android.hardware.bydauto.bodywork.BYDAutoBodyworkDevice;
import android.hardware.bydauto.gearbox.BYDAutoGearboxDevice;
import android.hardware.bydauto.speed.BYDAutoSpeedDevice;
import com.fenvevia.ckzs.vehicle.BYDCoreServiceClient;
import com.fenvevia.externalvoicebroadcast.utils.ModiAmpBridge;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The core service on 127.0.0.1:8889 with the HAL stand-ins, its clients, ADB and the licence. */
@RunWith(RobolectricTestRunner.class)
public class CoreServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // Each test calls start() itself, so the service is stopped here even after a failed
        // assertion.
        CoreService.INSTANCE.stop();
    }

    @Test
    public void getAllDataCarriesValuesSetOnTheHal() {
        BYDAutoSpeedDevice.getInstance(app).setValue("getCurrentSpeed", 63);
        BYDAutoGearboxDevice.getInstance(app).setValue("getCurrentGear", 2);
        // Door 1 is expected under the key 左前 in the door data.
        BYDAutoBodyworkDevice.getInstance(app).setValue("getDoorState:1", 1);
        CoreService.INSTANCE.start(app);

        // The last argument is the reply timeout. A null second argument sends no parameters.
        JSONObject reply = new BYDCoreServiceClient().sendCommand("getAllData", null, 10000L);

        assertTrue(reply.optBoolean("success", false));
        // A new client's first request is expected to carry the id req_1.
        assertEquals("req_1", reply.optString("requestId", ""));
        JSONObject data = reply.optJSONObject("data");
        assertEquals(63, data.optJSONObject("speed").optInt("speed", -1));
        assertEquals("D", data.optJSONObject("gear").optString("gear", ""));
        assertEquals(1, data.optJSONObject("door").optInt("左前", -1));
    }

    @Test
    public void setBodyworkPropReachesTheHal() {
        CoreService.INSTANCE.start(app);
        ModiAmpBridge.setAmp(true);
        // setAmp goes through the core service to the bodywork HAL. The key names the exact set
        // the HAL must have seen.
        assertEquals(1, BYDAutoBodyworkDevice.getInstance(app).valueOf("set:1002:-1442839934"));
    }

    @Test
    public void errorPathsTheClientsRelyOn() throws Exception {
        CoreService.INSTANCE.start(app);
        // An unknown command gets a reply with success false, not a missing reply, and the message
        // names the command.
        JSONObject unknown = new BYDCoreServiceClient().sendCommand("noSuchCommand", null, 10000L);
        assertFalse(unknown.optBoolean("success", true));
        assertTrue(unknown.optString("message", "").contains("noSuchCommand"));
        // sendRaw bypasses the client. getRadar must answer with all eight distances.
        assertEquals(8, new JSONObject(CoreServiceConnection.INSTANCE.sendRaw("{\"command\":\"getRadar\"}", 3000))
                .optJSONArray("data").length());

        CoreService.INSTANCE.stop();
        // Once the service is stopped, a raw send gives null instead of throwing, and both status
        // checks report false.
        assertNull(CoreServiceConnection.INSTANCE.sendRaw("{\"command\":\"heartbeat\"}", 1000));
        assertFalse(CoreServiceLauncher.INSTANCE.isCoreServiceRunning());
        assertFalse(new BYDCoreServiceClient().isConnected());
    }

    @Test
    public void adbAuthorisationThenShellCommands() throws Exception {
        List<String> events = new ArrayList<>();
        AdbHelper adb = AdbHelper.getInstance();
        adb.setAuthCallback(new AdbHelper.AuthCallback() {
            @Override public void onAuthRequested() { events.add("requested"); }
            @Override public void onAuthSuccess() { events.add("success"); }
            @Override public void onAuthFailed(String error) { events.add("failed"); }
        });
        // The daemon starts with the user refusing. try-with-resources closes it even on failure.
        try (AdbDaemon adbd = new AdbDaemon(false)) {
            adb.init(app, () -> { events.add("ready"); return kotlin.Unit.INSTANCE; });
            assertFalse(adb.isAuthorized());
            // While unauthorised, a command returns null.
            assertNull(adb.executeCommand("echo hi", 5000L));

            adbd.userAllows = true;
            // A second init is needed for the new answer to be seen.
            adb.init(app, () -> { events.add("ready"); return kotlin.Unit.INSTANCE; });
            assertTrue(adb.isAuthorized());
            assertEquals("hi\n", adb.executeCommand("echo hi", 5000L));
        }
        // The refused attempt ends in failed with no ready. The ready callback comes only after
        // success.
        assertEquals(List.of("requested", "failed", "requested", "success", "ready"), events);
    }

    @Test
    public void licenceStaysInForce() {
        Context ctx = app;
        LicenseManager.INSTANCE.init(ctx.getSharedPreferences("ckzs", Context.MODE_PRIVATE));
        // Even with a VIN set, an arbitrary code is refused and the trial counts as expired.
        LicenseManager.INSTANCE.setVin("LGXCE4CB0N0000001");
        assertFalse(LicenseManager.INSTANCE.register(ctx, "ANYCODE"));
        assertTrue(LicenseManager.INSTANCE.isTrialExpired(ctx));
    }
}
