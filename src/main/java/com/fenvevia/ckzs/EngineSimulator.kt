/*
 * Plays a synthetic engine sound by mixing looped 16-bit stereo WAV layers into an AudioTrack,
 * with each layer's volume and playback rate read from curves keyed to the ratio of rpm to maxRPM.
 * The WAVs and config.json sit in one directory on shared storage. ensureSoundsInstalled can fill
 * that directory from zip entries under a fixed prefix in an APK found by file name, and
 * loadConfig parses the config into layers. start loads PCM on an init thread, opens the track,
 * then runs a main-looper runnable that eases rpm toward targetRPM and a daemon thread that mixes
 * and writes buffers until stop clears the running flags.
 */
package com.fenvevia.ckzs

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.os.Handler
import android.os.Looper
import android.util.Log
import org.json.JSONObject
import org.json.JSONArray
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.ZipFile

/**
 * Layer-based engine simulator.
 * Uses config.json + WAV samples from the engine sounds directory for PCM mixing.
 */
class EngineSimulator(private val context: Context) {

    companion object {
        private const val TAG = "EngineSim"
        private const val SAMPLE_RATE = 44100
        private const val CHANNELS = 2
        /**
         * Frames per mix pass. The output buffer holds BUFFER_FRAMES * CHANNELS = 4096 shorts,
         * about 46 ms of audio at 44100 Hz.
         */
        private const val BUFFER_FRAMES = 2048

        private const val ENGINE_SOUNDS_DIR = "/sdcard/ckzs_sounds/engine"
        private const val CONFIG_FILE = "config.json"
    }

    /**
     * Samples are interleaved left/right. As built by loadWavAsPcm, frameCount is samples.size /
     * 2, so it counts stereo frames.
     */
    data class PcmBuffer(val samples: ShortArray, val frameCount: Int)

    /**
     * Name, clips and curves come from config. The var fields are filled by start and rewritten by
     * the mixer on every pass. onPos and offPos are kept apart so that switching between the on
     * and off clip resumes each clip where it left off.
     */
    data class EngineLayer(
        val name: String,
        val onClip: String,
        val offClip: String?,
        val volCurve: List<FloatArray>,
        val pitchCurve: List<FloatArray>,
        var onPcm: PcmBuffer? = null,
        var offPcm: PcmBuffer? = null,
        var onPos: Int = 0,
        var offPos: Int = 0,
        var currentVolume: Float = 0f,
        var currentPitch: Float = 1f,
        var isOnLoad: Boolean = true
    )

    /**
     * This flag is set on the caller's thread before init finishes, and the init, mix and
     * main-looper code all read it. Clearing it is how stop cancels an init still in progress.
     */
    @Volatile var isRunning = false
        private set
    @Volatile var rpm: Float = 0f
        private set
    @Volatile var throttle: Float = 0f
        private set

    private var mixThread: Thread? = null
    @Volatile private var mixRunning = false

    /**
     * These defaults hold only until loadConfig replaces them from the file.
     */
    private var maxRPM: Float = 7000f
    private var pitchMultiplier: Float = 1f
    private var masterVolume: Float = 1f
    private var aggressivenessMaster: Float = 0.3f
    private var enableAggressiveness: Boolean = true
    private val layers = mutableListOf<EngineLayer>()
    private var configLoaded = false

    private var crackleEnabled: Boolean = true
    private var crackleMasterVolume: Float = 0.25f
    private var crackleClips: List<String> = emptyList()

    private var audioTrack: AudioTrack? = null

    private var soundsDir = File(ENGINE_SOUNDS_DIR)

    // ── RPM smoothing ──
    private var currentRPM = 0f
    /**
     * setThrottle writes this value; the runnable below moves currentRPM and the public rpm toward
     * it.
     */
    private var targetRPM = 0f
    private val rpmSmoothHandler = Handler(Looper.getMainLooper())
    private val rpmSmoothRunnable = object : Runnable {
        override fun run() {
            // The runnable stops rescheduling itself once the engine is stopped; stop also removes
            // any pending post.
            if (!isRunning) return
            // Each 16 ms tick closes 12% of the remaining gap. From 560 toward 7000 the first tick
            // gives 560 + 0.12 * 6440 = 1332.8, and after 19 ticks (about 0.3 s) roughly 9% of the
            // gap is left.
            currentRPM += (targetRPM - currentRPM) * 0.12f
            rpm = currentRPM
            rpmSmoothHandler.postDelayed(this, 16)
        }
    }

    @Volatile private var engineType = EngineSoundGenerator.EngineType.DEFAULT

    fun getEngineType(): EngineSoundGenerator.EngineType = engineType


    /**
     * Find the soundwave APK in the known storage folders.
     * Searches for any file whose name contains 'soundwave',
     * then falls back to fixed file names.
     */
    private fun findSoundwaveApk(): String? {
        // The first match wins, in this directory order and then in listFiles order within a
        // directory.
        val searchDirs = listOf(
            "/sdcard/ckzs_sounds/", "/sdcard/",
            "/sdcard/Download/",
            "/storage/emulated/0/ckzs_sounds/", "/storage/emulated/0/",
            "/storage/emulated/0/Download/"
        )
        for (dir in searchDirs) {
            try {
                val d = File(dir)
                if (!d.exists()) continue
                val files = d.listFiles() ?: continue
                for (f in files) {
                    // The size floor of 100000 bytes excludes small files that happen to match the
                    // name test.
                    if (f.name.contains("soundwave") && f.name.endsWith(".apk") && f.length() > 100000) {
                        return f.absolutePath
                    }
                }
            } catch (_: Exception) { }
        }
        // These exact paths are tried only when the directory scan found nothing.
        val knownPaths = listOf(
            "/sdcard/ckzs_sounds/soundwaveV1.0.23_normal_reinforced.apk",
            "/sdcard/soundwaveV1.0.23_normal_reinforced.apk"
        )
        for (p in knownPaths) {
            if (File(p).exists() && File(p).length() > 100000) return p
        }
        return null
    }

    // ===== Curve Interpolation =====

    /** Interpolate from [[x,y],[x,y],...] curve at given x value. */
    private fun interpolateCurve(curve: List<FloatArray>, x: Float): Float {
        // An empty curve gives silence and neutral scaling of 0. A single point gives a constant.
        if (curve.isEmpty()) return 0f
        if (curve.size == 1) return curve[0][1]
        // x outside the curve's range clamps to the end y values. The points are assumed to be
        // sorted by x.
        if (x <= curve.first()[0]) return curve.first()[1]
        if (x >= curve.last()[0]) return curve.last()[1]
        for (i in 0 until curve.size - 1) {
            val p0 = curve[i]; val p1 = curve[i + 1]
            if (x >= p0[0] && x <= p1[0]) {
                // Linear interpolation between neighbours. For [[0,0],[0.5,1],[1,0.2]] at x =
                // 0.75: t = 0.5, so y = 1 + 0.5 * (0.2 - 1) = 0.6. Two points with equal x return
                // the first point's y.
                val t = if (p1[0] != p0[0]) (x - p0[0]) / (p1[0] - p0[0]) else 0f
                return p0[1] + t * (p1[1] - p0[1])
            }
        }
        return curve.last()[1]
    }

    // ===== WAV Loading =====

    private fun loadWavAsPcm(path: String): PcmBuffer? {
        return try {
            val file = File(path)
            if (!file.exists()) { Log.w(TAG, "WAV not found: $path"); return null }
            val fis = FileInputStream(file)
            // Expects the 44-byte canonical header layout, with the data chunk size at byte offset
            // 40.
            val header = ByteArray(44)
            val br = fis.read(header)
            if (br < 44) { fis.close(); return null }
            // A size of zero or less falls back to everything after the header.
            val dataSize = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN).getInt(40).let { if (it > 0) it else (file.length() - 44).toInt() }
            val raw = ByteArray(dataSize)
            var off = 0
            // read can return fewer bytes than asked, so the loop repeats. It stops early at end
            // of stream, which leaves off below dataSize.
            while (off < dataSize) { val r = fis.read(raw, off, dataSize - off); if (r < 0) break; off += r }
            fis.close()
            // This counts 16-bit samples, not frames, and an odd trailing byte is dropped. For
            // example, 176400 bytes give 88200 samples and 44100 stereo frames, one second.
            val frames = off / 2
            val pcm = ShortArray(frames)
            ByteBuffer.wrap(raw, 0, off).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(pcm)
            Log.i(TAG, "loaded WAV: $path frames=${frames / 2}")
            PcmBuffer(pcm, frames / 2)
        } catch (e: Exception) { Log.e(TAG, "loadWav failed $path: ${e.message}"); null }
    }

    // ===== Engine PCM Mixer =====

    private fun mixPcm(output: ShortArray) {
        val frameCount = output.size / 2
        // The buffer must be zeroed, because each layer adds into it.
        java.util.Arrays.fill(output, 0.toShort())

        // The ratio is the x value for every curve. For example, rpm 3500 with maxRPM 7000 gives
        // 0.5.
        val ratio = (rpm / maxRPM).coerceIn(0f, 1f)
        // Throttle above 2% counts as on-load, which selects each layer's on clip.
        val isAccel = throttle > 0.02f

        for (layer in layers) {
            val rawVol = interpolateCurve(layer.volCurve, ratio)

            val pitch = interpolateCurve(layer.pitchCurve, ratio) * pitchMultiplier
            val clampedPitch = pitch.coerceIn(0.25f, 4f)
            layer.currentPitch = clampedPitch
            layer.isOnLoad = isAccel

            val volume: Float
            // Only the layer named "aggressiveness" gets the extra scale factor, and it can be
            // switched off from config.
            if (layer.name == "aggressiveness") {
                if (!enableAggressiveness) {
                    layer.currentVolume = 0f
                    continue
                }
                volume = (rawVol * masterVolume * aggressivenessMaster).coerceIn(0f, 1f)
            } else {
                volume = (rawVol * masterVolume).coerceIn(0f, 1f)
            }

            layer.currentVolume = volume

            // The lambdas let one loop read and advance whichever of onPos or offPos belongs to
            // the chosen clip.
            val pcm: PcmBuffer?
            val posField: () -> Int
            val setPosField: (Int) -> Unit

            // A layer without an off clip keeps playing its on clip when the throttle is released.
            if (isAccel || layer.offClip == null) {
                pcm = layer.onPcm
                posField = { layer.onPos }
                setPosField = { layer.onPos = it }
            } else {
                pcm = layer.offPcm
                posField = { layer.offPos }
                setPosField = { layer.offPos = it }
            }

            // Layers that are missing, empty or below 0.1% volume are skipped, and their position
            // does not advance.
            if (pcm == null || pcm.frameCount == 0 || volume < 0.001f) continue

            // The position is fractional and advances by the pitch for each output frame, taking
            // the nearest lower source frame. At pitch 1.5 it reads source frames 0, 1, 3, 4, 6
            // and so on.
            var pos = posField().toFloat()
            for (frame in 0 until frameCount) {
                // The modulo loops the clip seamlessly back to its start.
                val srcFrame = (pos.toInt() % pcm.frameCount) * CHANNELS
                for (ch in 0 until CHANNELS) {
                    val si = srcFrame + ch
                    if (si < pcm.samples.size) {
                        val sample = (pcm.samples[si] * volume).toInt()
                        val di = frame * CHANNELS + ch
                        // The sum is clamped to the 16-bit range so that overlapping loud layers
                        // saturate instead of wrapping to the opposite sign.
                        output[di] = (output[di] + sample).coerceIn(-32768, 32767).toShort()
                    }
                }
                pos += clampedPitch
            }
            // The position is stored wrapped into the clip, and its fractional part is dropped
            // between passes.
            setPosField(pos.toInt() % pcm.frameCount)
        }
    }

    // ===== Audio Thread =====

    private fun startMixThread() {
        // The flag is set before the thread starts so that the loop condition holds on its first
        // check.
        mixRunning = true
        mixThread = Thread({
            val output = ShortArray(BUFFER_FRAMES * CHANNELS)
            // isRunning too: a stop() between the init thread's check and this thread's start
            // clears it, while mixRunning was set again above.
            while (mixRunning && isRunning) {
                try {
                    mixPcm(output)
                    // In stream mode a blocking write returns only once the buffer has been
                    // queued, which paces the loop to the playback rate.
                    audioTrack?.write(output, 0, output.size)
                } catch (e: InterruptedException) {
                    break
                } catch (e: Exception) {
                    Log.w(TAG, "mix error: ${e.message}")
                }
            }
        }, "EngineMix").apply { isDaemon = true }
        mixThread?.start()
    }

    // ===== Public API =====

    fun ensureSoundsInstalled(): Boolean {
        if (!soundsDir.exists()) soundsDir.mkdirs()

        val configFile = File(soundsDir, CONFIG_FILE)
        // A non-empty config.json counts as installed, and extraction is skipped whether or not
        // the WAVs exist.
        if (configFile.exists() && configFile.length() > 0) {
            Log.i(TAG, "engine sounds already installed at ${soundsDir}")
            return true
        }

        try {
            val apkPath = findSoundwaveApk()
            if (apkPath == null) {
                Log.w(TAG, "soundwave APK not found")
                return false
            }

            Log.i(TAG, "extracting engine sounds from $apkPath")
            var extracted = 0
            val zip = ZipFile(apkPath)
            val entries = zip.entries()
            val prefix = "assets/LocalAssets/engine_sounds/i4_german_1/"
            // The trailing separator keeps a sibling directory whose name starts with the same
            // text from passing the check below.
            val dirPath = soundsDir.canonicalPath + File.separator
            while (entries.hasMoreElements()) {
                val entry = entries.nextElement()
                if (!entry.name.startsWith(prefix) || entry.isDirectory) continue
                val fileName = entry.name.substring(prefix.length)
                val target = File(soundsDir, fileName)
                // Skip entries whose name would leave the sounds directory
                if (!target.canonicalPath.startsWith(dirPath)) continue
                // An existing file with the same name is overwritten.
                zip.getInputStream(entry).use { ins ->
                    FileOutputStream(target).use { out ->
                        ins.copyTo(out)
                    }
                }
                extracted++
            }
            zip.close()
            Log.i(TAG, "engine sounds installed: $extracted files")
            // Returns true only if at least one file was copied.
            return extracted > 0
        } catch (e: Exception) {
            Log.e(TAG, "ensureSoundsInstalled failed: ${e.message}")
            return false
        }
    }

    /**
     * Reports the values the mixer wrote last, read without locking. For example, a volume of
     * 0.456 shows as 45%.
     */
    fun getLayerInfo(): List<String> {
        return layers.map { l ->
            val pct = (l.currentVolume * 100).toInt()
            "${l.name}: vol=$pct% pitch=${"%.2f".format(l.currentPitch)}x ${if (l.isOnLoad) "ON" else "OFF"}"
        }
    }

    fun loadConfig(): Boolean {
        return try {
            val configFile = File(soundsDir, CONFIG_FILE)
            if (!configFile.exists()) {
                Log.w(TAG, "config.json not found at ${configFile.absolutePath}")
                return false
            }
            val snap = JSONObject(configFile.readText())

            // Missing keys keep these defaults. The key names must match the file exactly as they
            // are spelled here.
            maxRPM = snap.optDouble("maxRPMLimit", 7000.0).toFloat()
            pitchMultiplier = snap.optDouble("pitchMultiplier", 1.0).toFloat()
            masterVolume = snap.optDouble("masterVolume", 1.0).toFloat()
            aggressivenessMaster = snap.optDouble("aggressivnessMaster", 0.3).toFloat()
            enableAggressiveness = snap.optBoolean("enableAggressivness", true)

            val layersSnap = snap.optJSONObject("layers")
            layers.clear()
            // Only these names become layers, in this fixed order, which is also the mixing order
            // and the order of getLayerInfo. Any other names in the file are ignored.
            for (n in arrayOf("idle","idle_low","low","low_med","med","med_high","high","very_high","max_rpm","aggressiveness")) {
                if (layersSnap.has(n)) {
                    val o = layersSnap.optJSONObject(n)
                    // A null or missing onClip becomes an empty string, and that layer is then
                    // left out below.
                    val oc: String = if (o.isNull("onClip")) "" else o.optString("onClip")
                    // A null offClip means the layer has no off-throttle clip and keeps its on
                    // clip.
                    val fc: String? = if (o.isNull("offClip")) null else o.optString("offClip")
                    val vc = parseCurve(o.optJSONArray("volCurve"))
                    val pc = parseCurve(o.optJSONArray("pitchCurve"))
                    if (oc.isNotEmpty()) layers.add(EngineLayer(n, oc, fc, vc, pc))
                }
            }

            if (snap.has("crackle")) {
                val c = snap.optJSONObject("crackle")
                crackleEnabled = c.optBoolean("enabled", true)
                crackleMasterVolume = c.optDouble("masterVolume", 0.25).toFloat()
                val arr = c.optJSONArray("clips")
                crackleClips = arr?.let { a -> (0 until a.length()).map { a.getString(it) } }
                    ?: emptyList()
            }
            // This lets start skip reparsing until setEngineType clears it.
            configLoaded = true
            Log.i(TAG, "config loaded: ${layers.size} layers, maxRPM=$maxRPM")
            true
        } catch (e: Exception) {
            Log.e(TAG, "loadConfig failed: ${e.message}")
            false
        }
    }

    fun setEngineType(type: EngineSoundGenerator.EngineType) {
        // Ignored while running, so layers are never cleared under the mix thread.
        if (isRunning) return
        engineType = type
        // Together with clearing the layers, this forces the next start to reload config.json.
        configLoaded = false
        layers.clear()
        soundsDir = File(ENGINE_SOUNDS_DIR)
        Log.i(TAG, "engine type set to ${type.key}")
    }

    fun setThrottle(t: Float) {
        throttle = t.coerceIn(0f, 1f)
        // Keeps an 8% idle floor. With maxRPM 7000, throttle 0 gives 560, throttle 0.5 gives 7000
        // * (0.46 + 0.08) = 3780, and throttle 1 gives 7000.
        targetRPM = maxRPM * (throttle * 0.92f + 0.08f)
    }

    fun setThrottleFromAccelDeepness(deepness: Int) {
        // Takes a percentage; values outside 0 to 100 are clamped, so 50 gives throttle 0.5.
        setThrottle(deepness.coerceIn(0, 100) / 100f)
    }

    fun start(onStarted: (() -> Unit)? = null) {
        if (isRunning) return
        if (!configLoaded && !loadConfig()) {
            Log.e(TAG, "cannot start: config not loaded")
            return
        }
        // Set before the init thread runs, so a second start returns at once and stop can cancel
        // the init.
        isRunning = true

        Thread({
          try {
            ExteriorAmpController.acquireAmp()
            Log.i(TAG, "ExteriorAmp acquired, loading ${layers.size} layers from $soundsDir")

            // WAV loading runs off the caller's thread. A missing or bad file leaves its buffer
            // null, and the mixer then skips that layer.
            for (layer in layers) {
                layer.onPcm = loadWavAsPcm(File(soundsDir, layer.onClip).absolutePath)
                layer.offPcm = layer.offClip?.let { loadWavAsPcm(File(soundsDir, it).absolutePath) }
                layer.onPos = 0; layer.offPos = 0
            }

            // At least one on clip must load; otherwise the amp is released and the start is
            // abandoned.
            val loadedLayers = layers.count { it.onPcm != null }
            if (loadedLayers == 0) {
                Log.e(TAG, "no PCM layers loaded, aborting start")
                ExteriorAmpController.releaseAmp()
                isRunning = false
                return@Thread
            }
            Log.i(TAG, "PCM layers loaded: $loadedLayers/${layers.size}")

            val cachedStream = CarProfile.streamType
            // A negative cached value means no stream has been chosen, so music is used.
            val streamType = if (cachedStream >= 0) cachedStream else AudioManager.STREAM_MUSIC

            audioTrack = OutsidePlayService.buildNaviAudioTrack(
                streamType, SAMPLE_RATE,
                AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT,
                8192
            )
            // The fallback track uses the same rate, format and 8192-byte buffer as the call
            // above.
            if (audioTrack == null) {
                Log.w(TAG, "buildNaviAudioTrack returned null, creating fallback")
                val attrs = AudioAttributes.Builder()
                    .setLegacyStreamType(if (streamType >= 0) streamType else AudioManager.STREAM_MUSIC)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()
                val fmt = AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(SAMPLE_RATE).setChannelMask(AudioFormat.CHANNEL_OUT_STEREO).build()
                audioTrack = AudioTrack(attrs, fmt, 8192,
                    AudioTrack.MODE_STREAM, AudioManager.AUDIO_SESSION_ID_GENERATE)
            }
            try { audioTrack?.play() } catch (e: Exception) { Log.e(TAG, "AudioTrack play failed: ${e.message}") }

            // stop ran during init. The track built after stop's own cleanup is released here.
            if (!isRunning) {
                // Canceled during init — clean up
                try { audioTrack?.stop() } catch (_: Exception) {}
                try { audioTrack?.release() } catch (_: Exception) {}
                audioTrack = null
                ExteriorAmpController.releaseAmp()
                return@Thread
            }

            // Idle is set to 8% of maxRPM, matching setThrottle(0), so the sound does not ramp at
            // startup.
            val idleRpm = maxRPM * 0.08f
            currentRPM = idleRpm
            targetRPM = idleRpm
            rpm = idleRpm
            // Smoothing runs on the main looper, not on this init thread.
            rpmSmoothHandler.post(rpmSmoothRunnable)

            startMixThread()
            Log.i(TAG, "engine started: $loadedLayers layers, streamType=$cachedStream")
            // Post callback to main thread
            rpmSmoothHandler.post { onStarted?.invoke() }
          } catch (e: Exception) {
            // Any failure rolls the whole start back, leaving the object ready for another start.
            Log.e(TAG, "start() CRASH: ${e.javaClass.simpleName}: ${e.message}")
            isRunning = false
            mixRunning = false
            try { audioTrack?.stop() } catch (_: Exception) {}
            try { audioTrack?.release() } catch (_: Exception) {}
            audioTrack = null
            ExteriorAmpController.releaseAmp()
          }
        }, "EngineInit").start()
    }

    fun stop() {
        if (!isRunning) return
        isRunning = false
        mixRunning = false
        // This stops RPM smoothing; the runnable would also end on its next tick once isRunning is
        // false.
        rpmSmoothHandler.removeCallbacks(rpmSmoothRunnable)

        try { audioTrack?.stop() } catch (_: Exception) {}
        try { audioTrack?.release() } catch (_: Exception) {}
        audioTrack = null
        // The mix thread is not joined. It leaves its loop after the current buffer once
        // mixRunning or isRunning is false, and it reaches the track only through a null-safe
        // call.
        mixThread = null

        // Dropping the PCM frees it; the next start loads it again from disk.
        for (layer in layers) { layer.onPcm = null; layer.offPcm = null }
        ExteriorAmpController.releaseAmp()
        Log.i(TAG, "engine stopped, ExteriorAmp released")
    }

    private fun parseCurve(a: JSONArray?): List<FloatArray> {
        // A missing or empty curve becomes a straight ramp from 0 to 1 across the RPM range.
        if (a == null || a.length() == 0) return listOf(floatArrayOf(0f, 0f, 0f, 0f), floatArrayOf(1f, 1f, 0f, 0f))
        return (0 until a.length()).map { i ->
            val pt = a.optJSONArray(i)
            // Each point is padded to four floats, with missing entries set to 0; interpolateCurve
            // reads only the first two.
            floatArrayOf(pt.optDouble(0, 0.0).toFloat(),
                         pt.optDouble(1, 0.0).toFloat(),
                         pt.optDouble(2, 0.0).toFloat(),
                         pt.optDouble(3, 0.0).toFloat())
        }
    }
}
