package com.fenvevia.ckzs

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGattServer
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.view.accessibility.AccessibilityEvent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothGattServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FollowersTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * This builds a window-state event carrying only the package and class that the service reads.
     */
    private fun windowEvent(pkg: String, cls: String) = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply {
        packageName = pkg; className = cls
    }

    @Test
    fun launcherHomeWindowIsBroadcastAndOtherAppsAreNot() {
        // a launcher whose HOME activity is named "Launcher"
        val home = ComponentName("com.android.launcher2", "com.android.launcher2.Launcher")
        // Only launcher2 is registered as a HOME activity.
        shadowOf(app.packageManager).addActivityIfNotPresent(home)
        shadowOf(app.packageManager).addIntentFilterForActivity(home, IntentFilter(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_HOME); addCategory(Intent.CATEGORY_DEFAULT)
        })
        val service = Robolectric.buildService(MyAccessibilityService::class.java).create().get()
        // launcher3 is not registered as HOME, yet it is expected to be reported with isHome 1.
        // Home detection does not rest on the package manager alone.
        service.onAccessibilityEvent(windowEvent("com.android.launcher3", "com.android.launcher3.HomeActivity"))
        service.onAccessibilityEvent(windowEvent("com.android.launcher2", home.className))
        // A non-launcher window is still broadcast, but with isHome 0.
        service.onAccessibilityEvent(windowEvent("com.kugou.android", "com.kugou.android.PlayerActivity"))

        val sent = shadowOf(app).broadcastIntents.filter { it.action == "com.fenvevia.ckzs.ACTION_WINDOW_CHANGED" }
        assertEquals(listOf("com.android.launcher3" to 1, "com.android.launcher2" to 1, "com.kugou.android" to 0),
            sent.map { it.getStringExtra("pkg") to it.getIntExtra("isHome", -1) })
        assertEquals("com.android.launcher3.HomeActivity", sent[0].getStringExtra("cls"))
    }

    @Test
    fun aSoundNameWrittenOverBlePlaysItOutside() {
        // The sound must exist under /sdcard/ckzs_sounds. Its one-byte content only makes the file
        // exist.
        val file = File("/sdcard/ckzs_sounds/effect_cat.ogg")
        file.parentFile?.mkdirs()
        file.writeBytes(byteArrayOf(1))
        try {
            // The permissions are granted before create() so that the service can open its GATT
            // server.
            shadowOf(app).grantPermissions("android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_ADVERTISE")
            val service = Robolectric.buildService(MiniAppBleService::class.java).create().get()
            // The private field gattServer is read by reflection, so renaming it breaks this test.
            val server = MiniAppBleService::class.java.getDeclaredField("gattServer")
                .apply { isAccessible = true }.get(service) as BluetoothGattServer
            val play = server.getService(MiniAppBleService.SERVICE_UUID).getCharacteristic(MiniAppBleService.PLAY_UUID)
            val phone = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55")
            Shadow.extract<ShadowBluetoothGattServer>(server)
                .notifyOnCharacteristicWriteRequest(phone, 1, play, false, true, 0, "effect_cat.ogg".toByteArray())

            val started = shadowOf(app).nextStartedService
            assertEquals("com.fenvevia.ckzs.ACTION_PLAY_OUTSIDE", started.action)
            assertEquals("effect_cat.ogg", started.getStringExtra("file"))
        } finally {
            // The file is removed even when an assertion fails.
            file.delete()
        }
    }
}
