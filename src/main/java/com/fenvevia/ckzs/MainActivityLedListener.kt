/*
 * Forwards LED manager events to the LED page, posting each one with runOnUiThread so the page's
 * views change only on the UI thread.
 */
package com.fenvevia.ckzs

/** LED 蓝牙监听器，把状态、设备和错误转到 LED 页显示。 */
internal class MainActivityLedListener(
    private val activity: MainActivity
) : LedControlManager.LedListener {
    override fun onState(s: String) {
        activity.runOnUiThread { activity.ledPageBuilder.tvStatus.text = s }
    }
    override fun onDeviceFound(addr: String, name: String, rssi: Int) {
        activity.runOnUiThread {
            activity.ledPageBuilder.onDeviceFound(addr, name, rssi)
        }
    }
    override fun onError(e: String) {
        activity.runOnUiThread { activity.ledPageBuilder.tvStatus.text = "错误: $e" }
    }
}
