/*
 * Sends text and sound clips to an exterior speaker and runs a live microphone-to-speaker loop.
 * speak either finds a matching clip and hands it to a playback service by intent, or sends a
 * voice broadcast intent that first calls initOutsideAudioChannel. That method requests focus for
 * stream 15, sets it to full volume, unmutes it and forces routing, all through reflection. Device
 * objects come from VehicleDataPoller and the context from CoreServiceProvider, and most entry
 * points return false or do nothing when the one they need is null. The realtime loop is shared by
 * startRealtimeSpeak, its worker thread and stopRealtimeSpeak through one volatile flag.
 */
package com.fenvevia.ckzs

import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.util.Log
import java.io.File

/**
 * 音频控制器
 * 接管: 车外喊话、音频通道通用化、音频焦点获取
 */
object CoreAudioController {
    /**
     * Set by initOutsideAudioChannel and read by the realtime worker's teardown to restore stream
     * 15's volume; it stays null until the first init that finds a context.
     */
    private var outsideAudioManager: Any? = null
    /**
     * stopSpeak stops and releases this player and then always resets the field to null, even if
     * stop or release throws.
     */
    private var outsideMediaPlayer: MediaPlayer? = null
    /**
     * Assigned only after recording starts, and cleared by the worker thread after it releases the
     * recorder.
     */
    private var realtimeAudioRecord: AudioRecord? = null
    private var realtimeAudioTrack: AudioTrack? = null
    /**
     * Volatile so the worker thread sees the false written by stopRealtimeSpeak and leaves its
     * read loop; startRealtimeSpeak also checks it so a second loop is never started while one
     * runs.
     */
    @Volatile private var realtimeSpeaking = false

    /**
     * findSoundFile walks this map in insertion order, which mapOf keeps, so when text holds
     * several keywords the earliest entry whose file exists wins. For example, text containing
     * both 猫猫 and 狗狗 plays effect_cat.ogg if that file is present.
     */
    private val soundFileMap: Map<String, String> = mapOf(
        "礼让行人" to "effect_comity.ogg",
        "感谢礼让" to "effect_reply_comity.ogg",
        "生日快乐" to "effect_hb.ogg",
        "万事如意" to "effect_he.ogg",
        "放鞭炮" to "effect_firecrackers.ogg",
        "猫猫" to "effect_cat.ogg",
        "狗狗" to "effect_dog.ogg",
        "鸭子" to "effect_duck.ogg",
        "飞鸟" to "effect_bird.ogg",
        "公主请上车" to "effect_get_in_the_car.ogg",
        "吹哨" to "effect_whistle.ogg",
        "炸裂" to "effect_fart.ogg"
    )

    /**
     * findSoundFile and playSoundFile check that files exist here, but playOutsideAudio forwards
     * only the bare file name to the service.
     */
    private const val SOUND_DIR = "/sdcard/ckzs_sounds"

    /**
     * Returns true only when the reflected setChannel(int) call returns a non-null value; a null
     * return, a missing method or any thrown exception all give false.
     */
    fun setAudioChannel(channelType: Int): Boolean {
        val ad = VehicleDataPoller.audioDevice ?: return false
        return try {
            val method = ad.javaClass.getDeclaredMethod("setChannel", Int::class.javaPrimitiveType)
            method.isAccessible = true
            if (method.invoke(ad, channelType) != null) { true }
            else { false }
        } catch (e: Exception) { false }
    }

    /**
     * Same contract as setAudioChannel, applied to setKaraokeMode(int): true only on a non-null
     * return value.
     */
    fun setAudioKaraokeMode(mode: Int): Boolean {
        val ad = VehicleDataPoller.audioDevice ?: return false
        return try {
            val method = ad.javaClass.getDeclaredMethod("setKaraokeMode", Int::class.javaPrimitiveType)
            method.isAccessible = true
            if (method.invoke(ad, mode) != null) { true }
            else { false }
        } catch (e: Exception) { false }
    }

    /**
     * Runs a fixed sequence of independent try blocks, so a missing hidden method in one step
     * never skips the later ones. The steps are focus request, full volume, unmute, abandoning
     * focus if music is playing, forcing the volume-control stream, and forcing routing. It
     * returns before any step if the context or audio service is null.
     */
    fun initOutsideAudioChannel() {
        val am: Any = try {
            val ctx = CoreServiceProvider.coreContext ?: return
            // The manager is stored before any reflection is attempted, so the realtime teardown
            // can use it even if every later step fails.
            outsideAudioManager = ctx.getSystemService(Context.AUDIO_SERVICE)
            outsideAudioManager ?: return
        } catch (e: Exception) { return }
        val amClass = am.javaClass
        // This stream type is also used as the literal 15 in requestNaviAudioFocus and in the
        // realtime AudioTrack attributes.
        val STREAM_BT_NAVI = 15
        try {
            for (m in amClass.declaredMethods) {
                // The 2-parameter overload takes (stream, duration) and the 3-parameter one takes
                // (listener, stream, duration). Only the first match with two or three parameters
                // in declaredMethods order is called.
                if (m.name == "requestAudioFocus" && m.parameterTypes.size >= 2) {
                    m.isAccessible = true
                    val params = m.parameterTypes
                    if (params.size == 2) {
                        m.invoke(am, STREAM_BT_NAVI, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                    } else if (params.size == 3) {
                        m.invoke(am, null, STREAM_BT_NAVI, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                    } else continue
                    break
                }
            }
        } catch (e: Exception) {}
        try {
            val maxMethod = amClass.getMethod("getStreamMaxVolume", Int::class.javaPrimitiveType)
            // If the reflected call does not return an Int, the cast yields null and the maximum
            // falls back to 15.
            val maxVol = maxMethod.invoke(am, STREAM_BT_NAVI) as? Int ?: 15
            val setMethod = amClass.getMethod("setStreamVolume", Int::class.javaPrimitiveType, Int::class.javaPrimitiveType, Int::class.javaPrimitiveType)
            setMethod.invoke(am, STREAM_BT_NAVI, maxVol, 0)
        } catch (e: Exception) {}
        try {
            for (m in amClass.declaredMethods) {
                // Only the first two-parameter setStreamMute in declaredMethods order is called,
                // with false to unmute.
                if (m.name == "setStreamMute" && m.parameterTypes.size == 2) {
                    m.isAccessible = true
                    m.invoke(am, STREAM_BT_NAVI, false)
                    break
                }
            }
        } catch (e: Exception) {}
        try {
            // When music is active, the first abandonAudioFocus overload with at least one
            // parameter receives a single null argument. An overload that expects more arguments
            // throws, and the surrounding catch swallows that.
            val isActive = amClass.getMethod("isMusicActive").invoke(am) as? Boolean ?: false
            if (isActive) {
                for (m in amClass.declaredMethods) {
                    if (m.name == "abandonAudioFocus" && m.parameterTypes.size >= 1) {
                        m.isAccessible = true
                        m.invoke(am, *arrayOf<Any?>(null))
                        break
                    }
                }
            }
        } catch (e: Exception) {}
        try {
            val setForce = amClass.getDeclaredMethod("setForceVolumeControlStream", Int::class.javaPrimitiveType)
            setForce.isAccessible = true
            setForce.invoke(am, STREAM_BT_NAVI)
        } catch (e: Exception) {}
        try {
            // The outside-broadcast switch runs before the AudioSystem lookup, so it still happens
            // if that class or setForceUse is unavailable.
            setVoiceBroadcastOutsideCar(true)
            val audioSystemClass = Class.forName("android.media.AudioSystem")
            val setForceUse = audioSystemClass.getDeclaredMethod("setForceUse", Int::class.javaPrimitiveType, Int::class.javaPrimitiveType)
            setForceUse.isAccessible = true
            val FORCE_USES = intArrayOf(0, 1, 2, 3, 5, 6)
            val FORCE_DEVICES = intArrayOf(10, 11, 12, 13)
            // Tries all 6 × 4 = 24 use/device pairs, each in its own try so one rejected pair does
            // not stop the rest.
            for (use in FORCE_USES) {
                for (device in FORCE_DEVICES) {
                    try { setForceUse.invoke(null, use, device) } catch (e: Exception) {}
                }
            }
        } catch (e: Exception) {}
    }

    /**
     * The hidden no-argument method counts as success once it is invoked without throwing,
     * whatever it returns. The fallback asks for transient focus (duration 2) on stream 15 with no
     * listener and is true only when the result equals AUDIOFOCUS_REQUEST_GRANTED (1).
     */
    fun requestNaviAudioFocus(): Boolean {
        return try {
            val context = CoreServiceProvider.coreContext ?: return false
            val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return false
            val method = audioManager.javaClass.declaredMethods.find { it.name == "requestAudioNaviFocus" && it.parameterTypes.isEmpty() }
            if (method != null) {
                method.isAccessible = true
                method.invoke(audioManager)
                L.d("CoreService", "requestNaviAudioFocus: OK via reflection")
                return true
            }
            L.d("CoreService", "requestNaviAudioFocus: no requestAudioNaviFocus method, use standard")
            val result = audioManager.requestAudioFocus(null, 15, 2)
            result == 1
        } catch (e: Exception) {
            L.e("CoreService", "requestNaviAudioFocus error: ${e.message}")
            false
        }
    }

    /**
     * Mirrors requestNaviAudioFocus, but the standard fallback reports true whenever
     * abandonAudioFocus(null) returns without throwing, whatever its result code.
     */
    fun abandonNaviAudioFocus(): Boolean {
        return try {
            val context = CoreServiceProvider.coreContext ?: return false
            val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return false
            val method = audioManager.javaClass.declaredMethods.find { it.name == "abandonAudioNaviFocus" && it.parameterTypes.isEmpty() }
            if (method != null) {
                method.isAccessible = true
                method.invoke(audioManager)
                L.d("CoreService", "abandonNaviAudioFocus: OK via reflection")
                return true
            }
            audioManager.abandonAudioFocus(null)
            true
        } catch (e: Exception) {
            L.e("CoreService", "abandonNaviAudioFocus error: ${e.message}")
            false
        }
    }

    /**
     * A keyword that matches but whose file is missing is skipped and the search goes on; null
     * means no matching keyword had an existing file.
     */
    private fun findSoundFile(text: String): String? {
        for ((keyword, filename) in soundFileMap) {
            if (text.contains(keyword)) {
                val path = "$SOUND_DIR/$filename"
                if (File(path).exists()) return path
            }
        }
        return null
    }

    private fun speakByBroadcast(text: String): Boolean {
        return try {
            val context = CoreServiceProvider.coreContext ?: return false
            // The output channel is set up again on every call, so each utterance repeats the
            // whole reflection sequence.
            initOutsideAudioChannel()
            // Adds the 车外 prefix and a space only when it is missing, so "你好" becomes "车外 你好",
            // while text containing 车外 anywhere is sent as is.
            val label: String = if (!text.contains("车外")) {
                "车外 $text"
            } else {
                text
            }
            val intent = Intent("com.intent.action.Voice_self_From_Screen")
            intent.putExtra("Scrren_ViewText", label)
            context.sendBroadcast(intent)
            // True means the broadcast was sent, not that any receiver handled it.
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Works in three stages and then broadcasts. Bodywork methods whose names match get 1/0 or
     * true/false, then setIntValue writes a list of codes, then matching settings-device methods
     * are called. A null context returns before any stage.
     */
    fun setVoiceBroadcastOutsideCar(enable: Boolean): Unit {
        try {
            val context = CoreServiceProvider.coreContext ?: return
            val bodyworkDevice = VehicleDataPoller.bodyworkDevice
            if (bodyworkDevice != null) {
                val clazz = bodyworkDevice.javaClass
                for (m in clazz.declaredMethods) {
                    val name = m.name
                    if (name.contains("VoiceBroadcast", true) ||
                        name.contains("OutsideCar", true) ||
                        name.contains("OutsideVoice", true) ||
                        name.contains("PASpeaker", true) ||
                        name.contains("CarHorn", true) ||
                        name.contains("ExternalSpeaker", true)
                    ) {
                        val ptCount = m.parameterTypes.size
                        // Only single-parameter methods taking a primitive int or boolean are
                        // invoked; other parameter types and counts are passed over silently.
                        if (ptCount == 1) {
                            val pt = m.parameterTypes[0]
                            m.isAccessible = true
                            try {
                                if (pt == Int::class.javaPrimitiveType) {
                                    m.invoke(bodyworkDevice, if (enable) 1 else 0)
                                } else if (pt == Boolean::class.javaPrimitiveType) {
                                    m.invoke(bodyworkDevice, enable)
                                }
                            } catch (e: Exception) {}
                        }
                    }
                }
                for (m in clazz.declaredMethods) {
                    if (m.name == "setIntValue" && m.parameterTypes.size == 2) {
                        m.isAccessible = true
                        // All fifteen codes get 1 or 0, each in its own try so a rejected code
                        // does not stop the rest; only the first two-parameter setIntValue is
                        // used.
                        val codes = intArrayOf(1324576784, 1324576785, 1324576786, 1342177280, 1342177281, 1342177282, 268435456, 268435457, 268435458, 536870912, 536870913, 536870914, 1073741824, 1073741825, 1073741826)
                        for (code in codes) {
                            try { m.invoke(bodyworkDevice, code, if (enable) 1 else 0) } catch (e: Exception) {}
                        }
                        break
                    }
                }
            }
            // This stage runs whether or not bodyworkDevice is null.
            try {
                val settingClass = Class.forName("android.hardware.bydauto.setting.BYDAutoSettingDevice")
                val getInstance = settingClass.getMethod("getInstance", Context::class.java)
                val settingDevice = getInstance.invoke(null, context)
                if (settingDevice != null) {
                    for (m in settingClass.declaredMethods) {
                        val n = m.name
                        if (n.contains("Voice", true) ||
                            n.contains("Outside", true) ||
                            n.contains("Broadcast", true) ||
                            n.contains("Horn", true) ||
                            n.contains("PA", true)
                        ) {
                            val ptCount = m.parameterTypes.size
                            // Only zero-parameter methods are invoked here, so the enable value
                            // never reaches this stage.
                            if (ptCount == 0) {
                                try {
                                    m.isAccessible = true
                                    m.invoke(settingDevice)
                                } catch (e: Exception) {}
                            }
                        }
                    }
                }
            } catch (e: Exception) {}
            // The broadcast is sent even when neither device stage found a matching method.
            val intent = Intent("com.intent.action.Voice_self_From_Screen")
            intent.putExtra("Scrren_ViewText", "车外")
            intent.putExtra("outside", enable)
            context.sendBroadcast(intent)
        } catch (e: Exception) {
        }
    }

    /**
     * Starts a service in this app's own package and sends only the name after the last '/'. For
     * example, /sdcard/ckzs_sounds/effect_cat.ogg is sent as effect_cat.ogg, together with
     * CarProfile.streamType.
     */
    fun playOutsideAudio(filePath: String): Boolean {
        return try {
            val fileName = filePath.substringAfterLast("/")
            val context = CoreServiceProvider.coreContext ?: return false
            val intent = Intent("com.fenvevia.ckzs.ACTION_PLAY_OUTSIDE")
            intent.setPackage("com.fenvevia.ckzs")
            intent.putExtra("file", fileName)
            intent.putExtra("streamType", CarProfile.streamType)
            // If startForegroundService throws, startService is tried; true means an intent was
            // dispatched, not that playback began.
            try { context.startForegroundService(intent) } catch (e: Exception) { context.startService(intent) }
            true
        } catch (e: Exception) {
            Log.e("CoreService", "playOutsideAudio FAIL: ${e.message}")
            false
        }
    }

    fun playSoundFile(file: String): Boolean {
        // An empty name is rejected before a path is built, because it would otherwise point at
        // the directory itself.
        if (file.isEmpty()) return false
        val path = "$SOUND_DIR/$file"
        if (!File(path).exists()) return false
        return playOutsideAudio(path)
    }

    private fun speakOutside(text: String): Boolean {
        val soundFile = findSoundFile(text)
        // A matching clip takes priority; the voice broadcast is used only when no clip file
        // exists for the text.
        if (soundFile != null) return playOutsideAudio(soundFile)
        return speakByBroadcast(text)
    }

    fun speak(text: String, outside: Boolean): Boolean {
        if (text.isEmpty()) return false
        return try {
            if (CoreServiceProvider.coreContext == null) return false
            // Both branches end in speakByBroadcast, which prefixes 车外 and sets up the outside
            // channel, so outside only decides whether a clip lookup happens first.
            if (outside) speakOutside(text) else speakByBroadcast(text)
        } catch (e: Exception) { false }
    }

    /**
     * Tries four independent routes: karaoke mode, channel, three postEvent calls and three
     * reflected set calls. It returns true if any single route completes without throwing, and the
     * same three (id, area, value) triples are sent through both event routes.
     */
    fun setExteriorSpeaker(enable: Boolean): Boolean {
        val ad = VehicleDataPoller.audioDevice ?: return false
        var success = false
        try {
            val m = ad.javaClass.getDeclaredMethod("setKaraokeMode", Int::class.javaPrimitiveType)
            m.isAccessible = true
            m.invoke(ad, if (enable) 3 else 1)
            success = true
        } catch (e: Exception) {}
        try {
            val m = ad.javaClass.getDeclaredMethod("setChannel", Int::class.javaPrimitiveType)
            m.isAccessible = true
            m.invoke(ad, if (enable) 2 else 1)
            success = true
        } catch (e: Exception) {}
        try {
            val bydDeviceClass = Class.forName("android.hardware.bydauto.special.BYDAutoSpecialDevice")
            val getInstance = bydDeviceClass.getDeclaredMethod("getInstance", Context::class.java)
            val bydInstance = getInstance.invoke(null, CoreServiceProvider.coreContext)
            if (bydInstance != null) {
                val bydEventValueClass = Class.forName("android.hardware.bydauto.BYDAutoEventValue")
                for (cm in bydDeviceClass.declaredMethods) { }
                val postEvent = bydDeviceClass.getDeclaredMethod("postEvent", Int::class.javaPrimitiveType, Int::class.javaPrimitiveType, Int::class.javaPrimitiveType, Any::class.java)
                postEvent.isAccessible = true
                postEvent.invoke(bydInstance, 449, 14, if (enable) 1 else 0, null)
                postEvent.invoke(bydInstance, 433, 67, if (enable) 1 else 0, null)
                postEvent.invoke(bydInstance, 850, 4150, if (enable) 1 else 0, null)
                success = true
            }
        } catch (e: Exception) {}
        try {
            // The class is looked up by the name NativeShield.getHalClass(20) returns, and its set
            // method is invoked on the audio device object.
            val setMethod = Class.forName(NativeShield.getHalClass(20)).getDeclaredMethod("set", Int::class.javaPrimitiveType, Int::class.javaPrimitiveType, Int::class.javaPrimitiveType)
            setMethod.isAccessible = true
            setMethod.invoke(ad, 449, 14, if (enable) 1 else 0)
            setMethod.invoke(ad, 433, 67, if (enable) 1 else 0)
            setMethod.invoke(ad, 850, 4150, if (enable) 1 else 0)
            success = true
        } catch (e: Exception) {}
        return success
    }

    fun stopSpeak() {
        try {
            outsideMediaPlayer?.stop()
            outsideMediaPlayer?.release()
        } catch (e: Exception) {}
        outsideMediaPlayer = null
    }

    /**
     * Returns true at once if a loop is already running. It sets up the outside channel and then
     * blocks the calling thread for 300 ms before opening the recorder and track.
     */
    fun startRealtimeSpeak(): Boolean {
        if (realtimeSpeaking) return true
        return try {
            initOutsideAudioChannel()
            Thread.sleep(300)
            val sampleRate = 48000
            val channelIn = AudioFormat.CHANNEL_IN_STEREO
            val channelOut = AudioFormat.CHANNEL_OUT_STEREO
            val encoding = AudioFormat.ENCODING_PCM_16BIT
            val bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelIn, encoding)
            // Only ERROR_BAD_VALUE is checked before the size is doubled and used for both the
            // recorder and the track buffers.
            if (bufferSize == AudioRecord.ERROR_BAD_VALUE) return false
            val recordBufferSize = bufferSize * 2
            val record = AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, sampleRate, channelIn, encoding, recordBufferSize)
            val track = AudioTrack.Builder()
                .setAudioAttributes(AudioAttributes.Builder()
                    .setLegacyStreamType(15)
                    .setFlags(131072)
                    .build())
                .setAudioFormat(AudioFormat.Builder()
                    .setEncoding(encoding)
                    .setSampleRate(sampleRate)
                    .setChannelMask(channelOut)
                    .build())
                .setBufferSizeInBytes(recordBufferSize)
                .setTransferMode(AudioTrack.MODE_STREAM)
                .build()
            track.setVolume(AudioTrack.getMaxVolume())
            record.startRecording()
            track.play()
            realtimeAudioRecord = record
            realtimeAudioTrack = track
            // Held until the worker's teardown releases it.
            ExteriorAmpController.acquireAmp()
            // The flag is set before the thread starts, so the loop condition holds on its first
            // check.
            realtimeSpeaking = true
            Thread {
                // bufferSize is in bytes and each 16-bit sample is two bytes, so a minimum of 3840
                // bytes gives 1920 shorts per read.
                val buffer = ShortArray(bufferSize / 2)
                while (realtimeSpeaking) {
                    val read = record.read(buffer, 0, buffer.size)
                    // Reads of zero or less are dropped, and the loop keeps polling until the flag
                    // is cleared.
                    if (read > 0) track.write(buffer, 0, read)
                }
                // Teardown order: release the devices, clear the fields, release the amplifier,
                // abandon navigation focus, then set stream 15 back to its maximum volume.
                try { record.stop(); record.release() } catch (e: Exception) {}
                try { track.stop(); track.release() } catch (e: Exception) {}
                realtimeAudioRecord = null
                realtimeAudioTrack = null
                ExteriorAmpController.releaseAmp(); abandonNaviAudioFocus()
                try {
                    val mgr = (outsideAudioManager as? AudioManager)
                    val maxVol = mgr?.getStreamMaxVolume(15) ?: 0
                    if (maxVol > 0) mgr?.setStreamVolume(15, maxVol, 0)
                } catch (e: Exception) {}
            }.start()
            true
        } catch (e: Exception) { false }
    }

    /**
     * Only clears the flag; the worker finishes its current read and tears down asynchronously, so
     * the fields stay set for a short time after this returns.
     */
    fun stopRealtimeSpeak() { realtimeSpeaking = false }
}
