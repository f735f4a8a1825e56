package android.hardware.bydauto.speed;

import android.content.Context;
import android.hardware.bydauto.HalDeviceStandIn;

/** Stand-in (stubs/) for the car's HAL class of this name: the getters the app calls, answering values set with setValue. */
public class BYDAutoSpeedDevice extends HalDeviceStandIn {
    private static BYDAutoSpeedDevice instance;

    public static synchronized BYDAutoSpeedDevice getInstance(Context context) {
        if (instance == null) {
            instance = new BYDAutoSpeedDevice();
        }
        return instance;
    }

    public int getAccelerateDeepness() {
        return intValue("getAccelerateDeepness");
    }

    public int getBrakeDeepness() {
        return intValue("getBrakeDeepness");
    }

    public int getCurrentSpeed() {
        return intValue("getCurrentSpeed");
    }

    public int getSteeringAngle() {
        return intValue("getSteeringAngle");
    }

    public int getSteerAngle() {
        return intValue("getSteerAngle");
    }

    public int getFrontWheelSteeringAngle() {
        return intValue("getFrontWheelSteeringAngle");
    }

    public int getFrontWheelAngle() {
        return intValue("getFrontWheelAngle");
    }
}
