/*
 * Turns a condition code from ExternalVoiceUtil into a long toast that tells the user why the
 * action was refused. Each recognised code maps to one string resource, and the toast goes through
 * ToastUtils, so a new message replaces the one already on screen.
 */
package com.fenvevia.externalvoicebroadcast.utils;

import android.content.Context;
import android.util.Log;

import com.fenvevia.externalvoicebroadcast.R;

public class NotificationUtils {
    private static final String TAG = "NotificationUtils";
    public static void showNotification(Context context, @ExternalVoiceUtil.NotificationType int notificationType) {
        // Codes with no branch here, such as CONDITION_INTERNAL_ERROR, CONDITION_UI_STOP and
        // CONDITION_LOSS_AUDIOFOCUS, show nothing and log nothing.
        if (notificationType == ExternalVoiceUtil.CONDITION_EXTERNAL_VOICE) {
            ToastUtils.showLongToast(context, context.getResources().getString(R.string.tips_in_external_voice));

        } else if (notificationType == ExternalVoiceUtil.CONDITION_GEAR_NOT_P) {
            ToastUtils.showLongToast(context, context.getResources().getString(R.string.tips_not_in_gear_P));

        } else if (notificationType == ExternalVoiceUtil.CONDITION_PHONE_ACTIVE) {
            ToastUtils.showLongToast(context, context.getResources().getString(R.string.tips_in_phone));

        } else if (notificationType == ExternalVoiceUtil.CONDITION_VOICE_ACTIVE) {
            ToastUtils.showLongToast(context, context.getResources().getString(R.string.tips_in_voice));

        } else if (notificationType == ExternalVoiceUtil.CONDITION_MUSIC_OUTSIDE_ACTIVE) {
            ToastUtils.showLongToast(context, context.getResources().getString(R.string.tips_in_music_outside));

        } else if (notificationType == ExternalVoiceUtil.CONDITION_OVER_SPEED) {
            ToastUtils.showLongToast(context, context.getResources().getString(R.string.tips_in_over_speed));

        } else if (notificationType == ExternalVoiceUtil.CONDITION_AUTO_SPEED_ABOVE_ZERO) {
            ToastUtils.showLongToast(context, context.getResources().getString(R.string.tips_in_over_zero_speed));

        } else if (notificationType == -1) {
            Log.d(TAG, "showNotification : notificationType is invalid");
        }
    }
}
