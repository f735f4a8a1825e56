package com.fenvevia.ckzs

import android.content.Context
import android.content.SharedPreferences
import java.io.File
import java.io.InputStream
import java.util.zip.ZipFile

/**
 * 把内置的预设声音（res/raw 的 effect_*）安装到 [soundDir]，供车外播放读取。
 * 版本变化或文件不完整时重新安装；读不到资源时从 APK（[apkPath]）里取。
 */
class SoundFileInstaller(
    private val context: Context,
    private val soundDir: String,
    private val packageName: String,
    private val apkPath: String,
    private val resIds: Map<Int, String>,
    private val prefs: SharedPreferences,
    private val appVersion: Int
) {
    companion object {
        private const val TAG = "SoundInstaller"
        private const val KEY_VERSION = "sound_files_version"
    }

    /**
     * 后台检查并安装：已是当前版本且 [checkIntegrity] 通过时不做任何事；否则安装，完成后在 UI 线程调 [onComplete]。
     */
    fun ensureSoundFilesInBackground(checkIntegrity: () -> Boolean, postToUi: (Runnable) -> Unit, onComplete: () -> Unit) {
        Thread {
            val upToDate = prefs.getInt(KEY_VERSION, -1) == appVersion && checkIntegrity()
            if (!upToDate && ensureSoundFiles()) {
                postToUi(Runnable { onComplete() })
            }
        }.start()
    }

    /** 复制全部预设声音，全部成功后记下版本；返回是否全部成功。 */
    @Synchronized
    fun ensureSoundFiles(): Boolean {
        val dir = File(soundDir)
        if (!dir.exists() && !dir.mkdirs()) {
            L.e(TAG, "cannot create $soundDir")
            return false
        }
        var ok = true
        for ((resId, name) in resIds) {
            try {
                open(resId, name).use { input ->
                    File(dir, name).outputStream().use { input.copyTo(it) }
                }
            } catch (e: Exception) {
                L.e(TAG, "install $name fail: ${e.message}")
                ok = false
            }
        }
        if (ok) prefs.edit().putInt(KEY_VERSION, appVersion).apply()
        L.i(TAG, "sound files for $packageName installed=$ok to $soundDir")
        return ok
    }

    private fun open(resId: Int, name: String): InputStream = try {
        context.resources.openRawResource(resId)
    } catch (e: Exception) {
        ZipFile(apkPath).use { zip ->
            val entry = zip.getEntry("res/raw/$name") ?: throw e
            zip.getInputStream(entry).readBytes().inputStream()
        }
    }
}
