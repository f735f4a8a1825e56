package android.hardware.bydauto.setting;

import android.content.Context;
import android.hardware.bydauto.HalDeviceStandIn;

/** Stand-in (stubs/) for the car's HAL class of this name: the getters the app calls, answering values set with setValue. */
public class BYDAutoSettingDevice extends HalDeviceStandIn {
    private static BYDAutoSettingDevice instance;

    public static synchronized BYDAutoSettingDevice getInstance(Context context) {
        if (instance == null) {
            instance = new BYDAutoSettingDevice();
        }
        return instance;
    }

    public int getPowerState() {
        return intValue("getPowerState");
    }

    public int getEnergyFeedback() {
        return intValue("getEnergyFeedback");
    }

    public int getSOCTarget() {
        return intValue("getSOCTarget");
    }

    public int getChargingPort() {
        return intValue("getChargingPort");
    }

    public int getSteerAssis() {
        return intValue("getSteerAssis");
    }

    public int getLanguage() {
        return intValue("getLanguage");
    }

    public int getACAutoAir() {
        return intValue("getACAutoAir");
    }

    public int getLockOff() {
        return intValue("getLockOff");
    }

    public int getOverspeedLock() {
        return intValue("getOverspeedLock");
    }

    public int getSteerPositionAutoReturn() {
        return intValue("getSteerPositionAutoReturn");
    }

    public int getDriverSeatAutoReturn() {
        return intValue("getDriverSeatAutoReturn");
    }

    public int getRearViewMirrorFlip() {
        return intValue("getRearViewMirrorFlip");
    }

    public int getAutoExternalRearMirrorFollowUpSwitch() {
        return intValue("getAutoExternalRearMirrorFollowUpSwitch");
    }

    public int getLockCarRiseWindow() {
        return intValue("getLockCarRiseWindow");
    }

    public int getRemoteControlUpwindowState() {
        return intValue("getRemoteControlUpwindowState");
    }

    public int getRemoteControlDownwindowState() {
        return intValue("getRemoteControlDownwindowState");
    }

    public int getFrontWheelSteeringAngle() {
        return intValue("getFrontWheelSteeringAngle");
    }
}
