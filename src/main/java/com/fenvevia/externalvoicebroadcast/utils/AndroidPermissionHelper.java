package com.fenvevia.externalvoicebroadcast.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Runtime permissions the external-voice screen needs (the microphone).
 */
public class AndroidPermissionHelper {
    /**
     * Each entry needs a matching manifest declaration for the runtime request to show.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.RECORD_AUDIO};

    /**
     * Asks for every permission not granted yet, under one request code; nothing is asked when all
     * are granted.
     */
    public static void requestAllPermissions(Activity activity, int requestCode) {
        List<String> missing = new ArrayList<>();
        for (String permission : PERMISSIONS) {
            // Activity.checkSelfPermission and requestPermissions exist from API 23 on.
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (!missing.isEmpty()) {
            // The answer arrives in the activity's onRequestPermissionsResult under requestCode.
            activity.requestPermissions(missing.toArray(new String[0]), requestCode);
        }
    }

    /**
     * True when there are results and every one is granted.
     */
    public static boolean isPermissionGranted(int[] grantResults) {
        // Android delivers empty result arrays when the request is interrupted, so that counts as
        // denied.
        if (grantResults == null || grantResults.length == 0) {
            return false;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
