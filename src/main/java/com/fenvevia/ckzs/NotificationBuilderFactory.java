/*
 * Builds a Notification.Builder bound to the given channel id, using the channel constructor
 * Android offers from API 26.
 */
package com.fenvevia.ckzs;

import android.app.Notification;
import android.content.Context;

public abstract class NotificationBuilderFactory {
    public static Notification.Builder createNotificationBuilder(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }
}
