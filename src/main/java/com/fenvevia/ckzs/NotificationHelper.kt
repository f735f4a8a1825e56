package com.fenvevia.ckzs

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

/**
 * NotificationHelper — 前台通知统一封装
 */
object NotificationHelper {

    /** 创建渠道(API 26+) */
    fun createChannel(
        context: Context,
        channelId: String,
        name: String,
        importance: Int = NotificationManager.IMPORTANCE_MIN
    ) {
        // Channels exist only from API 26; below that, no channel is created and importance is not
        // applied.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(channelId, name, importance)
            channel.description = name
            channel.setShowBadge(false)
            val nm = context.getSystemService(NotificationManager::class.java)
            nm?.createNotificationChannel(channel)
        }
    }

    /** 构建前台服务通知 */
    fun buildForeground(
        context: Context,
        channelId: String,
        title: String,
        text: String,
        iconRes: Int = android.R.drawable.ic_dialog_info,
        targetClass: Class<*> = MainActivity::class.java
    ): Notification {
        // The channel is created on every build. Recreating an existing id only updates its name
        // and description.
        createChannel(context, channelId, title)
        // Request code 0 with FLAG_UPDATE_CURRENT makes notifications for the same target class
        // share one PendingIntent.
        val pending = PendingIntent.getActivity(
            context, 0,
            Intent(context, targetClass),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder(context, channelId)
        } else {
            @Suppress("DEPRECATION")
            Notification.Builder(context)
        }
        return builder
            .setContentTitle(title)
            .setContentText(text)
            .setSmallIcon(iconRes)
            .setContentIntent(pending)
            .setOngoing(true)
            .build()
    }
}
