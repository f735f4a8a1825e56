package com.fenvevia.ckzs;

import android.content.Context;

/**
 * The app's face of its native library (libnative_shield.so): signature check, machine code and
 * licence code for a VIN, the HAL class names it keeps hidden, and the audio attribute values
 * for the car's outside stream (negative = leave as built).
 *
 * The HAL_* fields are indexes for getHalClass, declared in the order of
 * VehicleDataPoller.deviceRegistry: VehicleDataPoller passes the position of the field among
 * this class's public fields, so they stay first and in that order (20 is audio).
 */
public final class NativeShield {
    public static final int HAL_INSTRUMENT = 0;
    public static final int HAL_GEARBOX = 1;
    public static final int HAL_STATISTIC = 2;
    public static final int HAL_ENERGY = 3;
    public static final int HAL_RADAR = 4;
    public static final int HAL_AC = 5;
    public static final int HAL_TYRE = 6;
    public static final int HAL_DOOR = 7;
    public static final int HAL_BODYWORK = 8;
    public static final int HAL_LIGHT = 9;
    public static final int HAL_CHARGING = 10;
    public static final int HAL_ENGINE = 11;
    public static final int HAL_SPEED = 12;
    public static final int HAL_DTC = 13;
    public static final int HAL_VEHICLE = 14;
    public static final int HAL_SAFETYBELT = 15;
    public static final int HAL_SENSOR = 16;
    public static final int HAL_PM25 = 17;
    public static final int HAL_TIME = 18;
    public static final int HAL_SETTING = 19;
    public static final int HAL_AUDIO = 20;
    public static final int HAL_OTA = 21;

    static {
        System.loadLibrary("native_shield");
    }

    private NativeShield() {
    }

    public static native boolean verifySignature(Context context);

    public static native String machineCode(String vin);

    public static native String generateLicense(String vin);

    /** The HAL device class name for a HAL_* index, or null. */
    public static native String getHalClass(int index);

    public static native int getAudioFlags();

    public static native int getContentType();

    public static native int getUsage();
}
