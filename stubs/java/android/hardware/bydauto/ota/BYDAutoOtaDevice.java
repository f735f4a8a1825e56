package android.hardware.bydauto.ota;

import android.content.Context;
import android.hardware.bydauto.HalDeviceStandIn;

/** Stand-in (stubs/) for the car's HAL class of this name: the getters the app calls, answering values set with setValue. */
public class BYDAutoOtaDevice extends HalDeviceStandIn {
    private static BYDAutoOtaDevice instance;

    public static synchronized BYDAutoOtaDevice getInstance(Context context) {
        if (instance == null) {
            instance = new BYDAutoOtaDevice();
        }
        return instance;
    }

    public int getLFDoorLockState() {
        return intValue("getLFDoorLockState");
    }
}
