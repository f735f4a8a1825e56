package com.fenvevia.ckzs

import android.content.Context
import dadb.AdbKeyPair
import dadb.AdbStream
import dadb.Dadb
import java.io.File
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit

/**
 * The app's ADB client to the device's own adbd on 127.0.0.1:5555 (dadb): the key pair is kept
 * in the app's files; the user allows it once ("allow USB debugging"), then shell commands run
 * with the shell uid.
 */
class AdbHelper private constructor() {

    /** Tells the screen how authorisation goes. */
    interface AuthCallback {
        fun onAuthRequested()
        fun onAuthSuccess()
        fun onAuthFailed(error: String)
    }

    companion object {
        private const val TAG = "AdbHelper"
        private const val HOST = "127.0.0.1"
        private const val PORT = 5555
        private const val CONNECT_TIMEOUT_MS = 5000

        @Volatile
        private var instance: AdbHelper? = null

        @JvmStatic
        fun getInstance(): AdbHelper = instance ?: synchronized(this) { instance ?: AdbHelper().also { instance = it } }
    }

    @Volatile
    var authCallback: AuthCallback? = null

    @Volatile
    private var dadb: Dadb? = null

    fun isAuthorized(): Boolean = dadb != null

    /**
     * Connects to adbd with the app's key (made on first use) and waits until the device accepts
     * it, then runs [onAuthorized]. Blocks: call it off the main thread.
     */
    fun init(context: Context, onAuthorized: () -> Unit) {
        try {
            val priv = File(context.filesDir, "adbkey")
            val pub = File(context.filesDir, "adbkey.pub")
            if (!priv.exists() || !pub.exists()) AdbKeyPair.generate(priv, pub)
            val keyPair = AdbKeyPair.read(priv, pub)
            authCallback?.onAuthRequested()
            val d = Dadb.create(HOST, PORT, keyPair, CONNECT_TIMEOUT_MS, 0)
            // The first stream opens the connection; adbd answers it once the key is allowed.
            d.open("shell:true").use { it.source.readUtf8() }
            dadb = d
            L.i(TAG, "authorized")
            authCallback?.onAuthSuccess()
            onAuthorized()
        } catch (e: Exception) {
            L.w(TAG, "init failed: $e")
            authCallback?.onAuthFailed(e.message ?: e.toString())
        }
    }

    /**
     * A shell stream whose output is read as the command writes it, or null without authorisation;
     * closing it ends the command.
     */
    fun openShell(cmd: String): AdbStream? = dadb?.open("shell:$cmd")

    /** The command's output, or null without authorisation, on error or after [timeoutMs]. */
    @JvmOverloads
    fun executeCommand(cmd: String, timeoutMs: Long = 10000L): String? {
        val d = dadb ?: return null
        var stream: AdbStream? = null
        val task = FutureTask {
            d.open("shell:$cmd").also { stream = it }.use { it.source.readUtf8() }
        }
        Thread(task, "AdbCommand").apply { isDaemon = true; start() }
        return try {
            task.get(timeoutMs, TimeUnit.MILLISECONDS)
        } catch (e: Exception) {
            L.w(TAG, "executeCommand failed: $cmd: $e")
            try { stream?.close() } catch (_: Exception) {}
            null
        }
    }
}
