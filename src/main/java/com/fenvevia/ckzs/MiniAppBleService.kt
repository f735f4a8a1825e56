package com.fenvevia.ckzs

import android.app.Service
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.content.Intent
import android.os.IBinder
import android.os.ParcelUuid
import java.io.File
import java.util.UUID

/**
 * 小程序蓝牙服务：BLE 广播一个 GATT 服务，小程序向其特征写入声音文件名，即按
 * MainActivity.playSoundFile 的方式车外播放（ACTION_PLAY_OUTSIDE）。
 */
class MiniAppBleService : Service() {

    companion object {
        private const val TAG = "MiniAppBle"
        private const val CHANNEL_ID = "mini_app_ble"
        private const val NOTIFY_ID = 1103
        private const val SOUND_DIR = "/sdcard/ckzs_sounds"
        val SERVICE_UUID: UUID = UUID.fromString("0000ff10-0000-1000-8000-00805f9b34fb")
        val PLAY_UUID: UUID = UUID.fromString("0000ff11-0000-1000-8000-00805f9b34fb")
    }

    private var gattServer: BluetoothGattServer? = null

    private val advertiseCallback = object : AdvertiseCallback() {
        override fun onStartFailure(errorCode: Int) { L.e(TAG, "advertise fail: $errorCode") }
    }

    private val gattCallback = object : BluetoothGattServerCallback() {
        override fun onCharacteristicWriteRequest(
            device: BluetoothDevice, requestId: Int, characteristic: BluetoothGattCharacteristic,
            preparedWrite: Boolean, responseNeeded: Boolean, offset: Int, value: ByteArray?
        ) {
            if (characteristic.uuid == PLAY_UUID && value != null) {
                playSoundFile(String(value, Charsets.UTF_8).trim())
            }
            if (responseNeeded) {
                try { gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value) } catch (_: SecurityException) {}
            }
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        startForeground(NOTIFY_ID, NotificationHelper.buildForeground(this, CHANNEL_ID, "小程序蓝牙", "等待小程序连接"))
        try {
            val manager = getSystemService(BluetoothManager::class.java) ?: return
            val server = manager.openGattServer(this, gattCallback) ?: return
            val service = BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY)
            service.addCharacteristic(BluetoothGattCharacteristic(
                PLAY_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE
            ))
            server.addService(service)
            gattServer = server
            manager.adapter?.bluetoothLeAdvertiser?.startAdvertising(
                AdvertiseSettings.Builder().setConnectable(true).build(),
                AdvertiseData.Builder().addServiceUuid(ParcelUuid(SERVICE_UUID)).build(),
                advertiseCallback
            )
        } catch (e: SecurityException) {
            L.e(TAG, "BLE permission missing: ${e.message}")
        }
    }

    override fun onDestroy() {
        try {
            getSystemService(BluetoothManager::class.java)?.adapter?.bluetoothLeAdvertiser?.stopAdvertising(advertiseCallback)
            gattServer?.close()
        } catch (_: SecurityException) {}
        gattServer = null
        super.onDestroy()
    }

    private fun playSoundFile(fileName: String) {
        if (fileName.isEmpty() || !File(SOUND_DIR, fileName).exists()) {
            L.e(TAG, "playSoundFile: file not found: $SOUND_DIR/$fileName")
            return
        }
        val intent = Intent("com.fenvevia.ckzs.ACTION_PLAY_OUTSIDE").apply {
            setPackage(packageName)
            putExtra("file", fileName)
            putExtra("streamType", CarProfile.streamType)
        }
        L.d(TAG, "playSoundFile: starting OutsidePlayService for $fileName")
        startForegroundService(intent)
    }
}
