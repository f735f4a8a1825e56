package com.fenvevia.ckzs

import android.content.Context
import android.os.PowerManager

object WakeLockManager {
  private var wakeLock: PowerManager.WakeLock? = null

  /**
   * Default timeout is 10 minutes (600,000 ms), after which the lock lapses by itself.
   */
  fun acquire(context: Context, tag: String, timeoutMs: Long = 10 * 60 * 1000L) {
    try {
      val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
      // A lock from an earlier acquire is released first, so no held lock loses its reference.
      release()
      wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ckzs:$tag")
      wakeLock?.acquire(timeoutMs)
    } catch (e: Exception) {}
  }

  fun release() {
    // Release errors are ignored, and the reference is cleared either way.
    try { wakeLock?.release() } catch (e: Exception) {}
    wakeLock = null
  }
}
