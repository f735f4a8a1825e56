package android.hardware.bydauto.dtc;

import android.content.Context;
import android.hardware.bydauto.HalDeviceStandIn;

/** Stand-in (stubs/) for the car's HAL class of this name: the getters the app calls, answering values set with setValue. */
public class BYDAutoDtcDevice extends HalDeviceStandIn {
    private static BYDAutoDtcDevice instance;

    public static synchronized BYDAutoDtcDevice getInstance(Context context) {
        if (instance == null) {
            instance = new BYDAutoDtcDevice();
        }
        return instance;
    }
}
