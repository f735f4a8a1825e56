/*
 * Handles the three ADB authorization outcomes by updating the speak page status, which is shown
 * only while debugUnlocked is set. On success it grants permissions through ADB, requests the
 * remaining ones in the UI and starts the core service.
 */
package com.fenvevia.ckzs

/**
 * ADB 认证回调。
 */
internal class MainActivityAdbAuthCallback(
    private val activity: MainActivity,
    private val adb: AdbHelper
) : AdbHelper.AuthCallback {
    override fun onAuthRequested() {
        activity.runOnUiThread {
            if (activity.debugUnlocked) activity.speakPageBuilder.tvStatus.text = "请在系统弹窗中点击【允许USB调试】"
        }
    }

    override fun onAuthSuccess() {
        activity.runOnUiThread {
            if (activity.debugUnlocked) activity.speakPageBuilder.tvStatus.text = "ADB已连接，授权权限..."
        }
        // Runs on the thread that delivered the callback, before the permission requests are
        // posted to the UI thread.
        activity.grantAllPermissionsViaAdb(adb)
        activity.runOnUiThread {
            activity.requestBlePermissions()
            activity.requestAllPermissions()
            activity.requestOverlayPermissionIfNeeded()
        }
        CoreServiceLauncher.startCoreServiceAsync(activity)
    }

    override fun onAuthFailed(error: String) {
        activity.runOnUiThread {
            if (activity.debugUnlocked) activity.speakPageBuilder.tvStatus.text = "ADB连接失败: $error"
        }
    }
}
