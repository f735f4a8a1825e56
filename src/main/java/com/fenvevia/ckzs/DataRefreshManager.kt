/*
 * Polls vehicle data on a background looper and renders it as sectioned text in a TextView and an
 * optional dialog TextView. refreshRunnable calls refreshData, which first asks the core client
 * for one combined snapshot. On success it flattens the snapshot into lastFlatData, fires the
 * callbacks, builds the sections and posts the text to the UI thread. If no snapshot comes back,
 * it restarts the core service at most once every 30 s and falls back to refreshDataLegacy, which
 * issues one command per category and builds the same JSON layout. destroy() quits the looper, so
 * it must be the last call.
 */
package com.fenvevia.ckzs

import android.app.Activity
import android.os.Handler
import android.os.HandlerThread
import android.widget.TextView
import com.fenvevia.ckzs.vehicle.BYDCoreServiceClient
import org.json.JSONObject

/**
 * 数据刷新管理器：优先用单次 getAllData 获取全部数据，不可用时逐项拉取。
 * 独立持有 HandlerThread，stop() 清除 running 并移除 runnable，不退出线程。
 */
class DataRefreshManager(
    private val activity: Activity,
    private val tvData: TextView,
    private val tvStatus: TextView,
    private val coreClient: BYDCoreServiceClient
) {

    private val ui: UiHelper by lazy { UiHelper(activity) }

    /**
     * When true, each refresh also writes ADB and Core status to tvStatus (plus WS in the
     * getAllData path); when false, tvStatus is left untouched.
     */
    var debugUnlocked = false

    /**
     * The thread starts at construction, so the handler's looper exists at once; all refresh work
     * runs off the UI thread, which is why every view write goes through safeUiRun.
     */
    private val refreshThread = HandlerThread("DataRefresh").also { it.start() }
    private val refreshHandler = Handler(refreshThread.looper)
    /**
     * Written by the callers of start/stop and read without the lock on the refresh thread at the
     * top of run, hence volatile.
     */
    @Volatile var running = true

    /**
     * Reassigned as a whole on each successful pass, never mutated, so readers see either the
     * previous map or the new one; it stays empty until the first success.
     */
    var lastFlatData: Map<String, Any?> = emptyMap()

    // 回调
    var onRefreshData: ((JSONObject) -> Unit)? = null
    /**
     * Invoked right after onRefreshData with the same JSONObject, on the refresh thread.
     */
    var onCheckTriggers: ((JSONObject) -> Unit)? = null
    /**
     * Receives only values of 0 or more; a missing field yields -1, which is not forwarded.
     */
    var onAccelDeepness: ((Int) -> Unit)? = null

    // Dialog 引用
    var dataDialogTextView: TextView? = null

    /**
     * An anonymous object, so `this` inside run is the runnable itself, serving both as the lock
     * shared with start/stop and as the token for removeCallbacks.
     */
    private val refreshRunnable = object : Runnable {
        override fun run() {
            // Once stop() or destroy() clears running, a run that was already queued returns here
            // without queuing another.
            if (!running) return
            try {
                refreshData()
            } catch (_: Exception) {}
            // The next run is queued only after this one finishes, so the real period is the
            // refresh time plus 150 ms. Exceptions are swallowed so that one failed refresh does
            // not end the loop. Under the lock of start() and stop(), a stop() during this run
            // ends the chain, and a run that resume() queued meanwhile is replaced, not doubled.
            synchronized(this) {
                if (running) { refreshHandler.removeCallbacks(this); refreshHandler.postDelayed(this, 150) }
            }
        }
    }

    /**
     * Wall-clock ms of the last restart attempt; at 0, the first failed getAllData triggers a
     * restart immediately because now minus 0 far exceeds 30000.
     */
    private var lastCoreServiceRestart = 0L

    /**
     * The first run is posted with no delay; later runs get their 150 ms delay from run itself.
     */
    fun start() { synchronized(refreshRunnable) { running = true; refreshHandler.post(refreshRunnable) } }
    fun stop() { synchronized(refreshRunnable) { running = false; refreshHandler.removeCallbacks(refreshRunnable) } }
    /**
     * stop() first removes any queued run, so the following start() leaves exactly one run pending
     * instead of adding a second chain.
     */
    fun resume() {
        stop()
        start()
    }
    /**
     * quitSafely lets messages already due finish; any start() afterwards posts to a quit looper
     * and the post has no effect.
     */
    fun destroy() {
        running = false
        stop()
        refreshThread.quitSafely()
    }
    /**
     * Makes the next failed getAllData restart the core service at once instead of waiting out the
     * 30 s window.
     */
    fun resetCoreServiceRestart() { lastCoreServiceRestart = 0L }

    fun refreshData() {
        try {
            // A null response or one without "data" sends control to the restart-and-legacy path
            // below.
            val allDataResp = coreClient.sendCommand("getAllData")
            if (allDataResp != null && allDataResp.has("data")) {
                val allData = allDataResp.getJSONObject("data")
                // Flattened before the callbacks run, so a callback reading lastFlatData sees this
                // snapshot.
                lastFlatData = TriggerEvaluator.flattenVehicleData(allData)
                onRefreshData?.invoke(allData)
                onCheckTriggers?.invoke(allData)

                // Section order is fixed by these lines, not by key order in the JSON. A key whose
                // value is not an object makes getJSONObject throw, and the catch at 153 then
                // replaces the text, even though the callbacks already ran.
                val sb = StringBuilder()
                sb.append("══════ 车辆实时数据 ══════\n\n")
                if (allData.has("speed")) { val s = allData.getJSONObject("speed"); VehicleDataFormatter.appendSection(sb, "仪表盘", s) }
                if (allData.has("gear")) { val g = allData.getJSONObject("gear"); VehicleDataFormatter.appendSection(sb, "档位", g) }
                if (allData.has("battery")) { val b = allData.getJSONObject("battery"); VehicleDataFormatter.appendSection(sb, "电池", b) }
                if (allData.has("fuel")) { val f = allData.getJSONObject("fuel"); VehicleDataFormatter.appendSection(sb, "燃油/发动机", f) }
                if (allData.has("temperature")) { val t = allData.getJSONObject("temperature"); VehicleDataFormatter.appendSection(sb, "温度", t) }
                if (allData.has("trip")) { val t = allData.getJSONObject("trip"); VehicleDataFormatter.appendSection(sb, "行程", t) }
                if (allData.has("tyre")) { val t = allData.getJSONObject("tyre"); VehicleDataFormatter.appendSection(sb, "胎压", t) }
                if (allData.has("door")) { val d = allData.getJSONObject("door"); VehicleDataFormatter.appendSection(sb, "车门", d) }
                if (allData.has("window")) { val w = allData.getJSONObject("window"); VehicleDataFormatter.appendSection(sb, "车窗", w) }
                if (allData.has("light")) { val l = allData.getJSONObject("light"); VehicleDataFormatter.appendSection(sb, "灯光", l) }
                if (allData.has("brake")) { val b = allData.getJSONObject("brake"); VehicleDataFormatter.appendSection(sb, "制动", b) }
                if (allData.has("ac")) { val a = allData.getJSONObject("ac"); VehicleDataFormatter.appendSection(sb, "空调", a) }
                if (allData.has("charging")) { val c = allData.getJSONObject("charging"); VehicleDataFormatter.appendSection(sb, "充电", c) }
                if (allData.has("energy")) { val e = allData.getJSONObject("energy"); VehicleDataFormatter.appendSection(sb, "能量模式", e) }
                if (allData.has("safetyBelt")) { val s = allData.getJSONObject("safetyBelt"); VehicleDataFormatter.appendSectionObj(sb, "安全带", s) }
                if (allData.has("sensor")) { val s = allData.getJSONObject("sensor"); VehicleDataFormatter.appendSectionObj(sb, "传感器", s) }
                if (allData.has("pm25")) { val p = allData.getJSONObject("pm25"); VehicleDataFormatter.appendSectionObj(sb, "PM2.5", p) }
                if (allData.has("time")) { val t = allData.getJSONObject("time"); VehicleDataFormatter.appendSectionObj(sb, "时间", t) }
                if (allData.has("setting")) { val s = allData.getJSONObject("setting"); VehicleDataFormatter.appendSectionObj(sb, "车辆设置", s) }
                if (allData.has("vin")) { val v = allData.getJSONObject("vin"); VehicleDataFormatter.appendSection(sb, "车辆信息", v) }
                if (allData.has("faultCodes")) { val f = allData.getJSONObject("faultCodes"); VehicleDataFormatter.appendSectionObj(sb, "故障", f) }
                if (allData.has("steeringAngle")) { val s = allData.getJSONObject("steeringAngle"); VehicleDataFormatter.appendSectionObj(sb, "转向角度", s) }
                if (allData.has("powerState")) { val p = allData.getJSONObject("powerState"); VehicleDataFormatter.appendSectionObj(sb, "电源状态", p) }
                if (allData.has("accelBrake")) { val a = allData.getJSONObject("accelBrake"); VehicleDataFormatter.appendSectionObj(sb, "加速/制动深度", a) }

                // accelDeepness wins over accelerateDeepness; e.g. {"accelerateDeepness":35}
                // forwards 35. Its own try keeps a bad value from discarding the text built so
                // far.
                if (allData.has("accelBrake")) {
                    try {
                        val ab = allData.getJSONObject("accelBrake")
                        val d = when {
                            ab.has("accelDeepness") -> ab.getInt("accelDeepness")
                            ab.has("accelerateDeepness") -> ab.getInt("accelerateDeepness")
                            else -> -1
                        }
                        if (d >= 0) onAccelDeepness?.invoke(d)
                    } catch (_: Exception) {}
                }

                // Only the first nine values are labelled and printed; a six-element array prints
                // the first six labels, and a twelve-element one drops the last three.
                if (allData.has("radar")) {
                    val radar = allData.getJSONObject("radar")
                    if (radar.has("values")) {
                        sb.append("── 雷达 ──\n")
                        val arr = radar.getJSONArray("values")
                        val labels = arrayOf("左前", "右前", "左后", "右后", "左", "右", "前左中", "前右中", "后中")
                        for (i in 0 until minOf(arr.length(), 9)) sb.append(labels[i] + ": " + arr.get(i) + " cm\n")
                        sb.append("\n")
                    }
                }

                if (debugUnlocked) {
                    val coreOk = CoreServiceLauncher.isCoreServiceRunning()
                    val adbOk = AdbHelper.getInstance().isAuthorized()
                    // An exception from the WebSocket check counts as not running.
                    val wsOk = try { (RadarWebSocketServer.Companion as RadarWebSocketServer.Companion).isRunning() } catch (_: Exception) { false }
                    val status = "ADB:" + (if (adbOk) "✓" else "✗") + " Core:" + (if (coreOk) "✓" else "✗") + " WS:" + (if (wsOk) "✓" else "✗")
                    UiThreadHelper.safeUiRun(activity) { tvStatus.text = status }
                }
                // Built on the refresh thread and posted as one string; unlike refreshDataLegacy,
                // this path also updates dataDialogTextView.
                val result = sb.toString()
                UiThreadHelper.safeUiRun(activity) {
                    tvData.text = result
                    dataDialogTextView?.text = result
                }
                // Returning here skips the restart throttle and the legacy fallback.
                return
            }

            // Example: a restart at t=0 s means failures at 10 s and 25 s do not restart again,
            // while one at 31 s does.
            val now = System.currentTimeMillis()
            if (now - lastCoreServiceRestart > 30000) {
                lastCoreServiceRestart = now
                CoreServiceLauncher.startCoreServiceAsync(activity)
            }
            // Runs on every failed cycle, not only on cycles that trigger a restart.
            refreshDataLegacy()
        } catch (e: Exception) {
            UiThreadHelper.safeUiRun(activity) { tvData.text = "获取数据失败: " + e.message }
        }
    }

    /**
     * Builds allData under the same keys getAllData uses, so the flattener and the callbacks see
     * one layout whichever path produced it.
     */
    fun refreshDataLegacy() {
        try {
            val client = coreClient
            val sb = StringBuilder()
            sb.append("══════ 车辆实时数据 ══════\n\n")

            val allData = JSONObject()
            // The status-bar data is stored under "speed", matching the combined snapshot, while
            // its dashboard lines are printed inline with fixed units.
            val statusBar = client.getVehicleStatusBar()
            if (statusBar != null && statusBar.has("data")) {
                val d = statusBar.getJSONObject("data")
                allData.put("speed", d)
                sb.append("── 仪表盘 ──\n")
                if (d.has("speed")) sb.append("车速: " + d.get("speed") + " km/h\n")
                if (d.has("outdoorTemp")) sb.append("车外温度: " + d.get("outdoorTemp") + " °C\n")
                if (d.has("fuelPercent")) sb.append("燃油: " + d.get("fuelPercent") + " %\n")
                if (d.has("batteryPercent")) sb.append("电量: " + d.get("batteryPercent") + " %\n")
                if (d.has("gear")) sb.append("档位: " + d.get("gear") + "\n")
                if (d.has("totalMileage")) sb.append("总里程: " + d.get("totalMileage") + " km\n")
                if (d.has("elecRange")) sb.append("电续航: " + d.get("elecRange") + " km\n")
                if (d.has("fuelRange")) sb.append("油续航: " + d.get("fuelRange") + " km\n")
                sb.append("\n")
            }

            // Each pair is command to key; the order sets both request order and section order,
            // and the commands run one after another each cycle.
            val cmds = arrayOf(
                arrayOf("getTripInfo", "trip"), arrayOf("getAllTyrePressure", "tyre"),
                arrayOf("getDoorState", "door"), arrayOf("getWindowState", "window"),
                arrayOf("getLightState", "light"), arrayOf("getBrakeState", "brake"),
                arrayOf("getAcState", "ac"), arrayOf("getChargingState", "charging"),
                arrayOf("getFaultCodes", "faultCodes"), arrayOf("getVin", "vin"),
                arrayOf("getEnergyMode", "energy"), arrayOf("getFuelInfo", "fuel"),
                arrayOf("getSafetyBelt", "safetyBelt"), arrayOf("getSensor", "sensor"),
                arrayOf("getPM25", "pm25"), arrayOf("getTime", "time"),
                arrayOf("getSetting", "setting"), arrayOf("getSteeringAngle", "steeringAngle"),
                arrayOf("getPowerState", "powerState"), arrayOf("getAccelBrakeDeepness", "accelBrake")
            )
            // Titles for the section headers; a key missing from this map falls back to the raw
            // key at 209.
            val names = mapOf(
                "trip" to "行程", "tyre" to "胎压", "door" to "车门", "window" to "车窗",
                "light" to "灯光", "brake" to "制动", "ac" to "空调", "charging" to "充电",
                "faultCodes" to "故障", "vin" to "车辆信息", "energy" to "能量模式",
                "fuel" to "燃油/发动机", "safetyBelt" to "安全带", "sensor" to "传感器",
                "pm25" to "PM2.5", "time" to "时间", "setting" to "车辆设置",
                "steeringAngle" to "转向角度", "powerState" to "电源状态",
                "accelBrake" to "加速/制动深度"
            )

            for (cmd in cmds) {
                val resp = client.sendCommand(cmd[0])
                if (resp != null && resp.has("data")) {
                    val d = resp.getJSONObject("data")
                    // Empty data objects are left out of both allData and the text.
                    if (d.length() > 0) {
                        allData.put(cmd[1], d)
                        val name = names.get(cmd[1]) ?: cmd[1]
                        VehicleDataFormatter.appendSectionObj(sb, name, d)
                    }
                }
            }
            // This path does not call onAccelDeepness and shows no radar section.
            lastFlatData = TriggerEvaluator.flattenVehicleData(allData)
            onRefreshData?.invoke(allData)
            onCheckTriggers?.invoke(allData)
            if (debugUnlocked) {
                val coreOk = CoreServiceLauncher.isCoreServiceRunning()
                val adbOk = AdbHelper.getInstance().isAuthorized()
                val status = "ADB:" + (if (adbOk) "✓" else "✗") + " Core:" + (if (coreOk) "✓" else "✗")
                UiThreadHelper.safeUiRun(activity) { tvStatus.text = status }
            }
            val result = sb.toString()
            // Only tvData is updated here, not dataDialogTextView.
            UiThreadHelper.safeUiRun(activity) { tvData.text = result }
        } catch (e: Exception) {
            // If a command throws mid-loop, the sections gathered so far are discarded, and
            // neither lastFlatData nor the callbacks are updated.
            UiThreadHelper.safeUiRun(activity) { tvData.text = "获取数据失败: " + e.message }
        }
    }
}
