/*
 * Plays a configured lock or unlock sound, or a given file, through MediaPlayer on the stream that
 * CarProfile names, with debouncing, a time-of-day quiet period and volume handling around each
 * clip. A public play call first passes a debounce check under playLock and stops any earlier
 * player. Outside the lock it checks the quiet period, resolves the file and hands off to
 * startPlayback. startPlayback saves the stream's level, mutes the stream, takes audio focus,
 * acquires the amp, raises the stream to maximum and registers its player in the shared active*
 * slot. Completion, error, a watchdog thread, a newer playback, interruptUnlockSound or
 * fadeOutStop releases that slot: whichever first claims it under playLock by setting
 * activeCleanedUp.
 */
package com.fenvevia.ckzs

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.PlaybackParams
import android.media.audiofx.LoudnessEnhancer

import java.io.File
import java.util.Calendar

import org.json.JSONObject

object DirectLockSoundPlayer {

    private const val TAG = "DirectLockSound"
    /**
     * The sound directory holds the JSON config, the DND snapshot and the append-only log.
     */
    private const val SOUND_DIR = "/sdcard/ckzs_sounds"
    private const val CONFIG_PATH = "$SOUND_DIR/lock_config.json"

    /**
     * These are the debounce state. The two public play methods write it only inside playLock, and
     * MIN_INTERVAL is the window in milliseconds.
     */
    private var lastPlayTime = 0L
    private var lastEventType = ""
    private const val MIN_INTERVAL = 3000L
    /**
     * This is set true only after MediaPlayer.start returns, and set false on every debounce pass,
     * on a same-event skip and on any playback failure. wasPlayedRecently reads it.
     */
    private var lastPlaySuccess = false

    /**
     * This lock guards the debounce fields and the active* slot. cleanupLocked and
     * stopActiveForNewPlayback expect the caller to already hold it.
     */
    private val playLock = Any()

    /**
     * This is the active slot. activeCleanedUp true means no player is owned, or the current one
     * has already been claimed for release. A saved index or volume of -1 means there is nothing
     * to restore.
     */
    @Volatile private var activeMediaPlayer: MediaPlayer? = null
    @Volatile private var activeEnhancer: LoudnessEnhancer? = null
    @Volatile private var activeCleanedUp = true
    @Volatile private var activeSavedStreamIdx = -1
    @Volatile private var activeSavedStreamVol = -1

    /**
     * This records whether either focus path in requestAudioFocus succeeded, so abandonAudioFocus
     * only undoes a request that was made.
     */
    @Volatile private var hasAudioFocus = false

    /**
     * Each message goes to the logger and is also appended with a millisecond timestamp. Write
     * failures are swallowed, so logging cannot throw into playback.
     */
    private fun fileLogD(msg: String) {
        L.d(TAG, msg)
        try {
            val file = File("/sdcard/ckzs_sounds/direct_lock.log")
            file.parentFile?.mkdirs()
            file.appendText("${System.currentTimeMillis()} $msg\n")
        } catch (e: Exception) {}
    }

    /**
     * A missing, empty or unparsable config gives an empty JSONObject rather than an exception, so
     * callers see absent keys and fall back to their defaults.
     */
    private fun readConfig(): JSONObject {
        return try {
            val file = File(CONFIG_PATH)
            if (file.exists() && file.canRead()) {
                JSONObject(file.readText())
            } else {
                // 无直接读取权限时通过 cat 读取
                try {
                    val process = Runtime.getRuntime().exec(arrayOf("cat", CONFIG_PATH))
                    val text = process.inputStream.bufferedReader().readText()
                    // The output has already been read to the end before waitFor, so the
                    // subprocess cannot block on a full pipe.
                    process.waitFor()
                    if (text.isNotEmpty()) JSONObject(text) else JSONObject()
                } catch (e: Exception) {
                    JSONObject()
                }
            }
        } catch (e: Exception) {
            fileLogD("readConfig error: ${e.message}")
            JSONObject()
        }
    }

    fun readConfigPublic(): JSONObject {
        return readConfig()
    }

    /**
     * A no-argument requestAudioNaviFocus declared on the runtime AudioManager class is tried
     * first, and calling it counts as holding focus whatever it returns. Only if that method is
     * absent or throws does the legacy request run, with no listener and transient gain, and focus
     * is then held only when it is granted.
     */
    private fun requestAudioFocus(am: AudioManager, streamIdx: Int) {
        try {
            val m = am.javaClass.declaredMethods.find {
                it.name == "requestAudioNaviFocus" && it.parameterTypes.isEmpty()
            }
            if (m != null) {
                m.isAccessible = true
                m.invoke(am)
                hasAudioFocus = true
                fileLogD("requestAudioNaviFocus: OK")
                return
            }
        } catch (e: Exception) {
            fileLogD("requestAudioNaviFocus failed: ${e.message}")
        }
        @Suppress("DEPRECATION")
        try {
            val result = am.requestAudioFocus(null, streamIdx, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
            hasAudioFocus = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
            fileLogD("requestAudioFocus(legacy): result=$result")
        } catch (e: Exception) {
            fileLogD("requestAudioFocus failed: ${e.message}")
        }
    }

    /**
     * This mirrors requestAudioFocus. If the hidden abandon method is absent or throws, the legacy
     * abandonAudioFocus runs. With no context or AudioManager it returns early and leaves
     * hasAudioFocus true.
     */
    private fun abandonAudioFocus() {
        if (!hasAudioFocus) return

        try {
            val ctx = CoreServiceProvider.coreContext ?: return
            val am = ctx.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return

            try {
                val m = am.javaClass.declaredMethods.find {
                    it.name == "abandonAudioNaviFocus" && it.parameterTypes.isEmpty()
                }
                if (m != null) {
                    m.isAccessible = true
                    m.invoke(am)
                    hasAudioFocus = false
                    fileLogD("abandonAudioNaviFocus: done")
                    return
                }
            } catch (e: Exception) {
            }

            // 兜底
            @Suppress("DEPRECATION")
            am.abandonAudioFocus(null)
            hasAudioFocus = false
            fileLogD("abandonAudioFocus: done")
        } catch (e: Exception) {
            fileLogD("abandonAudioFocus failed: ${e.message}")
        }
    }

    /**
     * The debounce applies only to a repeat of the same event type. A lock at t followed by an
     * unlock at t+1000 ms both play, while a lock at t followed by a lock at t+2000 ms is skipped.
     * A skip also clears lastPlaySuccess.
     */
    fun playLockSound(eventType: String) {
        synchronized(playLock) {
            val now = System.currentTimeMillis()
            if (eventType == lastEventType && now - lastPlayTime < MIN_INTERVAL) {
                fileLogD("playLockSound: same event debounce skip (eventType=$eventType, diff=${now - lastPlayTime})")
                lastPlaySuccess = false
                return
            }

            // The earlier player is stopped inside the same lock hold as the new timestamp, so two
            // concurrent calls cannot both pass the debounce check and overlap.
            stopActiveForNewPlayback()

            // The time is stamped before the DND, config and file checks. An event skipped by any
            // of them still opens a new debounce window.
            lastPlayTime = System.currentTimeMillis()
            lastEventType = eventType
            lastPlaySuccess = false
        }

        try {
            if (isInDndPeriod()) {
                fileLogD("playLockSound: DND period, skip")
                return
            }

            val config = readConfig()
            // Any event type other than "lock" reads the unlock_sound entry.
            val soundKey = if (eventType == "lock") "lock_sound" else "unlock_sound"
            val soundUri = config.optString(soundKey, "")
            // The gain goes to LoudnessEnhancer.setTargetGain, which takes millibels. The default
            // 0 means no enhancer is attached.
            val gain = config.optInt("gain", 0)

            fileLogD("playLockSound: soundKey=$soundKey soundFile=$soundUri gain=$gain")

            if (soundUri.isEmpty()) {
                fileLogD("playLockSound: no sound file, skip")
                return
            }

            val streamType = CarProfile.streamType
            startPlayback(soundUri, streamType, gain, eventType)
        } catch (e: Exception) {
            fileLogD("playLockSound error: ${e.message}")
        }
    }

    /**
     * Unlike playLockSound, this debounce ignores the event type: any playback stamped within 3000
     * ms blocks it. A skip leaves lastPlaySuccess untouched.
     */
    fun playSoundFileDirect(path: String, gain: Int) {
        synchronized(playLock) {
            val now = System.currentTimeMillis()
            if (now - lastPlayTime < MIN_INTERVAL) {
                fileLogD("playSoundFileDirect: debounce skip, path=$path")
                return
            }

            stopActiveForNewPlayback()

            lastPlayTime = System.currentTimeMillis()
            lastEventType = "direct"
            lastPlaySuccess = false
        }

        try {
            if (isInDndPeriod()) {
                fileLogD("playSoundFileDirect: DND period, skip")
                return
            }

            val file = java.io.File(path)
            if (!file.exists()) {
                fileLogD("playSoundFileDirect: file not found: $path")
                return
            }

            val streamType = CarProfile.streamType
            startPlayback(path, streamType, gain, "direct")
        } catch (e: Exception) {
            fileLogD("playSoundFileDirect error: ${e.message}")
        }
    }

    /**
     * The caller holds playLock. This only releases the player, enhancer, amp and focus.
     * activeSavedStreamIdx and activeSavedStreamVol stay set, so the next startPlayback skips its
     * save and keeps the level recorded by the earlier playback rather than reading the stream
     * while it is still at maximum.
     */
    private fun stopActiveForNewPlayback() {
        val oldPlayer = activeMediaPlayer
        val oldEnhancer = activeEnhancer
        if (oldPlayer != null && !activeCleanedUp) {
            fileLogD("stopActiveForNewPlayback: stopping previous MediaPlayer")
            activeCleanedUp = true
            try { oldPlayer.setVolume(0f, 0f) } catch (e: Exception) {}
            try { oldEnhancer?.setEnabled(false); oldEnhancer?.release() } catch (e: Exception) {}
            try { oldPlayer.stop(); oldPlayer.release() } catch (e: Exception) {}
            activeMediaPlayer = null
            activeEnhancer = null
            ExteriorAmpController.releaseAmp()
            abandonAudioFocus()
        }
    }

    /**
     * This is a second saved level, separate from the active slot. gSaveVolume sets it and
     * gRestoreVolume takes and clears it.
     */
    @Volatile private var gSavedStreamType = -1
    @Volatile private var gSavedVolume = -1
    private val gVolLock = Any()

    /**
     * The level a saved volume is restored to: a value of 0 or max, or none saved, is restored as
     * 3. With max 15, 8 restores to 8 and 15 restores to 3.
     */
    private fun restoreLevel(saved: Int, max: Int): Int = if (saved > 0 && saved < max) saved else 3

    /**
     * The pair is read and reset under gVolLock before it is used, so only the first of several
     * restore calls applies it, and later calls find -1 and return.
     */
    private fun gRestoreVolume(am: AudioManager?) {
        synchronized(gVolLock) {
            val streamType = gSavedStreamType
            val volume = gSavedVolume
            gSavedStreamType = -1
            gSavedVolume = -1
            if (streamType < 0 || am == null) return
            try {
                val maxVol = am.getStreamMaxVolume(streamType)
                val restoreVol = restoreLevel(volume, maxVol)
                fileLogD("gRestoreVolume: sVol=$volume maxVol=$maxVol restoreTo=$restoreVol")
                am.setStreamVolume(streamType, restoreVol, 0)
            } catch (e: Exception) {}
        }
    }

    /**
     * Only the first save sticks until a restore. If 8 is saved and a later call passes 15 before
     * gRestoreVolume runs, 8 is kept.
     */
    private fun gSaveVolume(streamType: Int, volume: Int) {
        synchronized(gVolLock) {
            if (gSavedVolume < 0) {
                gSavedStreamType = streamType
                gSavedVolume = volume
            }
        }
    }

    /**
     * The volume, focus and amp steps run before the player exists. Any exception from here on is
     * caught below, and the resources already taken are undone there.
     */
    private fun startPlayback(path: String, streamType: Int, gain: Int, eventType: String = "") {
        var mp: MediaPlayer? = null
        var enh: LoudnessEnhancer? = null
        var registered = false
        try {
            val ctx = CoreServiceProvider.coreContext
            fileLogD("startPlayback: start, coreContext=${ctx}, eventType=$eventType")
            val am = ctx?.getSystemService(Context.AUDIO_SERVICE) as? AudioManager

            fileLogD("startPlayback: streamType=$streamType, am=$am, eventType=$eventType")

            if (am != null) {
                synchronized(playLock) {
                    activeSavedStreamIdx = streamType
                    // A level is recorded only when none is pending restore. A reading of 0 or of
                    // the maximum is re-read once after 200 ms. If it is still 0 or the maximum, 3
                    // is stored locally and nothing is saved globally. With max 15, a reading of 8
                    // saves 8 in both places, and two readings of 15 store 3.
                    if (activeSavedStreamVol < 0) {
                        val maxVol = am.getStreamMaxVolume(streamType)
                        var vol = am.getStreamVolume(streamType)
                        var retries = 0
                        while ((vol == 0 || vol == maxVol) && retries < 1) {
                            Thread.sleep(200)
                            vol = am.getStreamVolume(streamType)
                            retries++
                        }
                        if (vol > 0 && vol < maxVol) {
                            activeSavedStreamVol = vol
                            gSaveVolume(streamType, vol)
                            fileLogD("startPlayback: savedVol=$vol (waited ${retries * 200}ms)")
                        } else {
                            activeSavedStreamVol = 3
                            fileLogD("startPlayback: vol invalid (vol=$vol maxVol=$maxVol), use default 3")
                        }
                    }
                }

                val maxVol = am.getStreamMaxVolume(streamType)
                val savedVol = synchronized(playLock) { activeSavedStreamVol }
                fileLogD("startPlayback: savedVol=$savedVol, maxVol=$maxVol")

                // savedVol is always 3 or more at this point, so the stream is muted before focus
                // and the amp are taken. It is set to maximum only after acquireAmp.
                if (savedVol > 0) {
                    am.setStreamVolume(streamType, 0, 0)
                    fileLogD("startPlayback: muted stream")
                }

                requestAudioFocus(am, streamType)
            } else {
                fileLogD("startPlayback: no AudioManager (shell process), skip focus/volume")
                // With no AudioManager, the slot carries no stream, so cleanupLocked skips the
                // volume restore for this playback.
                synchronized(playLock) {
                    activeSavedStreamIdx = -1
                    activeSavedStreamVol = -1
                }
            }

            fileLogD("startPlayback: acquiring amp")
            ExteriorAmpController.acquireAmp()

            if (am != null) {
                val vol = am.getStreamMaxVolume(streamType)
                if (vol > 0) {
                    am.setStreamVolume(streamType, vol, 0)
                    fileLogD("startPlayback: set volume to max ($vol) for playback")
                }
            }

            mp = MediaPlayer()
            val attrs = buildAudioAttributes(streamType)
            fileLogD("startPlayback: attrs=$attrs, setDataSource $path")
            // The attributes are applied before setDataSource, because MediaPlayer accepts them
            // only in the idle state.
            mp.setAudioAttributes(attrs)
            mp.setDataSource(path)
            mp.setVolume(1.0f, 1.0f)

            // The enhancer attaches to this player's audio session. If creating it fails, playback
            // continues without it.
            if (gain > 0) {
                try {
                    enh = LoudnessEnhancer(mp.audioSessionId)
                    enh.setEnabled(true)
                    enh.setTargetGain(gain)
                    fileLogD("startPlayback: LoudnessEnhancer gain=$gain")
                } catch (e: Exception) {
                    fileLogD("startPlayback: LoudnessEnhancer failed: ${e.message}")
                    enh = null
                }
            } else {
                fileLogD("startPlayback: LoudnessEnhancer disabled, gain=0")
            }

            // The player is registered only when the slot is empty and unclaimed. Otherwise it
            // still plays, but the callbacks and watchdog below act only on the player currently
            // held in the slot.
            synchronized(playLock) {
                if (activeCleanedUp && activeMediaPlayer == null) {
                    activeMediaPlayer = mp
                    activeEnhancer = enh
                    activeCleanedUp = false
                    registered = true
                }
            }

            // The activeCleanedUp and identity checks stop a second release when fadeOutStop, the
            // watchdog or a newer playback has already claimed this player.
            mp.setOnCompletionListener {
                fileLogD("startPlayback: onCompletion")
                synchronized(playLock) {
                    if (!activeCleanedUp && mp === activeMediaPlayer) {
                        cleanupLocked()
                    }
                }
            }

            mp.setOnErrorListener { p, what, extra ->
                fileLogD("startPlayback: onError")
                synchronized(playLock) {
                    if (!activeCleanedUp && p === activeMediaPlayer) {
                        cleanupLocked()
                    }
                }
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                true
            }

            fileLogD("startPlayback: calling prepare")
            // prepare is synchronous and blocks this thread until the file is ready. An unreadable
            // or unsupported file throws into the catch below.
            mp.prepare()
            fileLogD("startPlayback: calling start")
            mp.start()
            lastPlaySuccess = true
            fileLogD("startPlayback: started, lastPlaySuccess=true")

            val watchMp = mp
            val duration = try { watchMp.duration } catch (_: Exception) { 0 }
            // duration is -1 when it is unknown, and an exception gives 0, so both fall back to
            // 15000 ms. A 1200 ms clip gets a 4200 ms watchdog.
            val watchTimeout = if (duration > 0) duration + 3000 else 15000
            // This is a daemon thread, so it does not keep the process alive. It cleans up only if
            // the same player still holds the slot and has not been claimed.
            Thread {
                try {
                    Thread.sleep(watchTimeout.toLong())
                    synchronized(playLock) {
                        if (!activeCleanedUp && watchMp === activeMediaPlayer) {
                            fileLogD("startPlayback: timeout cleanup (onCompletion not called after ${watchTimeout}ms)")
                            cleanupLocked()
                        }
                    }
                } catch (_: InterruptedException) {}
            }.apply { name = "LockSound-Watch"; isDaemon = true }.start()
        } catch (e: Exception) {
            fileLogD("startPlayback error: ${e.message}")
            lastPlaySuccess = false
            synchronized(playLock) {
                // If the failure happened before mp was created while no player was active, both
                // are null and the full cleanup runs, including volume restore. A failure before
                // registration while no player is active (a missing or unsupported file) also gets
                // the full cleanup after the local objects, since this playback took the focus and
                // raised the volume. Otherwise only the local objects and the amp are released.
                if (mp === activeMediaPlayer) {
                    cleanupLocked()
                } else {
                    try { enh?.setEnabled(false); enh?.release() } catch (_: Exception) {}
                    try { mp?.stop(); mp?.release() } catch (_: Exception) {}
                    if (!registered && activeMediaPlayer == null) cleanupLocked() else ExteriorAmpController.releaseAmp()
                }
            }
        }
    }

    /**
     * The caller holds playLock. The player, enhancer, amp and focus are released at once. The
     * volume restore runs on a separate thread after 200 ms, and only if no new player has
     * registered by then. With max 15, a saved 8 restores to 8 and the default 3 restores to 3.
     */
    private fun cleanupLocked() {
        val mp = activeMediaPlayer
        val enh = activeEnhancer
        try { enh?.setEnabled(false); enh?.release() } catch (e: Exception) {}
        try { mp?.stop(); mp?.release() } catch (e: Exception) {}
        activeMediaPlayer = null
        activeEnhancer = null
        activeCleanedUp = true
        ExteriorAmpController.releaseAmp()
        abandonAudioFocus()
        val idx = activeSavedStreamIdx
        val vol = activeSavedStreamVol
        activeSavedStreamIdx = -1
        activeSavedStreamVol = -1
        if (idx >= 0) {
            Thread {
                try {
                    val ctx = CoreServiceProvider.coreContext
                    val am = ctx?.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
                    if (am != null) {
                        Thread.sleep(200)
                        // This check is made without the lock. A playback that registered during
                        // the 200 ms keeps its maximum volume.
                        if (activeMediaPlayer == null) {
                            val maxVol = am.getStreamMaxVolume(idx)
                            // gRestoreVolume then applies the global saved value, if any.
                            val saveVol = restoreLevel(vol, maxVol)
                            am.setStreamVolume(idx, saveVol, 0)
                            gRestoreVolume(am)
                            fileLogD("cleanupLocked: restored volume to $saveVol (sVol=$vol, maxVol=$maxVol)")
                        }
                    }
                } catch (e: Exception) {}
            }.start()
        }
    }

    /**
     * A non-negative stream type becomes a legacy stream type. A negative one, or a failure in
     * setLegacyStreamType, gives media usage with sonification content.
     */
    private fun buildAudioAttributes(streamType: Int): AudioAttributes {
        val builder = AudioAttributes.Builder()

        try {
            if (streamType >= 0) {
                builder.setLegacyStreamType(streamType)
            } else {
                builder.setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            }
        } catch (e: Exception) {
            builder.setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        }

        val attrs = builder.build()
        // Attributes for any stream other than CarProfile's are returned as built.
        if (streamType != CarProfile.streamType) return attrs

        try {
            // Each of the three private fields is overwritten independently, only when
            // NativeShield returns a non-negative value. A failure in one does not affect the
            // others.
            val flags = NativeShield.getAudioFlags()
            if (flags >= 0) {
                val f = attrs.javaClass.getDeclaredField("mFlags")
                f.isAccessible = true
                f.setInt(attrs, flags)
            }
        } catch (_: Exception) {}

        try {
            val ct = NativeShield.getContentType()
            if (ct >= 0) {
                val f = attrs.javaClass.getDeclaredField("mContentType")
                f.isAccessible = true
                f.setInt(attrs, ct)
            }
        } catch (_: Exception) {}

        try {
            val usage = NativeShield.getUsage()
            if (usage >= 0) {
                val f = attrs.javaClass.getDeclaredField("mUsage")
                f.isAccessible = true
                f.setInt(attrs, usage)
            }
        } catch (_: Exception) {}

        return attrs
    }

    /**
     * This is true only if the last stamped playback actually started and less than 5000 ms have
     * passed. A start at t reads true at t+4000 and false at t+5000.
     */
    fun wasPlayedRecently(): Boolean {
        val now = System.currentTimeMillis()
        return lastPlaySuccess && (now - lastPlayTime) < 5000
    }

    /**
     * DND counts as enabled if either SharedPreferences or the file fallback says so. A null
     * context falls straight to the file. Any exception returns false, so the sound plays.
     */
    internal fun isInDndPeriod(): Boolean {
        try {
            val ctx = CoreServiceProvider.coreContext
            val enabled = ctx?.getSharedPreferences("ckzs", Context.MODE_PRIVATE)?.getBoolean("dnd_enabled", false) ?: false
            if (!enabled && !readDndPrefBool("dnd_enabled", false)) {
                fileLogD("isInDndPeriod: DND disabled")
                return false
            }

            val calendar = Calendar.getInstance()
            val nowMin = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE)

            var startHour = ctx?.getSharedPreferences("ckzs", Context.MODE_PRIVATE)?.getInt("dnd_start_hour", 22) ?: 22
            var startMin = ctx?.getSharedPreferences("ckzs", Context.MODE_PRIVATE)?.getInt("dnd_start_min", 0) ?: 0
            var endHour = ctx?.getSharedPreferences("ckzs", Context.MODE_PRIVATE)?.getInt("dnd_end_hour", 7) ?: 7
            var endMin = ctx?.getSharedPreferences("ckzs", Context.MODE_PRIVATE)?.getInt("dnd_end_min", 0) ?: 0

            // The file values are consulted only when all four preference values equal their
            // defaults, whether unset or really 22:00 to 07:00. A missing file returns the same
            // defaults, so nothing changes.
            if (startHour == 22 && startMin == 0 && endHour == 7 && endMin == 0) {
                startHour = readDndPrefInt("dnd_start_hour", 22)
                startMin = readDndPrefInt("dnd_start_min", 0)
                endHour = readDndPrefInt("dnd_end_hour", 7)
                endMin = readDndPrefInt("dnd_end_min", 0)
            }

            val startTime = startHour * 60 + startMin
            val endTime = endHour * 60 + endMin

            // Both ends of the window count. For 22:00 to 07:00, start 1320 and end 420 take the
            // wrap branch: 23:30 (1410) and 07:00 (420) are inside, and 07:01 (421) is outside.
            // For 09:00 to 17:00 the plain range is used.
            val inDnd = if (startTime <= endTime) {
                nowMin in startTime..endTime
            } else {
                nowMin >= startTime || nowMin <= endTime
            }

            fileLogD("isInDndPeriod: now=$nowMin start=$startTime end=$endTime, result=$inDnd")
            return inDnd
        } catch (e: Exception) {
            fileLogD("isInDndPeriod error: ${e.message}")
            return false
        }
    }

    /**
     * Only the literal "true" enables DND. Any other found value is false, and the default applies
     * only when no value is found.
     */
    private fun readDndPrefBool(key: String, default: Boolean): Boolean {
        try {
            val value = readDndPrefFromFile(key)
            if (value != null) return value == "true"
        } catch (_: Exception) {}
        return default
    }

    /**
     * A found value that is not a number gives the default.
     */
    private fun readDndPrefInt(key: String, default: Int): Int {
        try {
            val value = readDndPrefFromFile(key)
            if (value != null) return value.toIntOrNull() ?: default
        } catch (_: Exception) {}
        return default
    }

    /**
     * A key with no JSON mapping returns null at once, without trying the XML. A missing file, a
     * parse error or an absent mapped key moves on to the preference XML.
     */
    private fun readDndPrefFromFile(key: String): String? {
        try {
            val configFile = File("/sdcard/ckzs_sounds/dnd_config.json")
            fileLogD("readDndPrefFromFile: key=$key exists=${configFile.exists()} path=${configFile.absolutePath}")
            if (configFile.exists()) {
                val text = configFile.readText()
                fileLogD("readDndPrefFromFile: json content=$text")
                val snap = JSONObject(text)
                val jsonKey = mapOf(
                    "dnd_enabled" to "enabled",
                    "dnd_start_hour" to "start_hour",
                    "dnd_start_min" to "start_min",
                    "dnd_end_hour" to "end_hour",
                    "dnd_end_min" to "end_min"
                )[key] ?: return null
                if (snap.has(jsonKey)) {
                    val value = snap.get(jsonKey).toString()
                    fileLogD("readDndPrefFromFile: key=$key jsonKey=$jsonKey value=$value")
                    return value
                } else {
                    fileLogD("readDndPrefFromFile: key=$key jsonKey=$jsonKey NOT FOUND in json")
                }
            }
        } catch (e: Exception) {
            fileLogD("readDndPrefFromFile json error: ${e.message}")
        }
        for (path in listOf("/data/data/com.fenvevia.ckzs/shared_prefs/ckzs.xml", "/data/user/0/com.fenvevia.ckzs/shared_prefs/ckzs.xml")) {
            try {
                val file = File(path)
                if (file.exists()) {
                    val xml = file.readText()
                    // This matches the name-and-value attribute form that SharedPreferences XML
                    // uses for boolean and int entries. String entries keep their value as element
                    // text and do not match. The first path with a match wins.
                    val regex = Regex("name=\"$key\"\\s+value=\"([^\"]*)\"")
                    val match = regex.find(xml)
                    if (match != null) return match.groupValues[1]
                }
            } catch (_: Exception) {}
        }
        return null
    }

    /**
     * lastEventType is read before the lock is taken. The fade acts only when the last event was
     * an unlock and an unclaimed player holds the slot. The slot is not claimed until the fade
     * ends.
     */
    fun interruptUnlockSound() {
        if (lastEventType != "unlock") return

        synchronized(playLock) {
            if (activeCleanedUp) return
            val mp = activeMediaPlayer ?: return

            fileLogD("interruptUnlockSound: door opened during unlock sound, fading out")

            Thread {
                try {
                    // The clip is sped up to four times while keeping its pitch, and then the
                    // volume drops by 0.1 every 20 ms. That is about ten steps, roughly 200 ms. An
                    // interrupt ends the fade early.
                    mp.setPlaybackParams(PlaybackParams().setSpeed(4.0f).setPitch(1.0f))
                    fileLogD("interruptUnlockSound: playback speed increased to 4x")
                } catch (e: Exception) {
                    fileLogD("interruptUnlockSound: failed to set playback speed: ${e.message}")
                }

                var volume = 1.0f
                val step = 0.1f
                val interval = 20L

                while (volume > 0) {
                    volume -= step
                    if (volume < 0) volume = 0f
                    try {
                        mp.setVolume(volume, volume)
                        fileLogD("interruptUnlockSound: volume lowered to $volume")
                    } catch (e: Exception) {
                        fileLogD("interruptUnlockSound: failed to set volume: ${e.message}")
                    }
                    try {
                        Thread.sleep(interval)
                    } catch (_: InterruptedException) {
                        break
                    }
                }

                try {
                    // The completion listener is detached first, so this player's onCompletion can
                    // no longer run cleanupLocked.
                    mp.setOnCompletionListener(null)
                    mp.stop()
                    mp.release()
                    fileLogD("interruptUnlockSound: media player stopped")
                } catch (e: Exception) {
                    fileLogD("interruptUnlockSound: error stopping media player: ${e.message}")
                }

                val idx: Int
                val vol: Int
                synchronized(playLock) {
                    // A new sound or the clip's own completion may have released this player, with
                    // its amp, focus and volume, during the fade. What the slot holds now is not
                    // this thread's to clear.
                    if (activeCleanedUp || mp !== activeMediaPlayer) return@Thread
                    activeMediaPlayer = null
                    activeEnhancer = null
                    activeCleanedUp = true
                    idx = activeSavedStreamIdx
                    vol = activeSavedStreamVol
                    activeSavedStreamIdx = -1
                    activeSavedStreamVol = -1
                }

                ExteriorAmpController.releaseAmp()
                abandonAudioFocus()

                val ctx = CoreServiceProvider.coreContext
                val am = ctx?.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
                // The stream is muted, then after 150 ms set to the level saved at start. With max
                // 15, a saved 8 becomes 8, and after that the global saved value is applied if one
                // exists.
                if (idx >= 0 && am != null) {
                    try {
                        Thread.sleep(200)
                        am.setStreamVolume(idx, 0, 0)
                        Thread.sleep(150)
                        // As in cleanupLocked, so a stream with no global save is not left at 0.
                        am.setStreamVolume(idx, restoreLevel(vol, am.getStreamMaxVolume(idx)), 0)
                        gRestoreVolume(am)
                        fileLogD("interruptUnlockSound: restored volume after fade-out")
                    } catch (_: Exception) {}
                }

                fileLogD("interruptUnlockSound: unlock sound fade-out completed")
            }.apply {
                name = "UnlockSound-FadeOut"
                isDaemon = true
            }.start()
        }
    }

    /**
     * Setting activeCleanedUp under the lock claims this player. Callbacks, the watchdog and
     * stopActiveForNewPlayback then leave it to the fade thread. The slot and the saved volume are
     * taken at once, so a sound started during the fade registers its own player and saves its own
     * volume.
     */
    fun fadeOutStop() {
        // The slot is read without the lock to return early, then checked again under playLock
        // before it is claimed.
        val mp = activeMediaPlayer ?: return
        val savedVol: Int
        synchronized(playLock) {
            if (activeCleanedUp || mp !== activeMediaPlayer) return
            activeCleanedUp = true
            activeMediaPlayer = null
            activeEnhancer = null
            savedVol = activeSavedStreamVol
            activeSavedStreamIdx = -1
            activeSavedStreamVol = -1
        }
        // Before a sound started during the fade can request its own.
        abandonAudioFocus()

        // The restore below targets CarProfile's current stream, not the index saved in the slot.
        val streamIdx = CarProfile.streamType

        try {
            mp.setPlaybackParams(PlaybackParams().setSpeed(4.0f).setPitch(1.0f))
        } catch (e: Exception) {}

        val ctx = CoreServiceProvider.coreContext
        val am = ctx?.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        fileLogD("fadeOutStop: naviStream=$streamIdx am=${am != null}")

        // The volume falls by 0.2 every 30 ms, about five steps or roughly 150 ms, and is then
        // forced to exactly 0 before the player stops.
        Thread {
            var volume = 1.0f
            val step = 0.2f
            val interval = 30L

            while (volume > 0) {
                volume -= step
                try {
                    mp.setVolume(volume, volume)
                } catch (e: Exception) {}
                try { Thread.sleep(interval) } catch (e: Exception) {}
            }

            try { mp.setVolume(0f, 0f) } catch (e: Exception) {}

            try { mp.setOnCompletionListener(null) } catch (e: Exception) {}
            try {
                mp.stop()
                mp.release()
            } catch (e: Exception) {}

            ExteriorAmpController.releaseAmp()

            // Restoration waits one second and is skipped if OutsidePlayService is playing or a
            // new player has registered. In that case the saved level is dropped and the global
            // save stays pending.
            if (streamIdx >= 0) {
                try { Thread.sleep(1000) } catch (e: Exception) {}
                if (OutsidePlayService.isPlaying() || activeMediaPlayer != null) {
                    fileLogD("fadeOutStop: 1s后有新播放，跳过恢复")
                    return@Thread
                }
                try {
                    val ctx2 = CoreServiceProvider.coreContext
                    val am2 = ctx2?.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
                    if (am2 != null) {
                        val max = am2.getStreamMaxVolume(streamIdx)
                        val curVol = am2.getStreamVolume(streamIdx)
                        // As in cleanupLocked: the level saved at the start, then the global saved
                        // value.
                        val restoreVol = restoreLevel(savedVol, max)
                        am2.setStreamVolume(streamIdx, restoreVol, 0)
                        gRestoreVolume(am2)
                        fileLogD("fadeOutStop: 1s后无新播放，恢复导航音量 $curVol->$restoreVol")
                    }
                } catch (e: Exception) {
                    fileLogD("fadeOutStop: 恢复失败 ${e.message}")
                }
            }
        }.start()
    }

}
