/*
 * Creates a NotificationChannel from an id, display name and importance level, a type Android
 * offers from API 26.
 */
package com.fenvevia.ckzs;

import android.app.NotificationChannel;

public abstract class NotificationChannelFactory {
    public static NotificationChannel createNotificationChannel(String channelId, CharSequence name, int importance) {
        return new NotificationChannel(channelId, name, importance);
    }
}
