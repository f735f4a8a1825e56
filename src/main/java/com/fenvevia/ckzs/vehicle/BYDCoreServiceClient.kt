/*
 * Talks to a local JSON service on port 8889 with one request per connection: each request is a
 * JSON object with a command name and an increasing requestId, and each reply is read as a single
 * JSON object. sendCommand first tries a direct socket, then pipes the request into nc from a
 * shell, then runs the same nc command through AdbHelper, returning null when all of these fail.
 * The command getters and the heartbeat check are thin wrappers over it. subscribe sends one
 * subscribe request through AdbHelper and, on success, starts a daemon thread that polls
 * getAllData every second into latestData and the update listener until disconnect.
 */
package com.fenvevia.ckzs.vehicle

import com.fenvevia.ckzs.AdbHelper
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import org.json.JSONObject

class BYDCoreServiceClient {

    companion object {
        private const val PORT = 8889
    }

    /**
     * Shared by sendCommand and subscribe, so all requests from one client draw from one sequence:
     * the first becomes "req_1", the next "req_2".
     */
    private val requestId = java.util.concurrent.atomic.AtomicInteger()
    private var subscribeThread: Thread? = null
    /**
     * Volatile because the poll thread reads it while subscribe and disconnect write it from other
     * threads.
     */
    @Volatile private var subscribed = false
    private var onDataUpdate: ((JSONObject) -> Unit)? = null
    private var onPushEvent: ((JSONObject) -> Unit)? = null

    @Volatile var latestData: JSONObject? = null
        private set

    /**
     * The loop sleeps first, so the first getAllData goes out a second after subscribe; replies
     * without a data key and any failure are skipped and polling goes on. The update listener runs
     * on this poll thread, not on the caller's.
     */
    private fun startSubscribeListener() {
        subscribeThread = Thread {
            while (subscribed) {
                try {
                    Thread.sleep(1000)
                    val data = sendCommand("getAllData")
                    if (data != null && data.has("data")) {
                        latestData = data.getJSONObject("data")
                        onDataUpdate?.invoke(latestData!!)
                    }
                } catch (e: InterruptedException) {
                    // An interrupt from disconnect usually lands in sleep; if it lands elsewhere,
                    // the loop still ends once it sees that subscribed is false.
                    break
                } catch (e: Exception) {}
            }
        }
        subscribeThread?.setDaemon(true)
        subscribeThread?.setName("DataSubscribeThread")
        subscribeThread?.start()
    }

    /**
     * Runs the command through sh -c and reads stdout to end of stream before waiting for exit;
     * blank output and any exception both give null, which sendCommand treats as no reply.
     */
    private fun tryShellExec(command: String, timeoutMs: Long): String? {
        try {
            val process = Runtime.getRuntime().exec(arrayOf("sh", "-c", command))
            val reader = BufferedReader(InputStreamReader(process.getInputStream(), Charsets.UTF_8))
            val output = reader.readText().trim()
            process.waitFor()
            return if (output.isBlank()) null else output
        } catch (e: Exception) {
            return null
        }
    }

    /**
     * Opens nothing itself: it reports the same heartbeat check as isConnected.
     */
    fun connect(): Boolean {
        return isConnected()
    }

    fun disconnect() {
        // Clearing the flag before the interrupt lets the poll loop stop even when the interrupt
        // is absorbed elsewhere.
        subscribed = false
        subscribeThread?.interrupt()
        subscribeThread = null
    }

    fun getAcState(): JSONObject? {
        return sendCommand("getAcState")
    }

    fun getAllTyrePressure(): JSONObject? {
        return sendCommand("getAllTyrePressure")
    }

    fun getDoorLockStatus(): JSONObject? {
        return sendCommand("getDoorLockStatus")
    }

    fun getDoorState(): JSONObject? {
        return sendCommand("getDoorState")
    }

    fun getTripInfo(): JSONObject? {
        return sendCommand("getTripInfo")
    }

    fun getTyrePressure(): JSONObject? {
        return sendCommand("getTyrePressure")
    }

    fun getVehicleStatusBar(): JSONObject? {
        return sendCommand("getVehicleStatusBar")
    }

    /**
     * True only when a heartbeat reply parses and has success set to true; no reply, a missing
     * field or any other value gives false.
     */
    fun isConnected(): Boolean {
        var connected = false
        try {
            val response = sendCommand("heartbeat")
            if (response != null && response.optBoolean("success", false)) {
                connected = true
            }
        } catch (e: Exception) {
        }
        return connected
    }

    fun sendCommand(command: String, params: JSONObject? = null, timeoutMs: Long = 10000): JSONObject? {
        try {
            val request = JSONObject()
            request.put("command", command)
            request.put("requestId", "req_" + requestId.incrementAndGet())
            if (params != null) {
                // Params are copied after command and requestId, so a params key with either name
                // replaces that value.
                val iter = params.keys()
                while (iter.hasNext()) {
                    val key = iter.next()
                    request.put(key, params.get(key))
                }
            }

            val requestStr = request.toString()

            // Try direct socket
            var socket: Socket? = null
            try {
                socket = Socket()
                // Connecting and each read wait at most 3 seconds; shutdownOutput sends end of
                // stream after the request line.
                socket.connect(InetSocketAddress("127.0.0.1", PORT), 3000)
                socket.setSoTimeout(3000)
                val os: OutputStream = socket.getOutputStream()
                os.write((requestStr + "\n").toByteArray(Charsets.UTF_8))
                os.flush()
                socket.shutdownOutput()

                val reader = BufferedReader(InputStreamReader(socket.getInputStream(), Charsets.UTF_8))
                // Only the first reply line is parsed; a blank line, a read timeout or invalid
                // JSON falls through to the nc route.
                val response = reader.readLine()
                if (response != null && !response.isBlank()) {
                    val outerJson = response.trim()
                    return JSONObject(outerJson)
                }
            } catch (e: Exception) {
            } finally {
                try {
                    socket?.close()
                } catch (e: Exception) {
                }
            }

            // Try shell nc, then nc through ADB
            val escaped = requestStr.replace("'", "'\\''")
            // Each ' in the JSON becomes '\'' (close quote, escaped quote, reopen), so a value
            // it's is sent as 'it'\''s' and sh passes it to echo unchanged.
            val ncCmd = "echo '" + escaped + "' | nc -w 2 127.0.0.1 " + PORT
            var shellResponse = tryShellExec(ncCmd, timeoutMs)
            if (shellResponse == null) {
                val adb = AdbHelper.getInstance()
                // Without ADB authorization the call gives up with null rather than reporting an
                // error.
                if (!adb.isAuthorized()) {
                    return null
                }
                shellResponse = adb.executeCommand(ncCmd, timeoutMs)
            }
            if (shellResponse != null && !shellResponse.isBlank()) {
                val outerJson = shellResponse.trim()
                return JSONObject(outerJson)
            }

            return null
        } catch (e: Exception) {
            return null
        }
    }

    fun setOnDataUpdateListener(listener: (JSONObject) -> Unit) {
        onDataUpdate = listener
    }

    fun setOnPushEventListener(listener: (JSONObject) -> Unit) {
        onPushEvent = listener
    }

    /**
     * Returns true at once if already subscribed. The request goes only through AdbHelper, with nc
     * waiting up to 30 seconds and the ADB call allowed 35000 ms.
     */
    fun subscribe(): Boolean {
        if (subscribed) return true

        try {
            val request = JSONObject()
            request.put("command", "subscribe")
            request.put("requestId", "req_" + requestId.incrementAndGet())
            val requestStr = request.toString()
            val escaped = requestStr.replace("'", "'\\''")
            val ncCmd = "echo '" + escaped + "' | nc -w 30 127.0.0.1 " + PORT

            val adb = AdbHelper.getInstance()
            if (!adb.isAuthorized()) return false
            val response = adb.executeCommand(ncCmd, 35000L)
            if (response != null && !response.isBlank()) {
                val result = JSONObject(response.trim())
                // Only a reply with success true subscribes; the flag is set before the poll
                // thread starts, because its loop exits at once while the flag is false.
                if (result.optBoolean("success")) {
                    subscribed = true
                    if (result.has("data")) {
                        latestData = result.getJSONObject("data")
                        onDataUpdate?.invoke(latestData!!)
                    }
                    startSubscribeListener()
                    return true
                }
            }
        } catch (e: Exception) {
        }
        return false
    }
}
