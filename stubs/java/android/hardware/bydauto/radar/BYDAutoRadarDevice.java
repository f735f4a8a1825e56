package android.hardware.bydauto.radar;

import android.content.Context;
import android.hardware.bydauto.HalDeviceStandIn;

/** Stand-in (stubs/) for the car's HAL class of this name: the getters the app calls, answering values set with setValue. */
public class BYDAutoRadarDevice extends HalDeviceStandIn {
    private static BYDAutoRadarDevice instance;

    public static synchronized BYDAutoRadarDevice getInstance(Context context) {
        if (instance == null) {
            instance = new BYDAutoRadarDevice();
        }
        return instance;
    }

    public int[] getAllRadarDistance() {
        return (int[]) value("getAllRadarDistance");
    }

    public int[] getAllRadarProbeStates() {
        return (int[]) value("getAllRadarProbeStates");
    }
}
