package android.hardware.bydauto.safetybelt;

import android.content.Context;
import android.hardware.bydauto.HalDeviceStandIn;

/** Stand-in (stubs/) for the car's HAL class of this name: the getters the app calls, answering values set with setValue. */
public class BYDAutoSafetyBeltDevice extends HalDeviceStandIn {
    private static BYDAutoSafetyBeltDevice instance;

    public static synchronized BYDAutoSafetyBeltDevice getInstance(Context context) {
        if (instance == null) {
            instance = new BYDAutoSafetyBeltDevice();
        }
        return instance;
    }

    public Object getSafetyBeltStatus() {
        return value("getSafetyBeltStatus");
    }

    public Object getPassengerStatus() {
        return value("getPassengerStatus");
    }

    public int getSafetyBeltStatus(int area) {
        return intValue("getSafetyBeltStatus:" + area);
    }
}
