package android.hardware.bydauto.ac;

import android.content.Context;
import android.hardware.bydauto.HalDeviceStandIn;

/** Stand-in (stubs/) for the car's HAL class of this name: the getters the app calls, answering values set with setValue. */
public class BYDAutoAcDevice extends HalDeviceStandIn {
    private static BYDAutoAcDevice instance;

    public static synchronized BYDAutoAcDevice getInstance(Context context) {
        if (instance == null) {
            instance = new BYDAutoAcDevice();
        }
        return instance;
    }

    public int getAcStartState() {
        return intValue("getAcStartState");
    }

    public int getAcCompressorMode() {
        return intValue("getAcCompressorMode");
    }

    public int getAcCompressorManualSign() {
        return intValue("getAcCompressorManualSign");
    }

    public int getAcWindLevel() {
        return intValue("getAcWindLevel");
    }

    public int getAcWindMode() {
        return intValue("getAcWindMode");
    }

    public int getAcControlMode() {
        return intValue("getAcControlMode");
    }

    public int getAcCycleMode() {
        return intValue("getAcCycleMode");
    }

    public int getAcTemperatureControlMode() {
        return intValue("getAcTemperatureControlMode");
    }

    public int getAcPtcPreheatSignal() {
        return intValue("getAcPtcPreheatSignal");
    }

    public int getAcSubBatteryTemperature() {
        return intValue("getAcSubBatteryTemperature");
    }

    public int getAcDefrostOnlineState() {
        return intValue("getAcDefrostOnlineState");
    }

    public int getAcVentilationState() {
        return intValue("getAcVentilationState");
    }

    public int getAcType() {
        return intValue("getAcType");
    }

    public int getAcWindLevelManualSign() {
        return intValue("getAcWindLevelManualSign");
    }

    public int getAcWindModeManualSign() {
        return intValue("getAcWindModeManualSign");
    }

    public int getQuickCleanAirState() {
        return intValue("getQuickCleanAirState");
    }

    public int getAutoCleanAirState() {
        return intValue("getAutoCleanAirState");
    }

    public int getRearAcStartState() {
        return intValue("getRearAcStartState");
    }

    public int getRearAcWindLevel() {
        return intValue("getRearAcWindLevel");
    }

    public int getRearAcWindMode() {
        return intValue("getRearAcWindMode");
    }

    public int getRearAcMaxWindLevel() {
        return intValue("getRearAcMaxWindLevel");
    }

    public int getTemperatureUnit() {
        return intValue("getTemperatureUnit");
    }
}
