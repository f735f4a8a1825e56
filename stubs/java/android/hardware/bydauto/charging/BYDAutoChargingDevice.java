package android.hardware.bydauto.charging;

import android.content.Context;
import android.hardware.bydauto.HalDeviceStandIn;

/** Stand-in (stubs/) for the car's HAL class of this name: the getters the app calls, answering values set with setValue. */
public class BYDAutoChargingDevice extends HalDeviceStandIn {
    private static BYDAutoChargingDevice instance;

    public static synchronized BYDAutoChargingDevice getInstance(Context context) {
        if (instance == null) {
            instance = new BYDAutoChargingDevice();
        }
        return instance;
    }

    public int getChargingState() {
        return intValue("getChargingState");
    }

    public int getChargingType() {
        return intValue("getChargingType");
    }

    public int getChargingPower() {
        return intValue("getChargingPower");
    }

    public int getChargingCapacity() {
        return intValue("getChargingCapacity");
    }

    public int getChargerState() {
        return intValue("getChargerState");
    }

    public int getChargerWorkState() {
        return intValue("getChargerWorkState");
    }

    public int getChargerFaultState() {
        return intValue("getChargerFaultState");
    }

    public int getChargingGunState() {
        return intValue("getChargingGunState");
    }

    public int getChargingMode() {
        return intValue("getChargingMode");
    }

    public int getChargingCapState() {
        return intValue("getChargingCapState");
    }

    public int getDischargeRequestState() {
        return intValue("getDischargeRequestState");
    }

    public int getDischargeWarningState() {
        return intValue("getDischargeWarningState");
    }

    public int getWirelessChargingState() {
        return intValue("getWirelessChargingState");
    }

    public int getWirelessChargingSwitchState() {
        return intValue("getWirelessChargingSwitchState");
    }

    public int getWirelessChargingOnline5sState() {
        return intValue("getWirelessChargingOnline5sState");
    }

    public int getSmartChargingState() {
        return intValue("getSmartChargingState");
    }

    public int getChargingScheduleState() {
        return intValue("getChargingScheduleState");
    }

    public int getChargingScheduleEnableState() {
        return intValue("getChargingScheduleEnableState");
    }

    public int getChargeStopSwitchState() {
        return intValue("getChargeStopSwitchState");
    }

    public int getBatteryManagementDeviceState() {
        return intValue("getBatteryManagementDeviceState");
    }

    public int getChargingGunNotInsertedState() {
        return intValue("getChargingGunNotInsertedState");
    }

    public int getChargingPortLockRebackState() {
        return intValue("getChargingPortLockRebackState");
    }

    public int getCarDischargeState() {
        return intValue("getCarDischargeState");
    }

    public int getCarDischargeLowWarn() {
        return intValue("getCarDischargeLowWarn");
    }
}
