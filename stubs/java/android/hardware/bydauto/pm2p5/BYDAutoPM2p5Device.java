package android.hardware.bydauto.pm2p5;

import android.content.Context;
import android.hardware.bydauto.HalDeviceStandIn;

/** Stand-in (stubs/) for the car's HAL class of this name: the getters the app calls, answering values set with setValue. */
public class BYDAutoPM2p5Device extends HalDeviceStandIn {
    private static BYDAutoPM2p5Device instance;

    public static synchronized BYDAutoPM2p5Device getInstance(Context context) {
        if (instance == null) {
            instance = new BYDAutoPM2p5Device();
        }
        return instance;
    }

    public int getPM2p5OnlineState() {
        return intValue("getPM2p5OnlineState");
    }

    public int[] getPM2p5CheckState() {
        return (int[]) value("getPM2p5CheckState");
    }

    public int[] getPM2p5Level() {
        return (int[]) value("getPM2p5Level");
    }

    public int[] getPM2p5Value() {
        return (int[]) value("getPM2p5Value");
    }
}
