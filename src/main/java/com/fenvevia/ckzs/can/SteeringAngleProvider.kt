/*
 * Gathers steering-related vehicle readings from several sources and returns them as JSON objects.
 * getSteeringAngle is the combined path: it reads a fixed list of area/command pairs through
 * VehicleControlBridge, takes the first integer it accepts as the angle, then adds the result of a
 * SomeIp binder probe. scanAllCanAreas, tryCarStatusProvider and bindSomeIpService are separate
 * public probes that record what they saw in the object's fields. Most failures are caught and
 * written into the returned JSON as an "error" field rather than thrown.
 */
package com.fenvevia.ckzs.can

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.net.Uri
import android.os.IBinder
import android.os.Parcel
import com.fenvevia.ckzs.CoreServiceProvider
import com.fenvevia.ckzs.L
import org.json.JSONObject
import org.json.JSONArray

/**
 * 转向角度数据提供者
 *
 * getSteeringAngle 依次尝试：
 *   1. CAN 区域扫描
 *   2. SomeIp 服务查询（结果附加到返回数据中）
 *
 * 无有效数据时 angle 保持 65535。
 */
object SteeringAngleProvider {

    private const val TAG = "SteerAngle"

    // SomeIp 转向角度属性 ID
    private const val KEY_FRONT_WHEEL_STEER_ANGLE = "0x2D000150"
    private const val KEY_DR_ST_ASSIS = "0x24C00010"
    // EPS 转向权限
    private const val KEY_EPS_PERMISSION = "0x24C00013"
    // 转向线控感度
    private const val KEY_STEER_BY_WIRE_SENS = "0x08E00449"
    // 路感
    private const val KEY_STEER_ROAD_SENSE = "0x08E0044E"

    // CarStatusProvider 是否可用
    private var carStatusAvailable = false
    /**
     * Set to true at the end of every tryCarStatusProvider call that gets past the context check,
     * whether or not the query worked.
     */
    private var carStatusTested = false

    // SomeIp 服务绑定状态
    private var someIpBound = false
    /**
     * Written only by the bindSomeIpService connection callbacks. It stays null until the service
     * connects and is set back to null on disconnect.
     */
    private var someIpBinder: IBinder? = null

    // ========== CAN 区域扫描 ==========
    /**
     * 遍历 0..maxArea 与 0..maxCmd 的所有组合，收集有效返回值
     */
    fun scanAllCanAreas(maxArea: Int = 768, maxCmd: Int = 30): JSONObject {
        // With the defaults the loops make 769 × 31 = 23839 getInt calls, so the cost grows with
        // maxArea times maxCmd.
        val result = JSONObject()
        val results = JSONArray()
        for (area in 0..maxArea) {
            for (cmd in 0..maxCmd) {
                val v = VehicleControlBridge.getInt(area, cmd)
                // Zero is rejected here along with the sentinel codes. If nothing passes, the
                // result is count 0 with an empty results array.
                if (v != 65535 && v != -10011 && v != -9995 && v != -1 && v != -2 && v != -3 && v != 0) {
                    val entry = JSONObject()
                    entry.put("area", "0x" + Integer.toHexString(area))
                    entry.put("cmd", cmd)
                    entry.put("value", v)
                    results.put(entry)
                }
            }
        }
        result.put("count", results.length())
        result.put("results", results)
        return result
    }

    /**
     * 从 CarStatusProvider 获取转向角度
     */
    fun tryCarStatusProvider(context: Context? = null): JSONObject? {
        val result = JSONObject()
        // An explicit context takes priority. Otherwise the core service context is used, and if
        // that is missing too the caller gets an error object instead of null.
        val ctx = context ?: CoreServiceProvider.coreContext
        if (ctx == null) {
            result.put("error", "no context")
            return result
        }

        try {
            val uri = Uri.parse("content://com.fenvevia.providers.carstatus/car_status")
            // Null projection, selection and sort ask the provider for all columns and all rows.
            val cursor = ctx.contentResolver.query(uri, null, null, null, null)
            if (cursor != null) {
                L.d(TAG, "CarStatusProvider query success, count=${cursor.count}")
                result.put("querySuccess", true)
                result.put("rowCount", cursor.count)

                // 最多读取 500 行，查找 steering 相关 key
                if (cursor.count > 0) {
                    val cols = cursor.columnNames
                    val steeringKeys = setOf(
                        KEY_FRONT_WHEEL_STEER_ANGLE,
                        KEY_DR_ST_ASSIS,
                        KEY_EPS_PERMISSION,
                        KEY_STEER_BY_WIRE_SENS,
                        KEY_STEER_ROAD_SENSE,
                        KEY_FRONT_WHEEL_STEER_ANGLE,
                        KEY_DR_ST_ASSIS,
                        KEY_EPS_PERMISSION
                    )
                    // 尝试用常见列名读取
                    val keyIdx = cols.indexOfFirst { it.equals("key", true) || it.equals("_id", true) }
                    // Each index is the first column whose name matches, ignoring case, or -1.
                    // With keyIdx at -1 the rows are still walked but nothing is recorded.
                    val valIdx = cols.indexOfFirst { it.equals("value", true) || it.equals("val", true) }

                    var found = 0
                    // found counts rows visited, not matching rows, so at most 500 rows are
                    // examined.
                    while (cursor.moveToNext() && found < 500) {
                        found++
                        if (keyIdx >= 0) {
                            val key = cursor.getString(keyIdx)
                            if (key != null) {
                                // The case-insensitive "STEER" check also matches "steer". The set
                                // lookup needs an exact key string.
                                if (steeringKeys.contains(key) || key.contains("STEER", true) || key.contains("steer", true) || key.contains("2D000150", true)) {
                                    val value = if (valIdx >= 0) cursor.getString(valIdx) else "?"
                                    // Each match is stored as key_<key>. "?" is used when there is
                                    // no value column, and "null" when the cell is null.
                                    result.put("key_$key", value ?: "null")
                                    if (key == KEY_FRONT_WHEEL_STEER_ANGLE) {
                                        // A value that is not an integer, such as "12.5" or "?",
                                        // is stored as 65535.
                                        result.put("frontWheelSteerAngle", value?.toIntOrNull() ?: 65535)
                                    }
                                }
                            }
                        }
                    }
                }
                cursor.close()
                carStatusAvailable = true
            } else {
                L.d(TAG, "CarStatusProvider query returned null")
                result.put("querySuccess", false)
                result.put("error", "null cursor")
            }
        } catch (e: Exception) {
            L.d(TAG, "CarStatusProvider failed: ${e.message}")
            result.put("querySuccess", false)
            result.put("error", "${e.javaClass.simpleName}: ${e.message}")
        }
        carStatusTested = true
        // Every path that reaches this line has put querySuccess, so the object is returned, never
        // null.
        return if (result.length() > 0) result else null
    }

    /**
     * 尝试常见的 CAN 区域/命令组合，收集有效数值与原始缓冲区
     */
    private fun tryCanAreas(): JSONObject? {
        val result = JSONObject()
        // Twenty fixed pairs. Unlike scanAllCanAreas, a value of zero is kept here.
        val candidates = listOf(
            720 to 336,
            720 to 0,
            194 to 0,
            194 to 1,
            416 to 0,
            416 to 1,
            192 to 0,
            192 to 1,
            417 to 0,
            176 to 0,
            176 to 1,
            208 to 0,
            208 to 1,
            144 to 0,
            144 to 1,
            160 to 0,
            304 to 0,
            305 to 0,
            512 to 0,
            513 to 0
        )
        for ((area, cmd) in candidates) {
            val v = VehicleControlBridge.getInt(area, cmd)
            if (v != 65535 && v != -10011 && v != -9995 && v != -1 && v != -2 && v != -3) {
                // Keys use lowercase hex for the area, e.g. area 720 with cmd 336 becomes
                // "0x2d0_cmd336".
                result.put("0x" + Integer.toHexString(area) + "_cmd" + cmd, v)
            }
            // The raw buffer is read for every pair, even when the integer read was rejected.
            val buffer = VehicleControlBridge.getBuffer(area, cmd)
            if (buffer != null && buffer.isNotEmpty()) {
                // Each byte is masked to 0..255 and printed as two uppercase hex digits, e.g. byte
                // -1 becomes "FF".
                val hex = buffer.joinToString("") { String.format("%02X", it.toInt() and 0xff) }
                result.put("buf_0x" + Integer.toHexString(area) + "_cmd" + cmd, hex)
            }
        }

        // 深度扫描若干区域
        try {
            // Six areas × four commands gives 24 reads. Keys show both numbers in hex, e.g. 720
            // with 336 becomes "deep_0x2d0_cmd0x150".
            for (area in intArrayOf(45, 720, 11520, 184320, 2949120, 2949121)) {
                for (cmd in intArrayOf(80, 336, 336, 0)) {
                    val v = VehicleControlBridge.getInt(area, cmd)
                    if (v != 65535 && v != -10011 && v != -9995 && v != -1 && v != -2 && v != -3 && v != 0) {
                        result.put("deep_0x" + Integer.toHexString(area) + "_cmd0x" + Integer.toHexString(cmd), v)
                    }
                }
            }
        } catch (e: Exception) {
        }
        // Null means no pair passed any filter, and getSteeringAngle then leaves the angle at its
        // default.
        return if (result.length() > 0) result else null
    }

    /**
     * 尝试 SomeIp 服务直接查询
     * 通过 ServiceManager 查询 SomeIpDaemon，并检查 SomeIpServerService 类是否存在
     */
    private fun trySomeIpService(): JSONObject? {
        val result = JSONObject()

        // 方法1: 通过 ServiceManager 获取 SomeIp 系统服务
        try {
            val smClass = Class.forName("android.os.ServiceManager")
            val getService = smClass.getMethod("getService", String::class.java)
            // The static ServiceManager.getService is called through reflection, so the receiver
            // is null. A missing service or a non-IBinder result becomes null.
            val binder = getService.invoke(null, "SomeIpDaemon") as? IBinder
            if (binder != null && binder.pingBinder()) {
                L.d(TAG, "SomeIpDaemon service found")
                result.put("someIpDaemonFound", true)

                // 尝试读取转向角度属性
                val data = Parcel.obtain()
                val reply = Parcel.obtain()
                try {
                    val token = "vendor.ts.someip.V1_0.ISomeIpServer"
                    data.writeInterfaceToken(token)
                    // The property id string is parsed as base-16 after its "0x" prefix is removed
                    // and sent as a long after the interface token.
                    data.writeLong(
                        KEY_FRONT_WHEEL_STEER_ANGLE.removePrefix("0x").toLong(16)
                    )
                    // Transaction code 1 with flags 0 is a synchronous call, so reply is filled
                    // when transact returns.
                    binder.transact(1, data, reply, 0)
                    reply.setDataPosition(0)
                    // Only the first int of the reply is read, as a status. Any further reply data
                    // is ignored.
                    val status = reply.readInt()
                    L.d(TAG, "SomeIp getAttribute status=$status")
                    result.put("getAttributeStatus", status)
                } catch (e: Exception) {
                    L.d(TAG, "SomeIp transact failed: ${e.message}")
                    result.put("error", e.message)
                } finally {
                    // Both parcels came from Parcel.obtain and go back to the pool on every path,
                    // including a failed transact.
                    reply.recycle()
                    data.recycle()
                }
            } else {
                L.d(TAG, "SomeIpDaemon service not found, trying bindService")
                result.put("someIpDaemonFound", false)
            }
        } catch (e: Exception) {
            L.d(TAG, "SomeIp SM failed: ${e.message}")
            result.put("error", e.message)
        }

        // 方法2: 检查 SomeIpServerService 类是否存在
        try {
            // The lookup uses this process's class loader, so it reports whether the class is
            // visible here.
            Class.forName("com.ts.car.someip.service.manager.SomeIpServerService")
            result.put("someIpServiceClassFound", true)
        } catch (e: Exception) {
            result.put("someIpServiceClassFound", false)
        }

        // someIpServiceClassFound is always put, so this returns a non-null object.
        return if (result.length() > 0) result else null
    }

    /**
     * 尝试绑定 SomeIp 服务
     */
    fun bindSomeIpService(ctx: Context): Boolean {
        // Once a bind has been reported as started, later calls return true without binding again.
        if (someIpBound) return true
        try {
            val intent = Intent()
            intent.component = ComponentName(
                "com.ts.car.someip.service",
                "com.ts.car.someip.service.manager.SomeIpServerService"
            )
            intent.type = ctx.getPackageName()

            // bindService only reports whether the bind was started. The binder arrives later,
            // asynchronously, in onServiceConnected.
            someIpBound = ctx.bindService(intent, object : ServiceConnection {
                override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
                    someIpBinder = binder
                    L.i(TAG, "SomeIp service connected: $name")
                }
                override fun onServiceDisconnected(name: ComponentName?) {
                    someIpBinder = null
                    L.w(TAG, "SomeIp service disconnected: $name")
                }
            }, Context.BIND_AUTO_CREATE)

            L.d(TAG, "bindSomeIpService result=$someIpBound")
            return someIpBound
        } catch (e: Exception) {
            L.w(TAG, "bindSomeIpService failed: ${e.message}")
            // On an exception someIpBound keeps its previous value, so a later call retries the
            // bind.
            return false
        }
    }

    /**
     * 获取转向角度（统一入口）
     * 先扫描 CAN 区域取第一个有效值，再附加 SomeIp 查询结果。
     * 无有效数据时 angle 为 65535
     */
    fun getSteeringAngle(): JSONObject {
        // These defaults stay in place when no CAN value is accepted, so callers can check for
        // source "none" and angle 65535.
        val result = JSONObject()
        result.put("source", "none")
        result.put("angle", 65535)

        // 尝试 CAN 区域
        val canResult = tryCanAreas()
        if (canResult != null && canResult.length() > 0) {
            result.put("canScan", canResult)

            // 检查 canResult 中是否找到有效的转向角度数据
            val keys = canResult.keys()
            while (keys.hasNext()) {
                val key = keys.next() as String
                // Buffer entries hold hex strings. optInt tries to turn them into numbers, and
                // strings that don't parse fall back to 65535 and are skipped.
                val v = canResult.optInt(key, 65535)
                // The -1, -2 and -3 codes were already dropped in tryCanAreas, so only 65535,
                // -9995, -10011 and zero need rejecting here.
                if (v != 65535 && v != -9995 && v != -10011 && v != 0) {
                    result.put("angle", v)
                    result.put("source", "can_$key")
                    // The first key that passes, in the object's iteration order, decides both the
                    // angle and its source label.
                    break
                }
            }
        }

        // 附加 SomeIp 查询结果
        try {
            // Any exception from the SomeIp probe is swallowed, so the CAN result is still
            // returned.
            val someIpResult = trySomeIpService()
            if (someIpResult != null) {
                result.put("someip", someIpResult)
            }
        } catch (e: Exception) {
        }

        return result
    }
}
