package com.fenvevia.ckzs

import android.app.ActivityThread
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.os.Looper
import com.fenvevia.ckzs.can.LockEventDetector
import org.json.JSONObject
import org.json.JSONArray
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CopyOnWriteArraySet

/**
 * The core service: a process of its own that the app launches over ADB (app_process, shell
 * uid). It reads the car's HAL through VehicleDataPoller and answers one JSON request per line
 * on 127.0.0.1:8889 with one reply line {"success":…,"data":…,"requestId":…}.
 */
object CoreService {

    private const val TAG = "CoreService"
    private const val PORT = 8889
    private const val POLL_INTERVAL_MS = 500L

    /** The system context of the service process (set by main). */
    @JvmStatic
    @Volatile
    var systemContext: Context? = null

    /** The context the HAL devices are created with. */
    class CoreContext(base: Context) : ContextWrapper(base)

    @Volatile
    private var server: ServerSocket? = null
    @Volatile
    private var pollThread: Thread? = null
    private val connections = CopyOnWriteArraySet<Socket>()

    /** Entry of the service process, started as `app_process /system/bin com.fenvevia.ckzs.CoreService`. */
    @JvmStatic
    fun main(args: Array<String>) {
        Looper.prepareMainLooper()
        val sc: Context = ActivityThread.systemMain().systemContext
        systemContext = sc
        start(sc)
        Looper.loop()
    }

    /** Creates the HAL devices on [context], polls them and serves port 8889 until stop(). */
    @Synchronized
    fun start(context: Context) {
        if (server != null) return
        CoreServiceProvider.coreContext = CoreContext(context)
        // The hidden class names come from the native library when it gives them; else the plain ones.
        VehicleDataPoller.initDeviceInstances(NativeShield.getHalClass(NativeShield.HAL_INSTRUMENT) != null)
        LockEventDetector.INSTANCE.init(context)
        LockEventDetector.INSTANCE.setLockListener { sendLockEvent("lock") }
        LockEventDetector.INSTANCE.setUnlockListener { sendLockEvent("unlock") }
        poll()
        val ss = ServerSocket()
        ss.reuseAddress = true
        ss.bind(InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT))
        server = ss
        Thread({ acceptLoop(ss) }, "CoreServiceAccept").apply { isDaemon = true; start() }
        pollThread = Thread({
            try {
                while (!Thread.currentThread().isInterrupted) {
                    Thread.sleep(POLL_INTERVAL_MS)
                    poll()
                }
            } catch (_: InterruptedException) {}
        }, "CoreServicePoll").apply { isDaemon = true; start() }
        L.i(TAG, "serving on 127.0.0.1:$PORT")
    }

    /** Closes the port, its connections and the poll thread; the cache is no longer fresh. */
    @Synchronized
    fun stop() {
        try { server?.close() } catch (_: Exception) {}
        server = null
        pollThread?.interrupt()
        pollThread = null
        for (s in connections) try { s.close() } catch (_: Exception) {}
        connections.clear()
        CoreServiceProvider.lastDataJson = ""
    }

    private fun poll() {
        val data = VehicleDataPoller.pollAllData()
        CoreServiceProvider.dataCache = data
        CoreServiceProvider.lastDataJson = data.toString()
        // The lock state goes in before the flash signal whose end it decides.
        data.optJSONObject("door")?.let { if (it.has("lockCarState")) LockEventDetector.INSTANCE.onLockStateChanged(it.optInt("lockCarState", -1)) }
        data.optJSONObject("light")?.let { if (it.has("turnLightFlash")) LockEventDetector.INSTANCE.onFlashStateChanged(it.optInt("turnLightFlash", -1)) }
    }

    /** A lock or unlock seen by LockEventDetector: the app's LockPlayReceiver plays its sound. */
    private fun sendLockEvent(eventType: String) {
        val context = CoreServiceProvider.coreContext ?: return
        context.sendBroadcast(Intent().setClassName("com.fenvevia.ckzs", "com.fenvevia.ckzs.LockPlayReceiver")
            .putExtra("event_type", eventType).putExtra("streamType", CarProfile.streamType))
    }

    private fun acceptLoop(ss: ServerSocket) {
        while (!ss.isClosed) {
            val socket = try { ss.accept() } catch (_: Exception) { return }
            // close() lets a blocked accept finish first: what it brings after stop() is refused.
            if (ss.isClosed) { socket.close(); return }
            connections.add(socket)
            Thread({ serve(socket) }, "CoreServiceClient").apply { isDaemon = true; start() }
        }
    }

    private fun serve(socket: Socket) {
        try {
            socket.use {
                val reader = BufferedReader(InputStreamReader(it.getInputStream(), Charsets.UTF_8))
                val out = it.getOutputStream()
                while (true) {
                    val line = reader.readLine() ?: break
                    if (line.isBlank()) continue
                    out.write((handle(line) + "\n").toByteArray(Charsets.UTF_8))
                    out.flush()
                }
            }
        } catch (_: Exception) {
        } finally {
            connections.remove(socket)
        }
    }

    /** One request line in, one reply line out. */
    private fun handle(line: String): String {
        val reply = JSONObject()
        try {
            val request = JSONObject(line)
            if (request.has("requestId")) reply.put("requestId", request.get("requestId"))
            val command = request.optString("command")
            val data: Any? = when (command) {
                "heartbeat" -> JSONObject().put("timestamp", System.currentTimeMillis())
                "subscribe", "getAllData" -> VehicleDataPoller.getAllData()
                "getVehicleStatusBar" -> VehicleDataPoller.getVehicleStatusBar()
                "getAcState" -> VehicleDataPoller.getAcState()
                "getAllTyrePressure", "getTyrePressure" -> VehicleDataPoller.getAllTyrePressure()
                "getDoorLockStatus", "getDoorState" -> VehicleDataPoller.getDoorState()
                "getTripInfo" -> VehicleDataPoller.getTripInfo()
                "getWindowState" -> VehicleDataPoller.getWindowState()
                "getLightState" -> VehicleDataPoller.getLightState()
                "getBrakeState" -> VehicleDataPoller.getBrakeState()
                "getChargingState" -> VehicleDataPoller.getChargingState()
                "getFaultCodes" -> VehicleDataPoller.getFaultCodes()
                "getVin" -> VehicleDataPoller.getVin()
                "getEnergyMode" -> VehicleDataPoller.getEnergyMode()
                "getFuelInfo" -> VehicleDataPoller.getFuelInfo()
                "getSafetyBelt" -> VehicleDataPoller.getSafetyBelt()
                "getSensor" -> VehicleDataPoller.getSensor()
                "getPM25" -> VehicleDataPoller.getPM25()
                "getTime" -> VehicleDataPoller.getTime()
                "getSetting" -> VehicleDataPoller.getSetting()
                "getSteeringAngle" -> VehicleDataPoller.getSteeringAngle()
                "getPowerState" -> VehicleDataPoller.getPowerState()
                "getAccelBrakeDeepness" -> VehicleDataPoller.getAccelBrakeDeepness()
                "getRadar" -> JSONArray(VehicleDataPoller.getRadarData())
                "setBodyworkProp" -> setBodyworkProp(request.getInt("mainId"), request.getInt("subId"), request.getInt("value"))
                else -> null
            }
            if (data == null) {
                reply.put("success", false)
                reply.put("message", "unknown command: $command")
            } else {
                reply.put("success", true)
                reply.put("data", data)
            }
        } catch (e: Exception) {
            reply.put("success", false)
            reply.put("message", e.toString())
        }
        return reply.toString()
    }

    /** bodywork set(mainId, subId, value) on the HAL; its result code comes back as "result". */
    private fun setBodyworkProp(mainId: Int, subId: Int, value: Int): JSONObject {
        val device = VehicleDataPoller.bodyworkDevice ?: throw IllegalStateException("no bodywork device")
        val set = ReflectHelper.INSTANCE.findMethodWithParams(
            device.javaClass, "set", Int::class.javaPrimitiveType!!, Int::class.javaPrimitiveType!!, Int::class.javaPrimitiveType!!
        ) ?: throw NoSuchMethodException("set(int,int,int)")
        return JSONObject().put("result", set.invoke(device, mainId, subId, value))
    }
}
