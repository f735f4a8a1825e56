package android.hardware.bydauto.audio;

import android.content.Context;
import android.hardware.bydauto.HalDeviceStandIn;

/** Stand-in (stubs/) for the car's HAL class of this name: the getters the app calls, answering values set with setValue. */
public class BYDAutoAudioDevice extends HalDeviceStandIn {
    private static BYDAutoAudioDevice instance;

    public static synchronized BYDAutoAudioDevice getInstance(Context context) {
        if (instance == null) {
            instance = new BYDAutoAudioDevice();
        }
        return instance;
    }
}
