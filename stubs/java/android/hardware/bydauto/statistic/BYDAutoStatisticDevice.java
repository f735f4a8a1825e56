package android.hardware.bydauto.statistic;

import android.content.Context;
import android.hardware.bydauto.HalDeviceStandIn;

/** Stand-in (stubs/) for the car's HAL class of this name: the getters the app calls, answering values set with setValue. */
public class BYDAutoStatisticDevice extends HalDeviceStandIn {
    private static BYDAutoStatisticDevice instance;

    public static synchronized BYDAutoStatisticDevice getInstance(Context context) {
        if (instance == null) {
            instance = new BYDAutoStatisticDevice();
        }
        return instance;
    }

    public int getElecPercentageValue() {
        return intValue("getElecPercentageValue");
    }

    public int getElecDrivingRangeValue() {
        return intValue("getElecDrivingRangeValue");
    }

    public int getRemainingBatteryPower() {
        return intValue("getRemainingBatteryPower");
    }

    public int getFuelPercentageValue() {
        return intValue("getFuelPercentageValue");
    }

    public int getFuelDrivingRangeValue() {
        return intValue("getFuelDrivingRangeValue");
    }

    public int getTotalFuelConValue() {
        return intValue("getTotalFuelConValue");
    }

    public int getInstantFuelConValue() {
        return intValue("getInstantFuelConValue");
    }

    public int getTotalMileageValue() {
        return intValue("getTotalMileageValue");
    }

    public int getEVMileageValue() {
        return intValue("getEVMileageValue");
    }

    public int getHEVMileageValue() {
        return intValue("getHEVMileageValue");
    }

    public int getDrivingTimeValue() {
        return intValue("getDrivingTimeValue");
    }

    public int getSpeedSignalVDisValue() {
        return intValue("getSpeedSignalVDisValue");
    }

    public int getLastElecConPHMValue() {
        return intValue("getLastElecConPHMValue");
    }

    public int getLastFuelConPHMValue() {
        return intValue("getLastFuelConPHMValue");
    }

    public int getTotalElecConPHMValue() {
        return intValue("getTotalElecConPHMValue");
    }

    public int getTotalFuelConPHMValue() {
        return intValue("getTotalFuelConPHMValue");
    }
}
