package com.fenvevia.ckzs.vehicle

import com.fenvevia.ckzs.AdbHelper
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import q1.c_2

/**
 * Talks to a local service on port 8889. Each command tries a direct socket first, then nc from a
 * shell, then nc through ADB. Public calls return null or false instead of throwing.
 */
class BYDCoreServiceClient {

    companion object {
        private const val PORT = 8889
    }

    private var requestId = 0
    private var subscribeThread: Thread? = null
    private var subscribed = false
    private var onDataUpdate: ((c_2) -> Unit)? = null
    private var onPushEvent: ((c_2) -> Unit)? = null

    var latestData: c_2? = null
        private set

    /**
     * Polls getAllData once a second while subscribed. The daemon thread never keeps the JVM
     * alive. Other exceptions are swallowed so polling continues, and an interrupt during sleep
     * ends the loop.
     */
    private fun startSubscribeListener() {
        subscribeThread = Thread {
            while (subscribed) {
                try {
                    Thread.sleep(1000)
                    val data = sendCommand("getAllData")
                    if (data != null && data.m("data")) {
                        latestData = data.j("data")
                        onDataUpdate?.invoke(latestData!!)
                    }
                } catch (e: InterruptedException) {
                    break
                } catch (e: Exception) {}
            }
        }
        subscribeThread?.setDaemon(true)
        subscribeThread?.setName("DataSubscribeThread")
        subscribeThread?.start()
    }

    /**
     * All output is read before waitFor so the child cannot stall on a full pipe. Blank output or
     * any exception gives null.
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
     * Opens nothing itself; it only reports the heartbeat result.
     */
    fun connect(): Boolean {
        return isConnected()
    }

    fun disconnect() {
        // Clearing the flag ends the loop at its next check, and interrupt cuts the current sleep
        // short.
        subscribed = false
        subscribeThread?.interrupt()
        subscribeThread = null
    }

    fun getAcState(): c_2? {
        return sendCommand("getAcState")
    }

    fun getAllTyrePressure(): c_2? {
        return sendCommand("getAllTyrePressure")
    }

    fun getDoorLockStatus(): c_2? {
        return sendCommand("getDoorLockStatus")
    }

    fun getDoorState(): c_2? {
        return sendCommand("getDoorState")
    }

    fun getTripInfo(): c_2? {
        return sendCommand("getTripInfo")
    }

    fun getTyrePressure(): c_2? {
        return sendCommand("getTyrePressure")
    }

    fun getVehicleStatusBar(): c_2? {
        return sendCommand("getVehicleStatusBar")
    }

    fun isConnected(): Boolean {
        var connected = false
        try {
            val response = sendCommand("heartbeat")
            // Connected only when the heartbeat reply has success set to true.
            if (response != null && response.y("success", false)) {
                connected = true
            }
        } catch (e: Exception) {
        }
        return connected
    }

    fun sendCommand(command: String, params: c_2? = null, timeoutMs: Long = 10000): c_2? {
        try {
            // subscribe shares this counter, so ids keep rising across both calls; for example,
            // the third request is labelled "req_3".
            requestId++
            val request = c_2()
            request.Q("command", command)
            request.Q("requestId", "req_" + requestId)
            if (params != null) {
                val iter = params.s()
                while (iter.hasNext()) {
                    val key = iter.next()
                    request.Q(key, params.c(key))
                }
            }

            val requestStr = request.toString()

            // Try direct socket
            var socket: Socket? = null
            try {
                socket = Socket()
                // Connect and read each time out after 3 seconds. shutdownOutput sends
                // end-of-stream so the server knows the request is complete. Only the first reply
                // line is used.
                socket.connect(InetSocketAddress("127.0.0.1", PORT), 3000)
                socket.setSoTimeout(3000)
                val os: OutputStream = socket.getOutputStream()
                os.write((requestStr + "\n").toByteArray(Charsets.UTF_8))
                os.flush()
                socket.shutdownOutput()

                val reader = BufferedReader(InputStreamReader(socket.getInputStream(), Charsets.UTF_8))
                val response = reader.readLine()
                if (response != null && !response.isBlank()) {
                    val outerJson = response.trim()
                    return c_2(outerJson)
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
            val ncCmd = "echo '" + escaped + "' | nc -w 2 127.0.0.1 " + PORT
            var shellResponse = tryShellExec(ncCmd, timeoutMs)
            // ADB is used only when the shell nc gives nothing. Without ADB authorization the
            // command yields null.
            if (shellResponse == null) {
                val adb = AdbHelper.getInstance()
                if (!adb.isAuthorized()) {
                    return null
                }
                shellResponse = adb.executeCommand(ncCmd, timeoutMs)
            }
            if (shellResponse != null && !shellResponse.isBlank()) {
                val outerJson = shellResponse.trim()
                return c_2(outerJson)
            }

            return null
        } catch (e: Exception) {
            return null
        }
    }

    fun setOnDataUpdateListener(listener: (c_2) -> Unit) {
        onDataUpdate = listener
    }

    fun setOnPushEventListener(listener: (c_2) -> Unit) {
        onPushEvent = listener
    }

    fun subscribe(): Boolean {
        // Repeat calls while subscribed return true without sending another request.
        if (subscribed) return true

        try {
            requestId++
            val request = c_2()
            request.Q("command", "subscribe")
            request.Q("requestId", "req_" + requestId)
            val requestStr = request.toString()
            val escaped = requestStr.replace("'", "'\\''")
            // nc waits up to 30 seconds, below the 35 second ADB timeout, so nc ends first.
            val ncCmd = "echo '" + escaped + "' | nc -w 30 127.0.0.1 " + PORT

            val adb = AdbHelper.getInstance()
            if (!adb.isAuthorized()) return false
            val response = adb.executeCommand(ncCmd, 35000L)
            if (response != null && !response.isBlank()) {
                val result = c_2(response.trim())
                if (result.x("success")) {
                    // The flag is set before the thread starts because the loop exits at once
                    // while it is false.
                    subscribed = true
                    if (result.m("data")) {
                        latestData = result.j("data")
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
