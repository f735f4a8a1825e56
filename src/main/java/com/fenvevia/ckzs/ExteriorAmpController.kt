package com.fenvevia.ckzs

import com.fenvevia.externalvoicebroadcast.utils.ModiAmpBridge
import java.util.concurrent.Executors

/**
 * 车外功放开关（计数）：第一个 acquireAmp 打开、最后一个 releaseAmp 关闭。
 * 在核心服务进程里直接经 HAL 切换（CoreAudioController.setExteriorSpeaker），
 * 在应用进程里经核心服务的 setBodyworkProp（ModiAmpBridge）。切换在单独线程上按顺序执行。
 */
object ExteriorAmpController {

    private const val TAG = "ExteriorAmp"
    private var count = 0
    private val switcher = Executors.newSingleThreadExecutor { r -> Thread(r, "ExteriorAmp").apply { isDaemon = true } }

    @Synchronized
    fun acquireAmp() {
        count++
        if (count == 1) switch(true)
    }

    @Synchronized
    fun releaseAmp() {
        if (count == 0) return
        count--
        if (count == 0) switch(false)
    }

    private fun switch(on: Boolean) {
        switcher.execute {
            if (!CoreAudioController.setExteriorSpeaker(on)) ModiAmpBridge.setAmp(on)
            L.d(TAG, "exterior amp ${if (on) "on" else "off"}")
        }
    }
}
