package android.hardware.bydauto.time;

import android.content.Context;
import android.hardware.bydauto.HalDeviceStandIn;

/** Stand-in (stubs/) for the car's HAL class of this name: the getters the app calls, answering values set with setValue. */
public class BYDAutoTimeDevice extends HalDeviceStandIn {
    private static BYDAutoTimeDevice instance;

    public static synchronized BYDAutoTimeDevice getInstance(Context context) {
        if (instance == null) {
            instance = new BYDAutoTimeDevice();
        }
        return instance;
    }

    public int[] getTime() {
        return (int[]) value("getTime");
    }

    public int getTimeFormat() {
        return intValue("getTimeFormat");
    }
}
