package com.fenvevia.ckzs

import android.content.Context
import org.json.JSONObject

/** Starts the core service process over ADB (app_process with the app's APK) and checks it. */
object CoreServiceLauncher {

    private const val TAG = "CoreServiceLauncher"

    /** In the background: unless the service already answers, launches it through AdbHelper. */
    fun startCoreServiceAsync(context: Context) {
        val info = context.applicationInfo
        val apk = info.sourceDir ?: context.packageCodePath
        val libDir = info.nativeLibraryDir
        Thread({
            if (isCoreServiceRunning()) return@Thread
            val cmd = "CLASSPATH=$apk nohup app_process -Djava.library.path=$libDir /system/bin " +
                "${CoreService::class.java.name} > /dev/null 2>&1 &"
            val out = AdbHelper.getInstance().executeCommand(cmd)
            L.i(TAG, "launch " + (if (out == null) "failed (no ADB)" else "sent"))
        }, "CoreServiceLauncher").start()
    }

    /** True when the service answers a heartbeat with success. */
    fun isCoreServiceRunning(): Boolean {
        val reply = CoreServiceConnection.sendRaw("{\"command\":\"heartbeat\"}", 1000) ?: return false
        return try {
            JSONObject(reply).optBoolean("success", false)
        } catch (e: Exception) {
            false
        }
    }
}
