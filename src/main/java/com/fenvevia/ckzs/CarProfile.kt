package com.fenvevia.ckzs

import android.media.AudioManager
import android.media.AudioSystem
import android.os.Build

/**
 * What the app knows of the car's system: its version text and the audio stream that reaches the
 * outside speaker. streamType is the user's pick (streamTypeOverride) when set, else the detected
 * stream; negative means none known yet.
 */
object CarProfile {

    private const val TAG = "CarProfile"

    /** The car's outside-speaker stream, present only on systems whose audio knows it. */
    private const val STREAM_OUTSIDE = 15

    class VersionInfo(val raw: String, val sdk: Int)

    @Volatile
    private var versionInfo: VersionInfo? = null

    @Volatile
    private var detectedStreamType = -1

    @Volatile
    var streamTypeOverride: Int = -1

    val streamType: Int
        get() = if (streamTypeOverride >= 0) streamTypeOverride else detectedStreamType

    fun getVersionInfo(): VersionInfo? = versionInfo

    /** A system without the outside-speaker stream is too old for the outside playback. */
    fun isVersionTooOld(): Boolean = versionInfo != null && detectedStreamType != STREAM_OUTSIDE

    /** Reads the system version and picks the outside stream when the audio system has it, else music. */
    fun detect() {
        versionInfo = VersionInfo(Build.DISPLAY, Build.VERSION.SDK_INT)
        detectedStreamType = try {
            if (AudioSystem.getNumStreamTypes() > STREAM_OUTSIDE) STREAM_OUTSIDE else AudioManager.STREAM_MUSIC
        } catch (e: Throwable) {
            AudioManager.STREAM_MUSIC
        }
        L.i(TAG, "detect: ${versionInfo?.raw} stream=$detectedStreamType")
    }

    /** The version as the shell sees it (getprop over ADB), when ADB is authorised. */
    fun detectAdb() {
        val raw = AdbHelper.getInstance().executeCommand("getprop ro.build.display.id")?.trim()
        if (!raw.isNullOrEmpty()) versionInfo = VersionInfo(raw, versionInfo?.sdk ?: Build.VERSION.SDK_INT)
    }
}
