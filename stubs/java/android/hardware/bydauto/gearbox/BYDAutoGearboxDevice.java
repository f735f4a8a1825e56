package android.hardware.bydauto.gearbox;

import android.content.Context;
import android.hardware.bydauto.HalDeviceStandIn;

/** Stand-in (stubs/) for the car's HAL class of this name: the getters the app calls, answering values set with setValue. */
public class BYDAutoGearboxDevice extends HalDeviceStandIn {
    private static BYDAutoGearboxDevice instance;

    public static synchronized BYDAutoGearboxDevice getInstance(Context context) {
        if (instance == null) {
            instance = new BYDAutoGearboxDevice();
        }
        return instance;
    }

    public int getAccelerateDeepness() {
        return intValue("getAccelerateDeepness");
    }

    public int getBrakeDeepness() {
        return intValue("getBrakeDeepness");
    }

    public int getBrakePedalState() {
        return intValue("getBrakePedalState");
    }

    public int getEPBState() {
        return intValue("getEPBState");
    }

    public int getParkBrakeSwitch() {
        return intValue("getParkBrakeSwitch");
    }

    public int getBrakeFluidLevel() {
        return intValue("getBrakeFluidLevel");
    }

    public int getCurrentGear() {
        return intValue("getCurrentGear");
    }

    public int getGearboxType() {
        return intValue("getGearboxType");
    }

    public int getGearboxCode() {
        return intValue("getGearboxCode");
    }

    public boolean isGearboxAuto() {
        return (Boolean) value("isGearboxAuto");
    }

    public boolean isInReverseGear() {
        return (Boolean) value("isInReverseGear");
    }
}
