/*
 * Decides whether the app counts as registered, in trial or expired, from a VIN kept in memory and
 * in preferences, a saved license code matched against NativeShield.generateLicense, a fixed build
 * timestamp and a first-run trial time. init loads the VIN. ensureTrialStart records when the
 * trial begins. getLicenseState memoizes computeState until setVin clears it or register
 * overwrites it. The day-count and expiry helpers recompute on every call and never read the
 * memoized state.
 */
package com.fenvevia.ckzs

import android.content.Context
import android.content.SharedPreferences
import java.io.File

object LicenseManager {

    private const val TAG = "License"

    // === Build constants ===
    private val BUILD_DATE_MS = 1781445120000L
    private const val UNREGISTERED_VALID_DAYS = 60L
    private const val REGISTERED_VALID_DAYS = 365L
    private const val TRIAL_DAYS = 3L

    /**
     * In-memory VIN; other methods fall back to the "vin_code" pref in "ckzs" only while this is
     * null.
     */
    private var cachedVin: String? = null
    private var prefsRef: SharedPreferences? = null

    /**
     * Must run before setVin can persist anything, since setVin writes through prefsRef and skips
     * the write while it is null.
     */
    fun init(prefs: SharedPreferences) {
        prefsRef = prefs
        cachedVin = prefs.getString("vin_code", null)
    }

    fun getVin(): String? {
        return cachedVin
    }

    /**
     * Null or invalid input is ignored silently; an accepted VIN drops the memoized state so the
     * next getLicenseState recomputes with it.
     */
    fun setVin(vin: String?) {
        if (vin == null) return
        if (!isValidVin(vin)) return
        cachedVin = vin
        cachedState = null
        prefsRef?.edit()?.putString("vin_code", vin)?.apply()
    }

    fun getMachineCode(context: Context): String {
        val vin = cachedVin ?: context.getSharedPreferences("ckzs", Context.MODE_PRIVATE).getString("vin_code", null)
        if (vin.isNullOrBlank()) return ""
        return NativeShield.machineCode(vin)
    }

    /**
     * Succeeds only if a VIN is known and the code matches the generated license
     * case-insensitively; it then stores both in "ckzs" and sets the state to REGISTERED directly,
     * without checking the 365-day window.
     */
    fun register(context: Context, code: String): Boolean {
        val vin = cachedVin ?: context.getSharedPreferences("ckzs", Context.MODE_PRIVATE).getString("vin_code", null)
        if (vin.isNullOrBlank()) return false
        if (!verifyCode(vin, code)) return false
        context.getSharedPreferences("ckzs", Context.MODE_PRIVATE).edit()
            .putString("license_code", code)
            .putString("vin_code", vin)
            .apply()
        cachedVin = vin
        cachedState = LicenseState.REGISTERED
        L.i(TAG, "register OK vin=${vin.take(4)}***")
        return true
    }

    /**
     * Needs exactly 17 characters: with an "lc" prefix any characters pass, otherwise the first
     * must be L or l and every character a letter or digit, so "L" plus 16 digits passes while a
     * dash only passes behind "lc".
     */
    fun isValidVin(vin: String): Boolean {
        if (vin.startsWith("lc", ignoreCase = true) && vin.length == 17) return true
        if (vin.length == 17 && vin[0].equals('L', ignoreCase = true)) {
            return vin.all { it.isLetterOrDigit() }
        }
        return false
    }

    enum class LicenseState {
        REGISTERED,
        TRIAL_ACTIVE,
        TRIAL_EXPIRED,
        NO_VIN,
    }

    /**
     * Null means not yet computed; once set it does not follow the clock and stays until setVin
     * clears it or register overwrites it.
     */
    private var cachedState: LicenseState? = null

    private fun computeState(context: Context): LicenseState {
        val prefs = context.getSharedPreferences("ckzs", Context.MODE_PRIVATE)
        val savedCode = prefs.getString("license_code", null)
        val vinCode = cachedVin ?: prefs.getString("vin_code", null)

        // A valid registration is judged only by the build date: REGISTERED before build + 365
        // days, TRIAL_EXPIRED after, whatever the trial start says.
        if (savedCode != null && savedCode.isNotBlank() && vinCode != null && verifyCode(vinCode, savedCode)) {
            val now = System.currentTimeMillis()
            val regExpiry = BUILD_DATE_MS + REGISTERED_VALID_DAYS * 24 * 3600 * 1000
            if (now < regExpiry) return LicenseState.REGISTERED
            return LicenseState.TRIAL_EXPIRED
        }

        // 基于 BUILD_DATE_MS 的未注册有效期（同一份包过期时间一致）
        val trialEndMs = BUILD_DATE_MS + UNREGISTERED_VALID_DAYS * 24L * 3600 * 1000
        // Unregistered: past build + 60 days the state is expired even if the 3-day trial has not
        // run out.
        if (System.currentTimeMillis() >= trialEndMs) {
            return LicenseState.TRIAL_EXPIRED
        }

        // 从首次运行时间起计算试用期
        val trialStart = prefs.getLong("trial_start_time", 0)
        // No recorded start, as before ensureTrialStart has run, counts as an active trial.
        if (trialStart == 0L) return LicenseState.TRIAL_ACTIVE
        val now = System.currentTimeMillis()
        // The window is 3 days (259,200,000 ms); e.g. a start 2 days ago leaves 86,400,000 ms, so
        // still active.
        if (now - trialStart < TRIAL_DAYS * 24 * 3600 * 1000) return LicenseState.TRIAL_ACTIVE
        return LicenseState.TRIAL_EXPIRED
    }

    /**
     * An existing pref wins; otherwise a positive value from TRIAL_FILE is copied into prefs; only
     * when both are missing is the current time written to both.
     */
    fun ensureTrialStart(context: Context) {
        val prefs = context.getSharedPreferences("ckzs", Context.MODE_PRIVATE)
        if (prefs.getLong("trial_start_time", 0) != 0L) return
        val fileVal = readTrialStartFromFile()
        if (fileVal > 0) {
            prefs.edit().putLong("trial_start_time", fileVal).apply()
            return
        }
        val now = System.currentTimeMillis()
        prefs.edit().putLong("trial_start_time", now).apply()
        writeTrialStartToFile(now)
    }

    fun getLicenseState(context: Context): LicenseState {
        cachedState?.let { return it }
        val state = computeState(context)
        cachedState = state
        return state
    }

    fun clearPremiumPrefs(context: Context) {
        context.getSharedPreferences("ckzs", Context.MODE_PRIVATE).edit()
            .remove("lock_sound_file")
            .remove("unlock_sound_file")
            .remove("dnd_enabled")
            .remove("dnd_start_hour")
            .remove("dnd_start_min")
            .remove("dnd_end_hour")
            .remove("dnd_end_min")
            .remove("turn_link_enabled")
            .remove("turn_link_speed")
            .remove("turn_link_delay")
            .remove("realtime_keycode")
            .remove("realtime_keylabel")
            .apply()
        context.getSharedPreferences("ckzs_prefs", Context.MODE_PRIVATE).edit()
            .remove("audio_stream_type")
            .apply()
        // Exceptions from deleting the config files are ignored, so the pref removals above stand
        // either way.
        try {
            java.io.File("/sdcard/ckzs_sounds/lock_config.json").delete()
            java.io.File("/sdcard/ckzs_sounds/dnd_config.json").delete()
        } catch (_: Exception) {}
        L.i(TAG, "clearPremiumPrefs done")
    }

    /**
     * Registered: days left until build + 365; otherwise days left in the 3-day trial, 0 with no
     * recorded start. Partial days round up: 129,600,000 ms (1.5 days) gives 1 + 1 = 2.
     */
    fun getTrialRemainingDays(context: Context): Long {
        val prefs = context.getSharedPreferences("ckzs", Context.MODE_PRIVATE)
        val savedCode = prefs.getString("license_code", null)
        val vinCode = cachedVin ?: prefs.getString("vin_code", null)
        return if (savedCode != null && savedCode.isNotBlank() && vinCode != null && verifyCode(vinCode, savedCode)) {
            val remain = BUILD_DATE_MS + REGISTERED_VALID_DAYS * 24 * 3600 * 1000 - System.currentTimeMillis()
            if (remain <= 0) 0L else remain / (24 * 3600 * 1000) + 1
        } else {
            val trialStart = prefs.getLong("trial_start_time", 0)
            if (trialStart <= 0) return 0
            val endTime = trialStart + TRIAL_DAYS * 24 * 3600 * 1000
            val remain = endTime - System.currentTimeMillis()
            if (remain <= 0) return 0
            remain / (24 * 3600 * 1000) + 1
        }
    }

    /**
     * Uses only the build date: true once now passes build + 365 days for a valid registration, or
     * build + 60 days otherwise; the trial start is not consulted.
     */
    fun isExpired(context: Context): Boolean {
        val prefs = context.getSharedPreferences("ckzs", Context.MODE_PRIVATE)
        val savedCode = prefs.getString("license_code", null)
        val vinCode = cachedVin ?: prefs.getString("vin_code", null)
        val days = if (savedCode != null && savedCode.isNotBlank() && vinCode != null && verifyCode(vinCode, savedCode)) REGISTERED_VALID_DAYS else UNREGISTERED_VALID_DAYS
        return System.currentTimeMillis() > BUILD_DATE_MS + days * 24 * 3600 * 1000
    }

    fun isPremiumFeatureAvailable(context: Context): Boolean = !isExpired(context)

    fun isTrialExpired(context: Context): Boolean =
        getLicenseState(context) == LicenseState.TRIAL_EXPIRED

    fun isCarSpeakAvailable(): Boolean = true

    fun saveVinIfNeeded(context: Context) {
        val vin = cachedVin ?: return
        val prefs = context.getSharedPreferences("ckzs", Context.MODE_PRIVATE)
        if (prefs.getString("vin_code", null) != vin) {
            prefs.edit().putString("vin_code", vin).apply()
        }
    }

    /**
     * A valid registration never forces an update; otherwise this follows isExpired's 60-day build
     * window.
     */
    fun isMustUpdate(context: Context): Boolean {
        val prefs = context.getSharedPreferences("ckzs", Context.MODE_PRIVATE)
        val savedCode = prefs.getString("license_code", null)
        val vinCode = cachedVin ?: prefs.getString("vin_code", null)
        if (savedCode != null && savedCode.isNotBlank() && vinCode != null && verifyCode(vinCode, savedCode)) return false
        return isExpired(context)
    }

    /**
     * Same window as isExpired, given in days rounded up, 0 once passed.
     */
    fun getValidRemainingDays(context: Context): Long {
        val prefs = context.getSharedPreferences("ckzs", Context.MODE_PRIVATE)
        val savedCode = prefs.getString("license_code", null)
        val vinCode = cachedVin ?: prefs.getString("vin_code", null)
        val days = if (savedCode != null && savedCode.isNotBlank() && vinCode != null && verifyCode(vinCode, savedCode)) REGISTERED_VALID_DAYS else UNREGISTERED_VALID_DAYS
        val remain = BUILD_DATE_MS + days * 24 * 3600 * 1000 - System.currentTimeMillis()
        return if (remain > 0) remain / (24 * 3600 * 1000) + 1 else 0L
    }

    /**
     * Any exception from the generator counts as a mismatch, so every caller treats it as
     * unregistered.
     */
    private fun verifyCode(vin: String, code: String): Boolean {
        return try {
            code.equals(generateCode(vin), ignoreCase = true)
        } catch (e: Exception) {
            L.e(TAG, "verifyCode error: ${e.message}")
            false
        }
    }

    private fun generateCode(vin: String): String = NativeShield.generateLicense(vin)

    private const val TRIAL_FILE = "/data/local/tmp/ckzs_sounds/trial_start"

    /**
     * A missing file, unparsable text or a read error all give 0, which ensureTrialStart treats as
     * no saved start.
     */
    private fun readTrialStartFromFile(): Long {
        return try {
            val f = java.io.File(TRIAL_FILE)
            if (f.exists()) f.readText().trim().toLongOrNull() ?: 0L else 0L
        } catch (_: Exception) { 0L }
    }

    /**
     * A single shell command creates the directory, writes the value and makes the file readable
     * and writable by all; waitFor blocks the caller until the shell exits, and errors are
     * dropped.
     */
    private fun writeTrialStartToFile(startMs: Long) {
        try {
            Runtime.getRuntime().exec(arrayOf("sh", "-c", "mkdir -p /data/local/tmp/ckzs_sounds && echo $startMs > $TRIAL_FILE && chmod 666 $TRIAL_FILE")).waitFor()
        } catch (_: Exception) {}
    }
}
