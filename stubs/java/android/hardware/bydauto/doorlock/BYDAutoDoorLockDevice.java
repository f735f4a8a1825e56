package android.hardware.bydauto.doorlock;

import android.content.Context;
import android.hardware.bydauto.HalDeviceStandIn;

/** Stand-in (stubs/) for the car's HAL class of this name: the getters the app calls, answering values set with setValue. */
public class BYDAutoDoorLockDevice extends HalDeviceStandIn {
    private static BYDAutoDoorLockDevice instance;

    public static synchronized BYDAutoDoorLockDevice getInstance(Context context) {
        if (instance == null) {
            instance = new BYDAutoDoorLockDevice();
        }
        return instance;
    }
}
