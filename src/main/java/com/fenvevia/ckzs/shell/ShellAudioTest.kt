/*
 * Runs as a standalone main entry that checks, step by step, whether this process can play a
 * sound. It first gets a system Context through reflection on ActivityThread. It then sets the
 * volume of stream 15, requests audio focus for it and plays a file through a MediaPlayer tagged
 * with that stream. Every step prints its outcome to stdout, and most steps catch their own
 * exceptions so later steps still run. The MediaPlayer is built on a separate HandlerThread so its
 * callbacks can fire, while the main thread blocks on a latch until preparation ends.
 */
package com.fenvevia.ckzs.shell

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import java.util.concurrent.CountDownLatch
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit

/**
 * Tests whether audio playback works from the shell process.
 */
class ShellAudioTest {
    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            // Declared outside the try so the final catch can release a player that was created
            // before a later step threw.
            var player: MediaPlayer? = null
            try {
                println("=== ShellAudioTest started ===")

                // Gives this thread a main Looper without ever calling Looper.loop(); if a main
                // Looper is already prepared this throws and the outer catch ends the run.
                Looper.prepareMainLooper()

                // Get system context
                var systemContext: Context? = null
                try {
                    val atClass = Class.forName("android.app.ActivityThread")
                    val m = atClass.getMethod("systemMain")
                    // systemMain is static, so it is invoked with a null receiver; the as? cast
                    // below turns a non-Context result into null, which sends control to the
                    // fallback.
                    val r = m.invoke(null)
                    systemContext = r as? Context
                    println("Got systemMain context: ${systemContext?.packageName}")
                } catch (e: Exception) {
                    println("systemMain failed: ${e.message}")
                }

                // The fallback runs only when the first attempt threw or gave no Context; it asks
                // the current ActivityThread, which may be null, for its system Context.
                if (systemContext == null) {
                    try {
                        val atClass = Class.forName("android.app.ActivityThread")
                        val cm = atClass.getMethod("currentActivityThread")
                        val at = cm.invoke(null)
                        if (at != null) {
                            val gm = atClass.getMethod("getSystemContext")
                            systemContext = gm.invoke(at) as? Context
                            println("Got systemContext from currentActivityThread: ${systemContext?.packageName}")
                        }
                    } catch (e: Exception) {
                        println("currentActivityThread failed: ${e.message}")
                    }
                }

                if (systemContext == null) {
                    println("Cannot get any context, exiting")
                    return
                }

                // "audio" is the value of Context.AUDIO_SERVICE; a null or non-AudioManager result
                // makes this cast throw, which ends in the outer catch.
                val audioManager = systemContext.getSystemService("audio") as AudioManager
                println("AudioManager obtained, class: ${audioManager.javaClass.name}")

                // Check if shell package is accessible
                try {
                    // Only logs whether the lookup succeeds; no later step depends on it.
                    val packageInfo = systemContext.packageManager.getPackageInfo("com.android.shell", 0)
                    println("Shell package: ${packageInfo.packageName}")
                } catch (e: Exception) {
                    println("Shell package check: ${e.message}")
                }

                // Test 1: setStreamVolume(15)
                try {
                    val maxVol = audioManager.getStreamMaxVolume(15)
                    // Sets the stream to its own reported maximum with flags 0, so a stream whose
                    // maximum is 7 ends at 7 with no volume UI requested.
                    audioManager.setStreamVolume(15, maxVol, 0)
                    println("setStreamVolume(15, $maxVol) OK")
                } catch (e: Exception) {
                    println("setStreamVolume(15) FAIL: ${e.message}")
                }

                // Test 2: requestAudioFocus(15) through the first matching hidden overload
                try {
                    // declaredMethods includes non-public overloads and returns them in no set
                    // order. The loop stops after the first name match with two or three
                    // parameters.
                    val methods = audioManager.javaClass.declaredMethods
                    for (m in methods) {
                        // An invoke that throws, for example on mismatched argument types, jumps
                        // to the catch below, so no later overload is tried; if no overload
                        // matches, nothing is printed.
                        if (m.name == "requestAudioFocus" && m.parameterTypes.size >= 2) {
                            m.isAccessible = true
                            when (m.parameterTypes.size) {
                                2 -> m.invoke(audioManager, 15, 2)
                                3 -> m.invoke(audioManager, null, 15, 2)
                                else -> continue
                            }
                            println("requestAudioFocus(15) OK via ${m.name}")
                            break
                        }
                    }
                } catch (e: Exception) {
                    println("requestAudioFocus(15) FAIL: ${e.message}")
                }

                // Test 3: Create MediaPlayer with setAudioAttributes(streamType=15)
                // Made on a looping thread, since its listeners run on the looper of the thread
                // that creates it and the main looper here is prepared but never looped.
                val looperThread = HandlerThread("ShellAudioTest").apply { isDaemon = true; start() }
                // The FutureTask runs the constructor on the HandlerThread, and get() blocks until
                // it returns; a constructor exception reaches the outer catch wrapped in
                // ExecutionException. The thread is a daemon, so it does not keep the process
                // alive after main returns.
                val mp = FutureTask { MediaPlayer() }.also { Handler(looperThread.looper).post(it) }.get()
                player = mp

                try {
                    val attrs = AudioAttributes.Builder()
                        .setLegacyStreamType(15)
                        .setFlags(131072)
                        .build()
                    mp.setAudioAttributes(attrs)
                    println("setAudioAttributes(15, 0x20000) OK")
                } catch (e: Exception) {
                    println("setAudioAttributes FAIL: ${e.message}")
                    // If the attributes are rejected, the legacy stream type is tried instead, and
                    // its own failure is ignored.
                    try { mp.setAudioStreamType(15) } catch (e2: Exception) {}
                }

                // A missing or unreadable file throws here, and the outer catch then releases the
                // player.
                mp.setDataSource("/sdcard/ckzs_sounds/effect_comity.ogg")

                // Log the subtitle controller, if any
                try {
                    // Purely diagnostic: any reflection failure is swallowed and playback
                    // continues.
                    val getStc = MediaPlayer::class.java.getDeclaredMethod("getSubtitleController")
                    getStc.isAccessible = true
                    val stc = getStc.invoke(mp)
                    if (stc != null) println("SubtitleController: ${stc.javaClass.name}")
                } catch (e: Exception) {}

                val latch = CountDownLatch(1)
                // Written by the listeners on the HandlerThread; because countDown happens before
                // await returns, that write is visible to this thread.
                var error: Exception? = null

                mp.setOnPreparedListener { latch.countDown() }
                mp.setOnErrorListener { _, _, _ ->
                    error = RuntimeException("Prepare error")
                    latch.countDown()
                    // Returning true marks the error as handled, so the completion listener is not
                    // also called for it.
                    true
                }
                mp.prepareAsync()
                println("prepareAsync called, waiting...")
                // Waits at most 10 seconds for either callback; no callback by then is a failure.
                if (!latch.await(10, TimeUnit.SECONDS)) error = RuntimeException("Prepare timed out")

                // Covers both an error callback and a timeout; the player is released here because
                // this return skips the outer catch.
                if (error != null) {
                    println("Prepare failed: ${error!!.message}")
                    mp.release()
                    return
                }
                println("Prepared OK")

                mp.start()
                println("=== Playback started from SHELL process! ===")
                // Playback is cut off after a fixed six seconds whatever the clip's length, since
                // release stops it.
                Thread.sleep(6000)
                mp.release()
                println("Playback finished")

            } catch (e: Exception) {
                println("ERROR: ${e.message}")
                e.printStackTrace()
                try { player?.release() } catch (_: Exception) {}
            }
        }
    }
}
