package com.fenvevia.ckzs

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.InetSocketAddress
import java.net.Socket

/** One raw request line to the core service on 127.0.0.1:8889 and its reply line. */
object CoreServiceConnection {

    private const val HOST = "127.0.0.1"
    private const val PORT = 8889

    /** The reply line, or null when the service is down, times out or answers nothing. */
    fun sendRaw(json: String, timeoutMs: Int): String? {
        return try {
            Socket().use { socket ->
                socket.connect(InetSocketAddress(HOST, PORT), timeoutMs)
                socket.soTimeout = timeoutMs
                val out = socket.getOutputStream()
                out.write((json + "\n").toByteArray(Charsets.UTF_8))
                out.flush()
                val line = BufferedReader(InputStreamReader(socket.getInputStream(), Charsets.UTF_8)).readLine()
                if (line.isNullOrBlank()) null else line.trim()
            }
        } catch (e: Exception) {
            null
        }
    }
}
