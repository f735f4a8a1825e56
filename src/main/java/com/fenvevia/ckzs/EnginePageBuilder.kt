package com.fenvevia.ckzs

import android.app.Activity
import android.content.SharedPreferences
import android.graphics.Typeface
import android.os.Handler
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView

/**
 * 引擎模拟页：启动/停止 EngineSimulator、选择引擎类型、车外播放开关，显示转速与各层音量。
 */
class EnginePageBuilder(
    private val activity: Activity,
    private val ui: UiHelper,
    private val isDarkMode: Boolean,
    private val handler: Handler,
    private val callbacks: Callbacks
) {

    interface Callbacks {
        fun getSharedPreferences(name: String, mode: Int): SharedPreferences
        var isOutsidePlayEnabled: Boolean
        val engineSimulator: EngineSimulator
        fun openEnginePage(open: Boolean)
    }

    private lateinit var tvStatus: TextView
    private lateinit var btnStart: TextView

    private val statusRun = object : Runnable {
        override fun run() {
            updateStatus()
            if (callbacks.engineSimulator.isRunning) handler.postDelayed(this, 200)
        }
    }

    fun build(): LinearLayout {
        val sim = callbacks.engineSimulator
        val root = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            background = ui.createGradientBg(isDarkMode)
            setPadding(ui.dp(16), ui.dp(16), ui.dp(16), ui.dp(16))
        }
        root.addView(TextView(activity).apply {
            text = "‹ 引擎模拟"; textSize = 18f; typeface = Typeface.DEFAULT_BOLD
            setTextColor(ui.textColor(isDarkMode))
            setOnClickListener { callbacks.openEnginePage(false) }
        })

        val types = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL; setPadding(0, ui.dp(12), 0, ui.dp(12)) }
        val typeViews = mutableListOf<TextView>()
        fun paintTypes() {
            EngineSoundGenerator.EngineType.values().forEachIndexed { i, t ->
                typeViews[i].background = ui.roundedBg(if (t == sim.getEngineType()) 0xFF2196F3.toInt() else 0xFF607D8B.toInt(), 6f)
            }
        }
        for (type in EngineSoundGenerator.EngineType.values()) {
            val tv = TextView(activity).apply {
                text = type.key; textSize = 13f; setTextColor(-1); gravity = Gravity.CENTER
                setPadding(ui.dp(14), ui.dp(8), ui.dp(14), ui.dp(8))
                setOnClickListener { sim.setEngineType(type); paintTypes() }
            }
            typeViews.add(tv)
            types.addView(tv, LinearLayout.LayoutParams(-2, -2).apply { rightMargin = ui.dp(8) })
        }
        paintTypes()
        root.addView(types)

        root.addView(Switch(activity).apply {
            text = "车外播放"; setTextColor(ui.textColor(isDarkMode))
            isChecked = callbacks.isOutsidePlayEnabled
            setOnCheckedChangeListener { _, checked -> callbacks.isOutsidePlayEnabled = checked }
        })

        btnStart = TextView(activity).apply {
            textSize = 16f; setTextColor(-1); gravity = Gravity.CENTER
            setPadding(ui.dp(24), ui.dp(12), ui.dp(24), ui.dp(12))
            setOnClickListener { toggleEngine() }
        }
        root.addView(btnStart, LinearLayout.LayoutParams(-2, -2).apply { topMargin = ui.dp(12) })

        tvStatus = TextView(activity).apply {
            textSize = 12f; typeface = Typeface.MONOSPACE; setTextColor(ui.subTextColor(isDarkMode))
            setPadding(0, ui.dp(12), 0, 0)
        }
        root.addView(tvStatus)
        updateStatus()
        return root
    }

    private fun toggleEngine() {
        val sim = callbacks.engineSimulator
        if (sim.isRunning) {
            sim.stop()
            updateStatus()
            return
        }
        btnStart.isEnabled = false
        tvStatus.text = "准备引擎声音…"
        Thread {
            val installed = sim.ensureSoundsInstalled()
            handler.post {
                btnStart.isEnabled = true
                if (!installed) {
                    tvStatus.text = "未找到引擎声音文件"
                    return@post
                }
                sim.start { handler.post(statusRun) }
                updateStatus()
            }
        }.start()
    }

    private fun updateStatus() {
        if (!::btnStart.isInitialized) return
        val sim = callbacks.engineSimulator
        btnStart.text = if (sim.isRunning) "停止引擎" else "启动引擎"
        btnStart.background = ui.roundedBg(if (sim.isRunning) 0xFFF44336.toInt() else 0xFF4CAF50.toInt(), 8f)
        tvStatus.text = if (sim.isRunning) {
            "RPM ${sim.rpm.toInt()}  油门 ${(sim.throttle * 100).toInt()}%\n" + sim.getLayerInfo().joinToString("\n")
        } else "引擎已停止"
        tvStatus.visibility = View.VISIBLE
    }
}
