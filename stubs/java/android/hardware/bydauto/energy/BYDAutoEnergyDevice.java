package android.hardware.bydauto.energy;

import android.content.Context;
import android.hardware.bydauto.HalDeviceStandIn;

/** Stand-in (stubs/) for the car's HAL class of this name: the getters the app calls, answering values set with setValue. */
public class BYDAutoEnergyDevice extends HalDeviceStandIn {
    private static BYDAutoEnergyDevice instance;

    public static synchronized BYDAutoEnergyDevice getInstance(Context context) {
        if (instance == null) {
            instance = new BYDAutoEnergyDevice();
        }
        return instance;
    }

    public int getEnergyMode() {
        return intValue("getEnergyMode");
    }

    public int getEnergyState() {
        return intValue("getEnergyState");
    }

    public int getOperationMode() {
        return intValue("getOperationMode");
    }

    public int getBCMState() {
        return intValue("getBCMState");
    }

    public int getDCWorkMode() {
        return intValue("getDCWorkMode");
    }

    public int getPowerGenerationState() {
        return intValue("getPowerGenerationState");
    }

    public int getPowerGenerationValue() {
        return intValue("getPowerGenerationValue");
    }

    public int getRoadSurfaceMode() {
        return intValue("getRoadSurfaceMode");
    }

    public int getAccMode() {
        return intValue("getAccMode");
    }

    public int getIgState() {
        return intValue("getIgState");
    }

    public int getPowerState() {
        return intValue("getPowerState");
    }

    public int getPowerLevel() {
        return intValue("getPowerLevel");
    }

    public int getReadyState() {
        return intValue("getReadyState");
    }
}
