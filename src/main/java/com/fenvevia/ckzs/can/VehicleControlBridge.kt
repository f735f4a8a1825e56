package com.fenvevia.ckzs.can

import org.json.JSONObject
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Reads vehicle values straight from the car's auto service over raw binder
 * (RawBinderNative.transact with VehicleConst.TRANSACT_*). Values come back as ints; failures as
 * the sentinels its callers test: VehicleConst.ERROR_NO_BINDER (-1, no service handle),
 * ERROR_TRANSACT_FAILED (-2), ERROR_EXCEPTION (-3, also when the native library is missing);
 * the service itself answers VehicleConst.INVALID_VALUE (65535) or -10011 / -9995 for no value.
 */
object VehicleControlBridge {

    private const val SERVICE_NAME = "autoservice"
    private const val REPLY_SIZE = 1024

    // Front-wheel steering angle: property 0x2D000150 (SteeringAngleProvider), area 0x2D0, cmd 0x150.
    private const val STEER_AREA = 720
    private const val STEER_CMD = 336

    @Volatile
    private var handle = -1

    @Synchronized
    private fun serviceHandle(): Int {
        if (handle < 0 && RawBinderNative.INSTANCE.init()) {
            handle = RawBinderNative.INSTANCE.lookupService(SERVICE_NAME)
        }
        return handle
    }

    /** Sends area and cmd (little-endian, as a parcel) and returns the reply after its status word, or null. */
    private fun transact(code: Int, area: Int, cmd: Int): ByteBuffer? {
        val h = serviceHandle()
        if (h < 0) return null
        val data = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(area).putInt(cmd).array()
        val length = intArrayOf(data.size)
        val reply = ByteArray(REPLY_SIZE)
        if (RawBinderNative.INSTANCE.transact(h, code, data, length, reply) != 0) throw IllegalStateException("transact")
        val buf = ByteBuffer.wrap(reply, 0, length[0].coerceIn(0, REPLY_SIZE)).order(ByteOrder.LITTLE_ENDIAN)
        // The reply opens with the parcel's exception code; non-zero means the service refused.
        if (buf.remaining() < 4 || buf.getInt() != 0) throw IllegalStateException("reply")
        return buf
    }

    fun getInt(area: Int, cmd: Int): Int {
        return try {
            val buf = transact(VehicleConst.TRANSACT_GET_INT, area, cmd) ?: return VehicleConst.ERROR_NO_BINDER
            if (buf.remaining() < 4) VehicleConst.ERROR_TRANSACT_FAILED else buf.getInt()
        } catch (e: IllegalStateException) {
            VehicleConst.ERROR_TRANSACT_FAILED
        } catch (e: Throwable) {
            VehicleConst.ERROR_EXCEPTION
        }
    }

    fun getBuffer(area: Int, cmd: Int): ByteArray? {
        return try {
            val buf = transact(VehicleConst.TRANSACT_GET_BUFFER, area, cmd) ?: return null
            val len = buf.getInt()
            if (len < 0 || len > buf.remaining()) return null
            ByteArray(len).also { buf.get(it) }
        } catch (e: Throwable) {
            null
        }
    }

    fun getSteeringAngle(): Int = getInt(STEER_AREA, STEER_CMD)

    /** No area/cmd for the ACC mode is known here, so this answers "no value" (65535). */
    fun getAccMode(): Int = VehicleConst.INVALID_VALUE

    /** No pedal area/cmd is known here either: the snapshot holds no reading. */
    fun getAccelBrakeDeepness(): JSONObject = JSONObject()
}
