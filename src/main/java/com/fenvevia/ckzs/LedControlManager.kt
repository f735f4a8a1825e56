package com.fenvevia.ckzs

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import java.util.ArrayDeque
import java.util.UUID

/**
 * LED 灯带 BLE 控制器：扫描、GATT 连接、写入/通知。
 *
 * The strip is a BLE UART module: service FFE0, one characteristic FFE1 that takes writes and
 * sends notifications. Every message, both ways, is one frame
 * `A5 cmd lenLo lenHi payload… sum 5A`, where sum is the low byte of cmd + len bytes + payload.
 * Frames are cut into writes of the negotiated MTU less 3 bytes and written one after another.
 * All state is kept on the main thread; GATT callbacks are posted there.
 */
@SuppressLint("MissingPermission")
object LedControlManager {

    enum class ConnectionState { DISCONNECTED, SCANNING, CONNECTING, CONNECTED }

    /** Connection events; called on the main thread. */
    interface Listener {
        /** A scan met the saved strip while not connected; the connection to it starts now. */
        fun onDeviceFound(name: String, address: String)
        /** Services found and notifications on: the strip takes commands. */
        fun onConnected()
        fun onDisconnected()
        /** The strip reported its engine-API switch (notification 0x82). */
        fun onEngineApiActivated(active: Boolean)
    }

    /** What the page shows: state texts, each device a scan finds, errors. Main thread. */
    interface LedListener {
        fun onState(s: String)
        fun onDeviceFound(addr: String, name: String, rssi: Int)
        fun onError(e: String)
    }

    private val SERVICE_UUID: UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb")
    private val CHAR_UUID: UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb")
    private val CCCD_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

    // Commands sent to the strip
    private const val CMD_POWER = 0x01
    private const val CMD_MIRROR = 0x02
    private const val CMD_BRIGHTNESS = 0x03
    private const val CMD_CARD = 0x04
    private const val CMD_GIF = 0x05
    private const val CMD_DOODLE = 0x06
    private const val CMD_SYNC = 0x07
    // Notifications from the strip
    private const val NOTIFY_COLOR = 0x81
    private const val NOTIFY_ENGINE_API = 0x82

    private const val TAG = "LedCtrl"
    private const val PREFS = "led_control"
    private const val SCAN_MS = 5000L

    private val handler = Handler(Looper.getMainLooper())
    private val stopScanRunnable = Runnable { stopScan() }
    private var listener: Listener? = null
    private var onColor: ((Int) -> Unit)? = null
    private var gatt: BluetoothGatt? = null
    private var writeChar: BluetoothGattCharacteristic? = null
    private var scanCallback: ScanCallback? = null
    private val writeQueue = ArrayDeque<ByteArray>()
    private var writing = false
    private var chunkSize = 20
    private var powerOn = false
    private var mirrored = false

    var context: Context? = null
        private set
    var state = ConnectionState.DISCONNECTED
        private set
    /** 已保存的灯带地址（空 = 未选择） */
    var ledAddress: String = ""
        private set
    /** 本次扫描发现的设备：地址 → 名称 */
    val foundDevices = LinkedHashMap<String, String>()
    var ledListener: LedListener? = null

    fun init(ctx: Context) {
        context = ctx.applicationContext
        ledAddress = prefs()?.getString("address", "") ?: ""
    }

    fun setListener(l: Listener?) { listener = l }

    fun setOnColorCallback(cb: (Int) -> Unit) { onColor = cb }

    fun isReady(): Boolean = state == ConnectionState.CONNECTED && writeChar != null
    fun isPowerOn(): Boolean = powerOn
    fun isMirrored(): Boolean = mirrored

    fun startScan() {
        val scanner = adapter()?.bluetoothLeScanner
        if (scanner == null) { ledListener?.onError("蓝牙不可用"); return }
        stopScan()
        val cb = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) = onScanHit(result)
            override fun onScanFailed(errorCode: Int) {
                handler.post { stopScan(); ledListener?.onError("扫描失败 $errorCode") }
            }
        }
        try {
            scanner.startScan(cb)
        } catch (e: SecurityException) {
            ledListener?.onError("无蓝牙扫描权限"); return
        }
        scanCallback = cb
        if (state == ConnectionState.DISCONNECTED) state = ConnectionState.SCANNING
        ledListener?.onState("扫描中...")
        handler.postDelayed(stopScanRunnable, SCAN_MS)
    }

    private fun onScanHit(result: ScanResult) {
        val addr = result.device.address
        val name = result.scanRecord?.deviceName ?: try { result.device.name } catch (e: SecurityException) { null } ?: ""
        if (foundDevices.containsKey(addr)) return
        foundDevices[addr] = name
        ledListener?.onDeviceFound(addr, name, result.rssi)
        // The saved strip came into range while not connected: connect to it.
        if (addr == ledAddress && gatt == null) {
            listener?.onDeviceFound(name, addr)
            connectToDevice(addr)
        }
    }

    private fun stopScan() {
        handler.removeCallbacks(stopScanRunnable)
        val cb = scanCallback ?: return
        scanCallback = null
        try { adapter()?.bluetoothLeScanner?.stopScan(cb) } catch (e: Exception) {}
        if (state == ConnectionState.SCANNING) state = ConnectionState.DISCONNECTED
    }

    /** 连接已保存的灯带 */
    fun connectLed() {
        if (ledAddress.isEmpty()) { ledListener?.onError("未选择设备，请先扫描"); return }
        connectToDevice(ledAddress)
    }

    fun connectToDevice(addr: String) {
        val ctx = context ?: return
        val ad = adapter()
        if (ad == null) { ledListener?.onError("蓝牙不可用"); return }
        stopScan()
        closeGatt()
        if (addr != ledAddress) {
            ledAddress = addr
            prefs()?.edit()?.putString("address", addr)?.apply()
        }
        state = ConnectionState.CONNECTING
        ledListener?.onState("连接中...")
        try {
            val device = ad.getRemoteDevice(addr)
            gatt = device.connectGatt(ctx, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
        } catch (e: Exception) {
            state = ConnectionState.DISCONNECTED
            ledListener?.onError("连接失败: ${e.message}")
        }
    }

    fun disconnect() {
        stopScan()
        val wasConnected = gatt != null
        closeGatt()
        state = ConnectionState.DISCONNECTED
        if (wasConnected) {
            ledListener?.onState("已断开")
            listener?.onDisconnected()
        }
    }

    fun setPower(on: Boolean) { powerOn = on; sendFrame(CMD_POWER, byteArrayOf(if (on) 1 else 0)) }

    fun setMirror(on: Boolean) { mirrored = on; sendFrame(CMD_MIRROR, byteArrayOf(if (on) 1 else 0)) }

    /** 亮度百分比 0–100 */
    fun setBrightness(pct: Int) = sendFrame(CMD_BRIGHTNESS, byteArrayOf(pct.toByte()))

    /** 播放 LED 卡片（页面算出的代码：中文 0–19，其他 20–39） */
    fun send(code: Int) = sendFrame(CMD_CARD, byteArrayOf(code.toByte()))

    fun sendGifBytes(bytes: ByteArray) = sendFrame(CMD_GIF, bytes)

    fun sendDoodle() = sendFrame(CMD_DOODLE, ByteArray(0))

    /** 请求灯带回报当前颜色与开关状态 */
    fun syncWithStm32() = sendFrame(CMD_SYNC, ByteArray(0))

    private fun sendFrame(cmd: Int, payload: ByteArray) {
        if (!isReady()) { L.w(TAG, "not ready, cmd $cmd dropped"); return }
        val frame = frame(cmd, payload)
        var i = 0
        while (i < frame.size) {
            writeQueue.add(frame.copyOfRange(i, minOf(frame.size, i + chunkSize)))
            i += chunkSize
        }
        if (!writing) writeNext()
    }

    private fun frame(cmd: Int, payload: ByteArray): ByteArray {
        val out = ByteArray(payload.size + 6)
        out[0] = 0xA5.toByte()
        out[1] = cmd.toByte()
        out[2] = payload.size.toByte()
        out[3] = (payload.size shr 8).toByte()
        payload.copyInto(out, 4)
        var sum = 0
        for (k in 1 until out.size - 2) sum += out[k].toInt() and 0xFF
        out[out.size - 2] = sum.toByte()
        out[out.size - 1] = 0x5A
        return out
    }

    private fun writeNext() {
        val g = gatt
        val ch = writeChar
        val chunk = writeQueue.poll()
        if (g == null || ch == null || chunk == null) { writing = false; return }
        writing = true
        val ok = try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                g.writeCharacteristic(ch, chunk, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) == 0
            } else {
                @Suppress("DEPRECATION")
                ch.value = chunk
                @Suppress("DEPRECATION")
                g.writeCharacteristic(ch)
            }
        } catch (e: Exception) { false }
        if (!ok) {
            writing = false
            writeQueue.clear()
            ledListener?.onError("写入失败")
        }
    }

    private fun onNotify(value: ByteArray) {
        val v = value.map { it.toInt() and 0xFF }
        if (v.size < 6 || v[0] != 0xA5 || v.last() != 0x5A) return
        val len = v[2] or (v[3] shl 8)
        if (v.size != len + 6 || (v.subList(1, v.size - 2).sum() and 0xFF) != v[v.size - 2]) return
        val p = v.subList(4, 4 + len)
        when (v[1]) {
            NOTIFY_COLOR -> if (len >= 3) onColor?.invoke((0xFF shl 24) or (p[0] shl 16) or (p[1] shl 8) or p[2])
            NOTIFY_ENGINE_API -> if (len >= 1) listener?.onEngineApiActivated(p[0] != 0)
        }
    }

    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            handler.post {
                if (g != gatt) return@post
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    g.discoverServices()
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    closeGatt()
                    state = ConnectionState.DISCONNECTED
                    ledListener?.onState("已断开")
                    listener?.onDisconnected()
                }
            }
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            handler.post {
                if (g != gatt) return@post
                val ch = g.getService(SERVICE_UUID)?.getCharacteristic(CHAR_UUID)
                if (ch == null) {
                    ledListener?.onError("不是 LED 控制器")
                    disconnect()
                    return@post
                }
                writeChar = ch
                g.setCharacteristicNotification(ch, true)
                ch.getDescriptor(CCCD_UUID)?.let { d ->
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            g.writeDescriptor(d, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                        } else {
                            @Suppress("DEPRECATION")
                            d.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                            @Suppress("DEPRECATION")
                            g.writeDescriptor(d)
                        }
                    } catch (e: Exception) {}
                }
                g.requestMtu(247)
                state = ConnectionState.CONNECTED
                ledListener?.onState("已连接")
                listener?.onConnected()
            }
        }

        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) {
            if (status == BluetoothGatt.GATT_SUCCESS) handler.post { chunkSize = mtu - 3 }
        }

        override fun onCharacteristicWrite(g: BluetoothGatt, ch: BluetoothGattCharacteristic, status: Int) {
            handler.post { writeNext() }
        }

        @Deprecated("Called on every API level; the value is read from the characteristic.")
        override fun onCharacteristicChanged(g: BluetoothGatt, ch: BluetoothGattCharacteristic) {
            @Suppress("DEPRECATION")
            val value = ch.value ?: return
            handler.post { onNotify(value) }
        }
    }

    private fun closeGatt() {
        writeQueue.clear()
        writing = false
        writeChar = null
        chunkSize = 20
        val g = gatt ?: return
        gatt = null
        try { g.disconnect(); g.close() } catch (e: Exception) {}
    }

    private fun adapter() =
        (context?.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter

    private fun prefs() = context?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
