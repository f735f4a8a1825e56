/*
 * Keeps a persisted list of LED linkage rules and, while monitoring, polls the vehicle core client
 * every 200 ms for a combined data snapshot that it checks against each enabled rule. When a
 * rule's condition turns from false to true, its LED cards are played in order with per-card
 * delays. If no enabled rule matches, a doodle is sent 5 seconds later. The rule list, the used
 * trigger keys and the next id are saved to SharedPreferences after each edit, and all timers run
 * on one main-thread Handler.
 */
package com.fenvevia.ckzs

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.fenvevia.ckzs.vehicle.BYDCoreServiceClient
import org.json.JSONObject
import org.json.JSONArray

/** LED 联动规则管理器 — 监控车辆状态，触发LED卡片轮播 */
object LinkageManager {

    /**
     * Pending post for the next card of the running linkage, kept so cancelActiveLinkage can
     * remove it.
     */
    private var activeCardDelayRunnable: Runnable? = null
    private var activeCardIndex: Int = 0
    /**
     * Non-null while a linkage plays its cards; checkTriggers evaluates nothing until it is
     * cleared again.
     */
    private var activeLinkageId: Int? = null
    private var coreClient: BYDCoreServiceClient? = null
    /**
     * Pending doodle post; non-null means the 5-second countdown is already armed, so it is not
     * armed twice.
     */
    private var doodleTimer: Runnable? = null

    private val entryList = mutableListOf<LinkageEntry>()
    private val handler = Handler(Looper.getMainLooper())
    private var isMonitoring = false
    /**
     * Last evaluated result per rule id, used to detect a false-to-true edge rather than a steady
     * true.
     */
    private var lastConditionStates = mutableMapOf<Int, Boolean>()
    private var latestVehicleData: JSONObject? = null
    private var matchLogCount = 0
    /**
     * Persisted with the rules so ids stay unique across restarts.
     */
    private var nextId = 1
    private var debugCount = 0
    /**
     * Mirrors triggerKey() of every rule in entryList; each add, update, remove and load must keep
     * both in step.
     */
    private val usedKeySet = mutableSetOf<String>()

    /** 当前联动激活的卡片ID回调 */
    var onCardActivated: ((cardId: Int) -> Unit)? = null
    /** 规则列表变化回调 */
    var onLinkageChanged: (() -> Unit)? = null

    /**
     * If LedControlManager.context is still null at first access, this loads nothing;
     * startMonitoring retries when the list is empty.
     */
    init { loadFromPrefs() }

    /**
     * Returns a copy so callers cannot change the list behind the persistence and key bookkeeping.
     */
    val entries: List<LinkageEntry> get() = entryList.toList()
    /** 已占用的触发键集合 */
    val usedKeys: Set<String> get() = usedKeySet.toSet()

    /** 触发联动，从头开始轮播卡片 */
    private fun activateLinkage(entry: LinkageEntry) {
        // A rule with no cards never sets activeLinkageId, so it cannot block later polling.
        if (entry.ledCards.isEmpty()) return
        activeLinkageId = entry.id
        activeCardIndex = 0
        sendNextCard(entry)
    }

    /** 取消当前激活的联动 */
    private fun cancelActiveLinkage() {
        activeCardDelayRunnable?.let { handler.removeCallbacks(it) }
        activeCardDelayRunnable = null
        activeLinkageId = null
        activeCardIndex = 0
    }

    /** 检查单个联动条件是否满足（防崩溃：try-catch包裹） */
    private fun checkCondition(entry: LinkageEntry, c: JSONObject?): Boolean {
        // Any exception counts as "not matched" for this rule only, so the other rules are still
        // checked in the same poll.
        return try {
            when (entry.triggerType) {
                TriggerType.SPEED -> checkSpeed(entry.triggerValue, entry.id, c?.optJSONObject("speed"))
                TriggerType.GEAR -> checkGear(entry.triggerValue, entry.id, c?.optJSONObject("gear"))
                TriggerType.DOOR -> checkDoor(entry.triggerValue, entry.id, c?.optJSONObject("door"))
                TriggerType.LIGHT -> checkLight(entry.triggerValue, entry.id, c?.optJSONObject("light"))
                // Accelerator and brake share one JSON object and differ only by the key read, so
                // one depth check serves both.
                TriggerType.ACCEL -> checkDepth(entry.triggerValue, entry.id, c?.optJSONObject("accelBrake"), "accelDeepness", "油门")
                TriggerType.BRAKE -> checkDepth(entry.triggerValue, entry.id, c?.optJSONObject("accelBrake"), "brakeDeepness", "制动")
            }
        } catch (e: Exception) {
            Log.e(TAG, "checkCondition异常 id=${entry.id}: ${e.message}")
            false
        }
    }

    /** 通用深度检查（油门/制动） */
    private fun checkDepth(value: String, id: Int, c: JSONObject?, key: String, label: String): Boolean {
        // A missing object or key reads as 0, which satisfies expressions such as "<10".
        val v = c?.optInt(key, 0) ?: 0
        val r = compareValue(v, value)
        if (debugCount % 20 == 0) Log.e(TAG, "  check$label id=$id val=$value actual=$v → $r")
        return r
    }

    /** 门窗状态联动 */
    private fun checkDoor(value: String, id: Int, c: JSONObject?): Boolean {
        // Maps the rule's display value to the key in the door object; a reading of 1 counts as
        // open, and an unknown value never matches.
        val map = mapOf("左前门开" to "左前", "右前门开" to "右前", "左后门开" to "左后", "右后门开" to "右后", "后备箱开" to "后备箱", "引擎盖开" to "引擎盖")
        val key = map[value] ?: return false
        val v = c?.optInt(key, 0) ?: 0
        val r = v == 1
        if (debugCount % 20 == 0) Log.e(TAG, "  checkDoor id=$id val=$value key=$key value=$v → $r")
        return r
    }

    /** 档位联动 */
    private fun checkGear(value: String, id: Int, c: JSONObject?): Boolean {
        // The text gear wins when present; only an absent, null or empty "gear" falls back to the
        // numeric gearRaw mapping below.
        val gearStr = if (c == null || c.isNull("gear")) "" else c.optString("gear")
        val matched = if (gearStr.isNotEmpty()) gearStr == value else {
            val raw = c?.optInt("gearRaw", -1) ?: -1
            // Any gearRaw outside 0..5, including the default -1, maps to "" and so matches no
            // rule value.
            val s = when (raw) { 3 -> "P"; 2 -> "D"; 0 -> "N"; 1 -> "R"; 4 -> "S"; 5 -> "M"; else -> "" }
            s == value
        }
        if (debugCount % 20 == 0) Log.e(TAG, "  checkGear id=$id val=$value gearStr=$gearStr raw=${c?.optInt("gearRaw", -1)} → $matched")
        return matched
    }

    /** 灯光联动 */
    private fun checkLight(value: String, id: Int, c: JSONObject?): Boolean {
        // Unknown light names yield false rather than throwing.
        val r = when (value) {
            "左转灯" -> (c?.optInt("turnLightFlash", 0) ?: 0) == 2
            "右转灯" -> (c?.optInt("turnLightFlash", 0) ?: 0) == 4
            "双闪" -> (c?.optInt("turnLightFlash", 0) ?: 0) == 6
            "倒车灯" -> (c?.optInt("reversingLight", 0) ?: 0) == 1
            "刹车灯" -> (c?.optInt("stopLight", 0) ?: 0) == 1
            "日行灯" -> (c?.optInt("daytimeLight", 0) ?: 0) == 1
            else -> false
        }
        if (debugCount % 20 == 0) Log.e(TAG, "  checkLight id=$id val=$value json=${c?.toString()?.take(120)} → $r")
        return r
    }

    /** 车速联动 */
    private fun checkSpeed(value: String, id: Int, c: JSONObject?): Boolean {
        val v = c?.optInt("speed", 0) ?: 0
        val r = compareValue(v, value)
        if (debugCount % 20 == 0) Log.e(TAG, "  checkSpeed id=$id val=$value actual=$v → $r")
        return r
    }

    /** 轮询检查所有联动条件（防崩溃：每条规则独立try-catch） */
    private fun checkTriggers() {
        // Skipping while a linkage plays leaves lastConditionStates untouched, so a condition that
        // stays true during playback will not fire again afterwards.
        if (entryList.isEmpty() || activeLinkageId != null) return
        val enabled = entryList.filter { it.isEnabled }.toMutableList()
        // With the 200 ms poll, logging on every 20th pass gives roughly one debug dump every 4
        // seconds.
        debugCount++
        if (debugCount % 20 == 0) {
            val speed = latestVehicleData?.optJSONObject("speed")
            val gear = latestVehicleData?.optJSONObject("gear")
            val door = latestVehicleData?.optJSONObject("door")
            val light = latestVehicleData?.optJSONObject("light")
            val ab = latestVehicleData?.optJSONObject("accelBrake")
            Log.e(TAG, "轮询#$debugCount: speed=$speed gear=$gear accelBrake=$ab door=$door light=$light lastStates=$lastConditionStates 规则数=${entryList.size}")
        }
        var hasAnyTrue = false
        var triggeredEntry: LinkageEntry? = null
        // All enabled rules are evaluated and their states stored even after a trigger is found,
        // so later rules do not fire a stale edge on the next poll.
        for (entry in enabled) {
            val isTrue = checkCondition(entry, latestVehicleData)
            if (isTrue) hasAnyTrue = true
            val wasTrue = lastConditionStates[entry.id] ?: false
            // Only the first rising rule in list order fires; e.g. if rules 2 and 5 both turn true
            // together, rule 2 plays and rule 5's true state is recorded, so it will not fire
            // until it drops and rises again.
            if (isTrue && !wasTrue && triggeredEntry == null) triggeredEntry = entry
            lastConditionStates[entry.id] = isTrue
        }
        // 联动触发
        if (triggeredEntry != null) {
            Log.e(TAG, "联动触发! id=${triggeredEntry.id} type=${triggeredEntry.triggerType.label} val=${triggeredEntry.triggerValue} cards=${triggeredEntry.ledCardIds()}")
            // A trigger cancels any pending doodle so it cannot overwrite the cards being shown.
            doodleTimer?.let { handler.removeCallbacks(it) }; doodleTimer = null
            activateLinkage(triggeredEntry)
        }
        // 事件空置超时：所有条件不匹配 → 5秒后涂鸦
        if (!hasAnyTrue && enabled.isNotEmpty()) {
            if (doodleTimer == null) {
                Log.e(TAG, "所有条件不匹配，5秒后涂鸦清除")
                doodleTimer = Runnable {
                    doodleTimer = null
                    // Clearing the states makes any condition that is true on the next poll count
                    // as a fresh rising edge.
                    lastConditionStates.clear()
                    LedControlManager.sendDoodle()
                    Log.e(TAG, "涂鸦清除完成")
                }.also { handler.postDelayed(it, 5000) }
            }
        }
    }

    /** 比较实际值与表达式值 */
    private fun compareValue(actual: Int, expr: String): Boolean = when {
        // Two-character operators are tested before ">" and "<"; otherwise ">=30" would strip to
        // "=30", fail to parse and compare against 0. Example: actual 45 with ">=30" gives 45 >=
        // 30 = true.
        expr.startsWith(">=") -> actual >= (expr.drop(2).trim().toIntOrNull() ?: 0)
        expr.startsWith("<=") -> actual <= (expr.drop(2).trim().toIntOrNull() ?: 0)
        expr.startsWith(">") -> actual > (expr.drop(1).trim().toIntOrNull() ?: 0)
        expr.startsWith("<") -> actual < (expr.drop(1).trim().toIntOrNull() ?: 0)
        // A bare number means equality, and any unparsable number falls back to 0.
        expr.startsWith("==") -> actual == (expr.drop(2).trim().toIntOrNull() ?: 0)
        else -> actual == (expr.toIntOrNull() ?: 0)
    }

    private fun monitorImpl() {
        if (!isMonitoring) return
        // A failed call keeps the previous snapshot; a null client or reply sets the snapshot to
        // null.
        try { latestVehicleData = coreClient?.sendCommand("getAllData")?.optJSONObject("data") } catch (e: Exception) {}
        checkTriggers()
        // Reposts itself while isMonitoring is true; stopMonitoring ends the loop through the
        // check at the top.
        handler.postDelayed({ monitorImpl() }, 200)
    }

    private fun sendNextCard(entry: LinkageEntry) {
        // Drops a call that belongs to a cancelled or replaced linkage.
        val c = activeLinkageId ?: return
        if (c != entry.id) return
        if (activeCardIndex >= entry.ledCards.size) { cancelActiveLinkage(); return }
        val step = entry.ledCards[activeCardIndex]
        onCardActivated?.invoke(step.cardId)
        // The strip takes the code the page's buttons send: the card index for Chinese cards,
        // index + 20 otherwise (LedPageBuilder.buttonP2).
        val zh = LedControlManager.context?.getString(R.string.led_card_0)?.startsWith("紧急") ?: true
        LedControlManager.send(if (zh) step.cardId else step.cardId + 20)
        activeCardIndex++
        if (activeCardIndex < entry.ledCards.size) {
            // A step's delay is the wait after that card before the next one; e.g. cards [(3, 2
            // s), (5, 4 s)] send 3, then 5 two seconds later, then end at once, so the last delay
            // is unused.
            activeCardDelayRunnable = Runnable { if (activeLinkageId == entry.id) sendNextCard(entry) }.also { handler.postDelayed(it, step.delaySeconds * 1000L) }
        } else cancelActiveLinkage()
    }

    /** 添加联动规则 */
    fun addEntry(entry: LinkageEntry) {
        // Overwrites any id the caller set; the trigger key is recorded without checking isKeyUsed
        // here.
        entry.id = nextId++; entryList.add(entry); usedKeySet.add(entry.triggerKey()); onLinkageChanged?.invoke(); saveToPrefs()
    }

    /** 检查触发键是否已被占用 */
    fun isKeyUsed(triggerKey: String): Boolean = triggerKey in usedKeySet

    /** 从SharedPreferences加载（启动时自动调用） */
    fun loadFromPrefs() {
        // Any malformed data aborts the loop, keeping only the rules parsed before the failure.
        try {
            val ctx = LedControlManager.context ?: return
            val prefs = ctx.getSharedPreferences("led_linkage_v2", Context.MODE_PRIVATE)
            // Keys and layout must match what saveToPrefs writes.
            nextId = prefs.getInt("nextId", 1)
            val j = prefs.getString("entries", "[]") ?: "[]"
            val arr = JSONArray(j)
            entryList.clear()
            usedKeySet.clear()
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i)
                val cards = mutableListOf<LinkageCardStep>()
                val ca = o.optJSONArray("cards")
                for (k in 0 until ca.length()) {
                    val co = ca.optJSONObject(k)
                    cards.add(LinkageCardStep(co.getInt("id"), co.getInt("delay")))
                }
                entryList.add(LinkageEntry(o.getInt("id"), TriggerType.valueOf(o.getString("type")), o.getString("value"), cards, o.getBoolean("enabled")))
                usedKeySet.add(entryList.last().triggerKey())
            }
        } catch (e: Exception) {}
    }

    /** 手动清除涂鸦 */
    fun manualClearDoodle() {
        // Same cleanup as the timed doodle, run at once.
        doodleTimer?.let { handler.removeCallbacks(it) }; doodleTimer = null
        lastConditionStates.clear()
        LedControlManager.sendDoodle()
    }

    /** 删除联动规则 */
    fun removeEntry(entryId: Int) {
        // The matching rules are captured before removal so their trigger keys can be freed.
        val removed = entryList.filter { it.id == entryId }
        entryList.removeAll { it.id == entryId }
        removed.forEach { usedKeySet.remove(it.triggerKey()) }
        if (activeLinkageId == entryId) cancelActiveLinkage()
        onLinkageChanged?.invoke(); saveToPrefs()
    }

    /** 保存到 SharedPreferences（无 Context 不炸） */
    fun saveToPrefs() {
        try {
            val ctx = LedControlManager.context ?: return
            val prefs = ctx.getSharedPreferences("led_linkage_v2", Context.MODE_PRIVATE)
            val arr = JSONArray()
            for (entry in entryList) {
                val o = JSONObject(); o.put("id", entry.id); o.put("type", entry.triggerType.name); o.put("value", entry.triggerValue)
                val ca = JSONArray(); for (c in entry.ledCards) { val co = JSONObject(); co.put("id", c.cardId); co.put("delay", c.delaySeconds); ca.put(co) }
                o.put("cards", ca); o.put("enabled", entry.isEnabled); arr.put(o)
            }
            // apply() writes asynchronously; the in-memory list stays the source of truth.
            prefs.edit().putString("entries", arr.toString()).putInt("nextId", nextId).apply()
        } catch (e: Exception) {}
    }

    /** 开始监控（防崩溃：重复调用安全） */
    fun startMonitoring() {
        if (isMonitoring) return
        // Picks up rules that could not be loaded at init because no context existed yet.
        if (entryList.isEmpty()) loadFromPrefs()
        coreClient = BYDCoreServiceClient()
        Log.e(TAG, "startMonitoring: entries=${entryList.size} enabled=${entryList.count { it.isEnabled }} first=${entryList.firstOrNull()?.let { "${it.triggerType.name}_${it.triggerValue}" }}")
        isMonitoring = true
        monitorImpl()
    }

    private const val TAG = "Linkage"

    /** 停止监控 */
    fun stopMonitoring() {
        isMonitoring = false; cancelActiveLinkage()
        doodleTimer?.let { handler.removeCallbacks(it) }; doodleTimer = null
        // Clearing the states means conditions already true when monitoring restarts count as new
        // edges.
        lastConditionStates.clear(); coreClient = null; latestVehicleData = null
    }

    /** 切换联动开关 */
    fun toggleEntry(entryId: Int) {
        for (e in entryList) {
            if (e.id == entryId) {
                e.isEnabled = !e.isEnabled
                // Enabling needs no extra step; disabling the playing rule stops its remaining
                // cards.
                if (!e.isEnabled && activeLinkageId == entryId) cancelActiveLinkage()
                onLinkageChanged?.invoke(); saveToPrefs(); break
            }
        }
    }

    /** 更新联动规则 — 编辑功能 */
    fun updateEntry(entryId: Int, entry: LinkageEntry) {
        for (i in entryList.indices) {
            if (entryList[i].id == entryId) {
                // The old key is released first so an edit may keep the same trigger; an unknown
                // id changes nothing.
                usedKeySet.remove(entryList[i].triggerKey())
                entry.id = entryId  // 保留原ID
                entryList[i] = entry
                usedKeySet.add(entry.triggerKey())
                onLinkageChanged?.invoke(); saveToPrefs(); break
            }
        }
    }
}
