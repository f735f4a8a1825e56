package android.hardware.bydauto.vehicledata;

import android.content.Context;
import android.hardware.bydauto.HalDeviceStandIn;

/** Stand-in (stubs/) for the car's HAL class of this name: the getters the app calls, answering values set with setValue. */
public class BYDAutoVehicleDataDevice extends HalDeviceStandIn {
    private static BYDAutoVehicleDataDevice instance;

    public static synchronized BYDAutoVehicleDataDevice getInstance(Context context) {
        if (instance == null) {
            instance = new BYDAutoVehicleDataDevice();
        }
        return instance;
    }
}
