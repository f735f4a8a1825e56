/*
 * Decides when card sounds play by checking user-defined triggers against a flattened snapshot of
 * vehicle data. flattenVehicleData turns nested vehicle JSON into a flat key map with alias keys.
 * evaluate then checks each trigger's conditions through compareValue. On a rising edge it calls
 * onPlay once or starts a loop thread that replays the sound. Maps keyed by sound file hold the
 * shared per-trigger state, and notifyPlaybackCompleted and reset update that state from outside.
 * loadFromPrefs and saveToPrefs store the trigger list as a JSON array under "card_triggers".
 */
package com.fenvevia.ckzs

import android.content.SharedPreferences
import android.util.Log
import org.json.JSONObject
import org.json.JSONArray
import java.util.concurrent.ConcurrentHashMap

object TriggerEvaluator {

    private const val TAG = "TriggerEval"
    /**
     * Sentinel for a missing or unusable reading; compareValue returns false for it under every
     * operator.
     */
    private const val INVALID_VAL = "无效"
    /**
     * Minimum gap in milliseconds after an interrupt-stop before the same sound file may fire
     * again.
     */
    private const val STOP_COOLDOWN_MS = 1000L

    // ── state ─────────────────────────────────────────────
    // Shared by the data refresh thread, the loop threads, the player's completion and reset().
    private val triggerFired = ConcurrentHashMap<String, Boolean>()
    /**
     * True from the moment a trigger starts playback until notifyPlaybackCompleted or an
     * interrupt-stop clears it; decides whether a failing condition stops playback.
     */
    private val cardPlaying = ConcurrentHashMap<String, Boolean>()
    private val lastPlayed = ConcurrentHashMap<String, Long>()
    /**
     * Time of the last interrupt-stop per sound file, compared against STOP_COOLDOWN_MS.
     */
    private val lastStopped = ConcurrentHashMap<String, Long>()

    /**
     * Polled by each loop thread; setting an entry to false ends that loop at its next check.
     */
    private val loopRunning = ConcurrentHashMap<String, Boolean>()
    /**
     * Kept so a loop thread asleep in its cooldown can be woken by interrupt.
     */
    private val loopThreads = ConcurrentHashMap<String, Thread>()

    /**
     * Flags are cleared before threads are interrupted, so a thread that is awake also exits at
     * its next loop check; cardPlaying and lastStopped are left for reset to clear.
     */
    private fun stopAllLoops() {
        loopRunning.keys.toList().forEach { loopRunning[it] = false }
        loopThreads.values.forEach { it.interrupt() }
        triggerFired.clear()
        loopThreads.clear()
    }

    /**
     * Removing triggerFired also fails the loop's while-condition, so the loop ends even if the
     * interrupt lands outside the sleep.
     */
    private fun stopLoop(key: String) {
        loopRunning[key] = false
        triggerFired.remove(key)
        loopThreads[key]?.interrupt()
        loopThreads.remove(key)
    }

    fun compareValue(actual: String, operator: String, threshold: String): Boolean {
        // eq and neq compare raw strings, so "1.0" does not equal "1". Numeric operators return
        // false when actual is not a number. An unparseable threshold becomes an extreme value, so
        // actual "30" with gt "abc" is true and with lt "abc" is also true.
        if (actual == INVALID_VAL) return false
        return try {
            when (operator) {
                "eq", "==" -> actual == threshold
                "neq", "!=" -> actual != threshold
                "gt" -> (actual.toDoubleOrNull() ?: return false) > (threshold.toDoubleOrNull() ?: -Double.MAX_VALUE)
                "lt" -> (actual.toDoubleOrNull() ?: return false) < (threshold.toDoubleOrNull() ?: Double.MAX_VALUE)
                "gte" -> (actual.toDoubleOrNull() ?: return false) >= (threshold.toDoubleOrNull() ?: -Double.MAX_VALUE)
                "lte" -> (actual.toDoubleOrNull() ?: return false) <= (threshold.toDoubleOrNull() ?: Double.MAX_VALUE)
                "contains" -> actual.contains(threshold)
                "startsWith" -> actual.startsWith(threshold)
                "endsWith" -> actual.endsWith(threshold)
                else -> false
            }
        } catch (e: Exception) { false }
    }

    // ── vehicle data flattening ───────────────────────────

    private fun flatten(map: MutableMap<String, Any?>, data: JSONObject, prefix: String = "") {
        // Nested keys are joined with underscores, so {"speed":{"speed":40}} yields speed_speed=40
        // and also the bare key speed=40; arrays and null values are skipped.
        for (key in data.keys()) {
            val value = data.get(key)
            val fullKey = if (prefix.isEmpty()) key else "${prefix}_$key"
            if (value is JSONObject) {
                flatten(map, value, fullKey)
            } else if (value !is JSONArray && value != null) {
                val normalized: Any = when {
                    // toInt truncates, so 65535.4 also matches; the listed raw values and empty
                    // strings are all stored as INVALID_VAL.
                    value is Number && (value.toInt() == 65535 || value.toInt() == -10011) -> INVALID_VAL
                    value.toString().isEmpty() -> INVALID_VAL
                    else -> value
                }
                map[fullKey] = normalized
                // The bare key keeps the first leaf value written under it, unless a top-level
                // entry of that name overwrites it on the line above.
                if (!map.containsKey(key)) map[key] = normalized
            }
        }
    }

    /**
     * Builds the flat map and then adds alias keys, so conditions can use one name whatever the
     * input layout.
     */
    fun flattenVehicleData(data: JSONObject): Map<String, Any?> {
        val map = mutableMapOf<String, Any?>()
        try {
            flatten(map, data)

            // Each alias prefers the prefixed key, then the bare key, then a default; the elvis
            // chain only skips nulls, so an INVALID_VAL entry is copied as is.
            map["speed_value"] = map["speed_speed"] ?: map["speed"] ?: 0
            map["gear_value"] = map["gear_gear"] ?: map["gear"] ?: "?"
            map["battery_soc"] = map["battery_batteryPercent"] ?: map["batteryPercent"] ?: 0
            map["fuel_level"] = map["fuel_fuelPercent"] ?: map["fuelPercent"] ?: 0
            map["temp_outdoor"] = map["temperature_outdoorTemp"] ?: map["outdoorTemp"] ?: 0
            map["temp_indoor"] = map["temperature_indoorTemp"] ?: map["indoorTemp"] ?: 0.0
            map["door_left"] = map["door_左前"] ?: map["doorFrontLeft"] ?: 0
            map["door_right"] = map["door_右前"] ?: map["doorFrontRight"] ?: 0

            // The first non-null candidate wins, and it is written only when valid, so an invalid
            // reading does not replace steeringAngle.
            val steerVal = map["steer_angle"]
                ?: map["steerAngle"]
                ?: map["steeringAngle"]
                ?: map["steeringAngle_steeringAngle"]
                ?: map["steeringAngle_steerAngle"]
                ?: map["steeringAngle_frontWheelSteerAngle"]
                ?: map["frontWheelSteerAngle"]
            if (steerVal != null && steerVal != INVALID_VAL) map["steeringAngle"] = steerVal

            val lightVal = map["light_turnLightFlash"]
                ?: map["turnLightFlash"]
                ?: map["light_turnLightFlash"]
                ?: map["light_turnLightStatus"]
            if (lightVal != null && lightVal != INVALID_VAL) map["turnLightFlash"] = lightVal

            // These light aliases are copied even when the value is INVALID_VAL.
            val stopLight = map["light_stopLight"] ?: map["stopLight"]
            if (stopLight != null) map["stopLight"] = stopLight
            val daytime = map["light_daytimeLight"] ?: map["daytimeLight"]
            if (daytime != null) map["daytimeLight"] = daytime
            val dayRun = map["light_dayRunningLight"] ?: map["dayRunningLight"]
            if (dayRun != null) map["dayRunningLight"] = dayRun
            val reverse = map["light_reversingLight"] ?: map["reversingLight"]
            if (reverse != null) map["reversingLight"] = reverse

            val doubleFlash = map["light_doubleFlash"] ?: map["doubleFlash"] ?: map["light_hazardWarning"] ?: map["hazardWarning"]
            if (doubleFlash != null && doubleFlash != INVALID_VAL) map["doubleFlash"] = doubleFlash

            val lockVal = map["lock_state"]
                ?: map["lockCarState"]
                ?: map["door_lockCarState"]
                ?: map["isLocked"]
                ?: map["doorLockState"]
                ?: map["左前锁"]
                ?: map["door_左前锁"]
            if (lockVal != null) map["lockState"] = lockVal

            // Copies each safetyBelt_ value under its paired second name.
            val seatBelts = listOf("驾驶员" to "driver", "乘客" to "passenger", "左后" to "leftSecond", "右后" to "rightSecond")
            for ((cn, en) in seatBelts) {
                val v = map["safetyBelt_$cn"]
                if (v != null) map["safetyBelt_$en"] = v
            }
        } catch (_: Exception) {}
        // If an exception occurs, the entries added before it are still returned.
        return map
    }

    // ── main evaluation ───────────────────────────────────

    fun evaluate(
        triggers: List<CardTrigger>,
        flatData: Map<String, Any?>,
        isPlaying: () -> Boolean,
        onPlay: (String) -> Unit,
        onStop: () -> Unit = {}
    ) {
        // An empty trigger list stops every loop and leaves the other state untouched.
        if (triggers.isEmpty()) { stopAllLoops(); return }

        // State is keyed by soundFile, so triggers sharing a sound file share fired, playing and
        // loop state; loops whose sound file no longer appears are stopped.
        val activeFiles = triggers.map { it.soundFile }.toSet()
        val runningKeys = loopRunning.keys.toList()
        for (key in runningKeys) {
            if (key !in activeFiles) stopLoop(key)
        }

        for (trigger in triggers) {
            try {
                // A missing data key becomes INVALID_VAL and so fails its condition.
                val results = trigger.conditions.map { cond ->
                    try {
                        val actual = flatData[cond.dataKey]?.toString() ?: INVALID_VAL
                        compareValue(actual, cond.operator, cond.threshold)
                    } catch (e: Exception) { false }
                }
                // Any logicMode other than "AND" acts as OR; with no conditions, AND passes and OR
                // fails.
                val passed = if (trigger.logicMode == "AND") results.all { it } else results.any { it }

                // Playback starts only when a trigger goes from not-fired to passing; it must fail
                // once before it can fire again.
                val fired = triggerFired[trigger.soundFile] ?: false
                if (passed) {
                    // Set even when playback is then skipped for DND, a busy player or the stop
                    // cooldown, so a skipped trigger waits for its condition to fail and pass
                    // again.
                    triggerFired[trigger.soundFile] = true
                    val lastStop = lastStopped[trigger.soundFile] ?: 0L
                    val sinceLastStop = System.currentTimeMillis() - lastStop
                    if (!fired && !isPlaying() && sinceLastStop >= STOP_COOLDOWN_MS) {
                        if (trigger.dndEnabled && DirectLockSoundPlayer.isInDndPeriod()) {
                            L.d(TAG, "${trigger.soundFile}: blocked by DND"); continue
                        }
                        L.d(TAG, "${trigger.soundFile} FIRED playCount=${trigger.playCount} cooldown=${trigger.cooldownSec}s")
                        Log.e(TAG, "${trigger.soundFile} FIRED playCount=${trigger.playCount} cooldown=${trigger.cooldownSec}s interruptOnFail=${trigger.interruptOnFail}")
                        cardPlaying[trigger.soundFile] = true
                        val pc = trigger.playCount
                    // cooldownSec becomes milliseconds, e.g. 5 becomes 5000 ms of sleep between
                    // loop passes.
                    val cooldown = trigger.cooldownSec * 1000
                        // playCount 1 plays directly; 0 replays until stopped; n greater than 1
                        // plays n times.
                        if (pc == 1) {
                            onPlay(trigger.soundFile)
                        } else {
                            loopRunning[trigger.soundFile] = true
                            val t = Thread {
                                var count = 0
                                try {
                                    while (loopRunning[trigger.soundFile] == true &&
                                        triggerFired[trigger.soundFile] == true &&
                                        (pc == 0 || count < pc)) {
                                        // The count only rises when onPlay is called, so a pass
                                        // during which the player is busy just sleeps and retries.
                                        if (!isPlaying()) {
                                            onPlay(trigger.soundFile)
                                            count++
                                            L.d(TAG, "${trigger.soundFile} loop #$count")
                                        }
                                        Thread.sleep(cooldown)
                                    }
                                } catch (_: InterruptedException) {
                                    L.d(TAG, "${trigger.soundFile} loop interrupted")
                                }
                                // The thread removes its own entries on exit, so a finished loop
                                // no longer counts as running. Entries of a newer loop for the
                                // same sound file are left to that loop.
                                if (loopThreads.remove(trigger.soundFile, Thread.currentThread())) loopRunning.remove(trigger.soundFile)
                            }
                            // Registered before start so that the thread's own conditional remove
                            // finds this exact entry even if it finishes at once.
                            loopThreads[trigger.soundFile] = t
                            t.start()
                        }
                    } else if (!fired && !isPlaying() && sinceLastStop < STOP_COOLDOWN_MS) {
                        Log.e(TAG, "${trigger.soundFile}: condition met but in stop cooldown (${sinceLastStop}ms < ${STOP_COOLDOWN_MS}ms)")
                    }
                } else {
                    // With interruptOnFail, playback is stopped and lastStopped opens the cooldown
                    // window. For example, a stop at 10000 ms followed by a pass at 10500 ms only
                    // logs, and because triggerFired is already true, later passes do not fire
                    // until the condition fails again.
                    if (cardPlaying[trigger.soundFile] == true && trigger.interruptOnFail) {
                        // condition not met, interruptOnFail enabled: fully stop this card
                        triggerFired[trigger.soundFile] = false
                        cardPlaying[trigger.soundFile] = false
                        lastStopped[trigger.soundFile] = System.currentTimeMillis()
                        if (loopRunning[trigger.soundFile] == true) {
                            stopLoop(trigger.soundFile)
                        }
                        // onStop takes no sound key, so the caller must stop whatever is playing.
                        onStop()
                        Log.e(TAG, "${trigger.soundFile}: stopping card playback (condition not met, interrupt enabled)")
                    } else if (cardPlaying[trigger.soundFile] == true && !trigger.interruptOnFail) {
                        // condition not met but interruptOnFail disabled: let it keep playing
                        Log.e(TAG, "${trigger.soundFile}: condition not met but interrupt disabled, keep playing")
                    } else {
                        // not playing yet, just reset triggerFired so it can re-fire
                        triggerFired[trigger.soundFile] = false
                    }
                }
            } catch (e: Exception) {
                // Errors are caught per trigger, so one bad trigger does not block the rest.
                L.e(TAG, "evaluate error: ${e.message}")
            }
        }
    }

    fun notifyPlaybackCompleted(key: String) {
        // Only cardPlaying is cleared; triggerFired stays set, so the trigger does not replay
        // until its condition fails and passes again.
        cardPlaying[key] = false
        L.d(TAG, "$key: playback completed, cardPlaying reset")
    }


    /**
     * Clears all per-trigger state, so every trigger can fire on its next passing evaluation.
     */
    fun reset() {
        stopAllLoops()
        cardPlaying.clear()
        lastPlayed.clear()
        lastStopped.clear()
    }

    // ── persistence ───────────────────────────────────────

    fun loadFromPrefs(prefs: SharedPreferences): List<CardTrigger> {
        val list = mutableListOf<CardTrigger>()
        try {
            // With no stored value, the result is an empty list.
            val arr = prefs.getString("card_triggers", null)?.let { JSONArray(it) } ?: return list
            for (i in 0 until arr.length()) {
                // A non-object entry or missing field throws, ending the parse; the triggers read
                // before it are still returned.
                val obj = arr.optJSONObject(i)
                val condArr = obj.optJSONArray("conditions")
                val conds = mutableListOf<TriggerCondition>()
                for (j in 0 until condArr.length()) {
                    val c = condArr.optJSONObject(j)
                    conds.add(TriggerCondition(
                        c.getString("dataKey"), c.getString("operator"),
                        c.getString("threshold"), c.optString("label", "")
                    ))
                }
                // fall back to cooldownMs when cooldownSec is missing or negative
                val cooldown = obj.optLong("cooldownSec", -1L).let {
                    // Integer division, e.g. cooldownMs 2500 gives 2 s; when both fields are
                    // missing the cooldown is 5 s.
                    if (it >= 0) it else obj.optLong("cooldownMs", 5000L) / 1000
                }
                // Missing fields default to OR logic, one play, DND on and interruptOnFail on.
                list.add(CardTrigger(
                    obj.getString("soundFile"), conds,
                    obj.optString("logicMode", "OR"),
                    cooldown,
                    obj.optInt("playCount", 1),
                    obj.optBoolean("dndEnabled", true),
                    obj.optBoolean("interruptOnFail", true)
                ))
            }
            L.d(TAG, "loaded ${list.size} triggers")
        } catch (e: Exception) {
            L.e(TAG, "load FAIL: ${e.message}", e)
        }
        return list
    }

    fun saveToPrefs(prefs: SharedPreferences, triggers: List<CardTrigger>) {
        try {
            val arr = JSONArray()
            for (t in triggers) {
                val obj = JSONObject().apply {
                    put("soundFile", t.soundFile)
                    put("logicMode", t.logicMode)
                    // Only cooldownSec is written, so a saved list never needs the cooldownMs
                    // fallback.
                    put("cooldownSec", t.cooldownSec)
                    put("playCount", t.playCount)
                    put("dndEnabled", t.dndEnabled)
                    put("interruptOnFail", t.interruptOnFail)
                }
                val condArr = JSONArray()
                for (c in t.conditions) {
                    condArr.put(JSONObject().apply {
                        put("dataKey", c.dataKey); put("operator", c.operator)
                        put("threshold", c.threshold); put("label", c.label)
                    })
                }
                obj.put("conditions", condArr)
                arr.put(obj)
            }
            // commit writes synchronously on the calling thread, and its result is not checked.
            prefs.edit().putString("card_triggers", arr.toString()).commit()
        } catch (e: Exception) { L.e(TAG, "save FAIL: ${e.message}") }
    }
}
