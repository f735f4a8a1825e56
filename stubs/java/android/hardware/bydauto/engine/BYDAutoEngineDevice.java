package android.hardware.bydauto.engine;

import android.content.Context;
import android.hardware.bydauto.HalDeviceStandIn;

/** Stand-in (stubs/) for the car's HAL class of this name: the getters the app calls, answering values set with setValue. */
public class BYDAutoEngineDevice extends HalDeviceStandIn {
    private static BYDAutoEngineDevice instance;

    public static synchronized BYDAutoEngineDevice getInstance(Context context) {
        if (instance == null) {
            instance = new BYDAutoEngineDevice();
        }
        return instance;
    }

    public int getOilLevel() {
        return intValue("getOilLevel");
    }

    public int getEngineDisplacement() {
        return intValue("getEngineDisplacement");
    }
}
