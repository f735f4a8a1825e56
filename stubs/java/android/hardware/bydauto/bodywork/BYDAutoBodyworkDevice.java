package android.hardware.bydauto.bodywork;

import android.content.Context;
import android.hardware.bydauto.HalDeviceStandIn;

/** Stand-in (stubs/) for the car's HAL class of this name: the getters the app calls, answering values set with setValue. */
public class BYDAutoBodyworkDevice extends HalDeviceStandIn {
    private static BYDAutoBodyworkDevice instance;

    public static synchronized BYDAutoBodyworkDevice getInstance(Context context) {
        if (instance == null) {
            instance = new BYDAutoBodyworkDevice();
        }
        return instance;
    }

    public int getPowerLevel() {
        return intValue("getPowerLevel");
    }

    public int getFuelElecLowPower() {
        return intValue("getFuelElecLowPower");
    }

    public int getBatteryVoltageLevel() {
        return intValue("getBatteryVoltageLevel");
    }

    public int getAccMode() {
        return intValue("getAccMode");
    }

    public String getAutoVIN() {
        return (String) value("getAutoVIN");
    }

    public String getRealAutoVIN() {
        return (String) value("getRealAutoVIN");
    }

    public int getAutoType() {
        return intValue("getAutoType");
    }

    public int getEnergyType() {
        return intValue("getEnergyType");
    }

    public int getWindowState(int area) {
        return intValue("getWindowState:" + area);
    }

    public int getSunroofState() {
        return intValue("getSunroofState");
    }

    public int getSunroofPosition() {
        return intValue("getSunroofPosition");
    }

    public int getWindowOpenPercent(int area) {
        return intValue("getWindowOpenPercent:" + area);
    }

    public int getMoonRoofConfig() {
        return intValue("getMoonRoofConfig");
    }

    public int getDoorState(int area) {
        return intValue("getDoorState:" + area);
    }

    /** Sets a body property; kept under "set:mainId:subId" and answered 0 (done). */
    public int set(int mainId, int subId, int value) {
        setValue("set:" + mainId + ":" + subId, value);
        return 0;
    }
}
