/*
 * Forwards a broadcast's event_type and streamType extras to OutsidePlayService, started as a
 * foreground service; if that start throws, it opens MainActivity with the same extras instead.
 */
package com.fenvevia.ckzs

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class LockPlayReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Broadcasts without event_type are dropped.
        val eventType = intent.getStringExtra("event_type") ?: return
        // -1 marks a missing streamType and is passed on unchanged.
        val streamType = intent.getIntExtra("streamType", -1)
        
        L.i("LockPlayReceiver", "received: eventType=$eventType streamType=$streamType")
        
        try {
            val serviceIntent = Intent(context, OutsidePlayService::class.java).apply {
                putExtra("event_type", eventType)
                putExtra("streamType", streamType)
            }
            context.startForegroundService(serviceIntent)
        } catch (e: Exception) {
            L.e("LockPlayReceiver", "start OutsidePlayService failed: ${e.message}")
            try {
                val mainIntent = Intent(context, MainActivity::class.java).apply {
                    // The new-task flag is needed to start an activity from a receiver's context;
                    // a failure of this fallback is ignored.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    putExtra("event_type", eventType)
                    putExtra("streamType", streamType)
                }
                context.startActivity(mainIntent)
            } catch (_: Exception) {}
        }
    }
}
