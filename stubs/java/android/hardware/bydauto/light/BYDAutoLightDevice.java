package android.hardware.bydauto.light;

import android.content.Context;
import android.hardware.bydauto.HalDeviceStandIn;

/** Stand-in (stubs/) for the car's HAL class of this name: the getters the app calls, answering values set with setValue. */
public class BYDAutoLightDevice extends HalDeviceStandIn {
    private static BYDAutoLightDevice instance;

    public static synchronized BYDAutoLightDevice getInstance(Context context) {
        if (instance == null) {
            instance = new BYDAutoLightDevice();
        }
        return instance;
    }

    public int getTurnLightState() {
        return intValue("getTurnLightState");
    }

    public int getTurnLightFlashState() {
        return intValue("getTurnLightFlashState");
    }

    public int getDoubleFlashLightState() {
        return intValue("getDoubleFlashLightState");
    }

    public int getDayTimeLightState() {
        return intValue("getDayTimeLightState");
    }

    public int getDayRunningLightState() {
        return intValue("getDayRunningLightState");
    }

    public int getReversingLightState() {
        return intValue("getReversingLightState");
    }

    public int getStopLightState() {
        return intValue("getStopLightState");
    }

    public int getAFSSwitch() {
        return intValue("getAFSSwitch");
    }

    public int getIlluminationIntensityLevel() {
        return intValue("getIlluminationIntensityLevel");
    }
}
