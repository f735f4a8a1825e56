package com.fenvevia.ckzs

import android.app.Activity
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.fenvevia.ckzs.vehicle.BYDCoreServiceClient

/**
 * CAN 事件页：每秒向核心服务取一次全部数据，把变化的数据项逐行记入日志。
 */
class CanPageBuilder(
    private val activity: Activity,
    private val ui: UiHelper,
    private val isDarkMode: Boolean,
    private val coreClient: BYDCoreServiceClient
) {

    var tvCanLog: TextView? = null
        private set

    private val handler = Handler(Looper.getMainLooper())
    @Volatile private var polling = false
    private var lastValues = mapOf<String, Any?>()

    fun build(): LinearLayout {
        val page = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            background = ui.createGradientBg(isDarkMode)
        }
        page.addView(TextView(activity).apply {
            text = "CAN 事件"; textSize = 16f; typeface = Typeface.DEFAULT_BOLD
            setTextColor(ui.textColor(isDarkMode))
            setPadding(ui.dp(16), ui.dp(16), ui.dp(16), ui.dp(8))
        })
        val log = TextView(activity).apply {
            textSize = 11f; typeface = Typeface.MONOSPACE; setTextColor(ui.subTextColor(isDarkMode))
            setPadding(ui.dp(16), 0, ui.dp(16), ui.dp(16))
        }
        tvCanLog = log
        page.addView(ScrollView(activity).apply { addView(log) }, LinearLayout.LayoutParams(-1, 0, 1f))
        return page
    }

    fun startCanEventPolling() {
        if (polling) return
        polling = true
        Thread {
            while (polling) {
                try {
                    val data = coreClient.sendCommand("getAllData")?.optJSONObject("data")
                    if (data != null) {
                        val values = TriggerEvaluator.flattenVehicleData(data)
                        if (lastValues.isNotEmpty()) {
                            for ((k, v) in values) if (lastValues[k] != v) appendLog("$k: ${lastValues[k]} → $v")
                        }
                        lastValues = values
                    }
                    Thread.sleep(1000)
                } catch (_: InterruptedException) {
                    break
                } catch (e: Exception) {
                    appendLog("poll fail: ${e.message}")
                }
            }
        }.start()
    }

    fun stopCanEventPolling() {
        polling = false
    }

    fun appendLog(line: String) {
        handler.post {
            val tv = tvCanLog ?: return@post
            // 只保留最近 200 行
            val lines = (tv.text.toString().lines().filter { it.isNotEmpty() } + line).takeLast(200)
            tv.text = lines.joinToString("\n")
        }
    }
}
