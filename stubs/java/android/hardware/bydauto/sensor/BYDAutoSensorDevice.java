package android.hardware.bydauto.sensor;

import android.content.Context;
import android.hardware.bydauto.HalDeviceStandIn;

/** Stand-in (stubs/) for the car's HAL class of this name: the getters the app calls, answering values set with setValue. */
public class BYDAutoSensorDevice extends HalDeviceStandIn {
    private static BYDAutoSensorDevice instance;

    public static synchronized BYDAutoSensorDevice getInstance(Context context) {
        if (instance == null) {
            instance = new BYDAutoSensorDevice();
        }
        return instance;
    }

    public int getAccelerateDeepness() {
        return intValue("getAccelerateDeepness");
    }

    public int getBrakeDeepness() {
        return intValue("getBrakeDeepness");
    }

    public int getAccPedalPosition() {
        return intValue("getAccPedalPosition");
    }

    public int getBrakePedalPosition() {
        return intValue("getBrakePedalPosition");
    }

    public int getLightIntensity() {
        return intValue("getLightIntensity");
    }

    public int getSteeringAngle() {
        return intValue("getSteeringAngle");
    }

    public int getSteerAngle() {
        return intValue("getSteerAngle");
    }

    public int getSteerWheelAngle() {
        return intValue("getSteerWheelAngle");
    }

    public int getFrontWheelSteeringAngle() {
        return intValue("getFrontWheelSteeringAngle");
    }

    public int getFrontWheelAngle() {
        return intValue("getFrontWheelAngle");
    }
}
