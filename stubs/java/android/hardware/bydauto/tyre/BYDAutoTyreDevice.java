package android.hardware.bydauto.tyre;

import android.content.Context;
import android.hardware.bydauto.HalDeviceStandIn;

/** Stand-in (stubs/) for the car's HAL class of this name: the getters the app calls, answering values set with setValue. */
public class BYDAutoTyreDevice extends HalDeviceStandIn {
    private static BYDAutoTyreDevice instance;

    public static synchronized BYDAutoTyreDevice getInstance(Context context) {
        if (instance == null) {
            instance = new BYDAutoTyreDevice();
        }
        return instance;
    }

    public int getTyreSystemState() {
        return intValue("getTyreSystemState");
    }

    public int getTyreTemperatureState() {
        return intValue("getTyreTemperatureState");
    }

    public int getTyreBatteryState() {
        return intValue("getTyreBatteryState");
    }

    public int getIndirectTyreSystemState() {
        return intValue("getIndirectTyreSystemState");
    }

    public int getTyrePressureValue(int area) {
        return intValue("getTyrePressureValue:" + area);
    }

    public int getTyrePressureState(int area) {
        return intValue("getTyrePressureState:" + area);
    }

    public int getTyreAirLeakState(int area) {
        return intValue("getTyreAirLeakState:" + area);
    }

    public int getTyreSignalState(int area) {
        return intValue("getTyreSignalState:" + area);
    }
}
