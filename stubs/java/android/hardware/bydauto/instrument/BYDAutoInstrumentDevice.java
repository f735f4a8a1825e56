package android.hardware.bydauto.instrument;

import android.content.Context;
import android.hardware.bydauto.HalDeviceStandIn;

/** Stand-in (stubs/) for the car's HAL class of this name: the getters the app calls, answering values set with setValue. */
public class BYDAutoInstrumentDevice extends HalDeviceStandIn {
    private static BYDAutoInstrumentDevice instance;

    public static synchronized BYDAutoInstrumentDevice getInstance(Context context) {
        if (instance == null) {
            instance = new BYDAutoInstrumentDevice();
        }
        return instance;
    }

    public int getDischargeElecEnergy() {
        return intValue("getDischargeElecEnergy");
    }

    public int getWaterTempMeterPercent() {
        return intValue("getWaterTempMeterPercent");
    }

    public int getChargePower() {
        return intValue("getChargePower");
    }

    public int getExternalChargePower() {
        return intValue("getExternalChargePower");
    }

    public int getChargePercent() {
        return intValue("getChargePercent");
    }

    public Object getMalfunctionList() {
        return value("getMalfunctionList");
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

    public int getOutCarTemperature() {
        return intValue("getOutCarTemperature");
    }
}
