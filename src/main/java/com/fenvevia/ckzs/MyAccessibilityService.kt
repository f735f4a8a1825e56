package com.fenvevia.ckzs

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.AccessibilityServiceInfo
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.view.KeyEvent
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo

class MyAccessibilityService : AccessibilityService() {

    companion object {
        var instance: MyAccessibilityService? = null
            private set
        private var realtimeKeySpeaking = false
        @Volatile private var realtimeKeyCodeField: Int = -1
        private var lastForegroundCls: String = ""
        // The launcher's HOME activity, resolved once per launcher window change; content events
        // reuse it.
        private var launcherHomeCls: String? = null
        private var foregroundIsLauncher = false
        private var lastWindowBroadcastTime = 0L

        val realtimeKeyCode: Int get() = realtimeKeyCodeField

        fun isRealtimeKeySpeaking(): Boolean = realtimeKeySpeaking

        /**
         * A negative code means no key is assigned. The monitor is started, stopped or restarted
         * only on a change across that boundary or between two valid codes, and only while the
         * service is connected. The code is not saved here; onServiceConnected reloads it from
         * "realtime_keycode".
         */
        fun setRealtimeKeyCode(code: Int) {
            val old = realtimeKeyCodeField
            realtimeKeyCodeField = code
            if (instance != null) {
                if (old < 0 && code >= 0) {
                    L.i("A11yKey", "realtimeKeyCode changed to $code, starting getevent monitor")
                    startGetEventMonitor(instance!!)
                } else if (old >= 0 && code < 0) {
                    L.i("A11yKey", "realtimeKeyCode cleared, stopping getevent monitor")
                    stopGetEventMonitor()
                } else if (old != code && code >= 0) {
                    L.i("A11yKey", "realtimeKeyCode changed $old->$code, restarting getevent monitor")
                    // Stopping first clears getEventRunning so the start guard lets the new thread
                    // launch.
                    stopGetEventMonitor()
                    startGetEventMonitor(instance!!)
                }
            }
        }

        fun setRealtimeKeySpeaking(speaking: Boolean, ctx: android.content.Context) {
            realtimeKeySpeaking = speaking
            try {
                ctx.getSharedPreferences("ckzs", android.content.Context.MODE_PRIVATE)
                    .edit().putBoolean("realtime_key_speaking", speaking).apply()
            } catch (_: Exception) {}
        }

        @Volatile private var getEventThread: Thread? = null
        @Volatile private var getEventRunning = false

        fun startGetEventMonitor(ctx: android.content.Context) {
            // One monitor thread at a time; the flag is cleared by stopGetEventMonitor or when the
            // current monitor thread ends. A thread replaced by a restart stops at its next line
            // and leaves the flag to the new one.
            if (getEventRunning) return
            getEventRunning = true
            getEventThread = Thread {
                try {
                    L.i("A11yKey", "getevent monitor starting via adb shell")
                    // The app itself can neither run adb nor read /dev/input: getevent runs with the
                    // shell uid over the app's ADB connection, authorised with its saved key.
                    val adb = AdbHelper.getInstance()
                    if (!adb.isAuthorized()) adb.init(ctx) {}
                    val proc = adb.openShell("getevent -l /dev/input/event0 2>/dev/null || getevent -l 2>/dev/null")
                        ?: throw IllegalStateException("adb not authorized")
                    val reader = proc.source.inputStream().bufferedReader()
                    L.i("A11yKey", "getevent monitor started")
                    var line: String?
                    while (getEventRunning) {
                        line = reader.readLine()
                        // A null line means the getevent process ended; the loop exits and the
                        // cleanup below clears getEventRunning so a later start can launch a new
                        // thread. A thread that a restart replaced exits here as well.
                        if (line == null || getEventThread !== Thread.currentThread()) break
                        if (line.contains("KEY_")) {
                            // With -l the last three fields are "<type> <code> <value>" as labels,
                            // after the device path when getevent reads every device. For example,
                            // "EV_KEY KEY_F1 DOWN": the kernel's key name without "KEY_" is the
                            // Android name, so KEY_F1 gives KEYCODE_F1 (131), the code that the
                            // settings page stores. DOWN is a press, UP a release and REPEAT an
                            // autorepeat, so only presses toggle.
                            val parts = line.trim().split("\\s+".toRegex()).takeLast(3)
                            if (parts.size >= 3 && parts[0] == "EV_KEY") {
                                val keyCode = KeyEvent.keyCodeFromString("KEYCODE_" + parts[1].removePrefix("KEY_"))
                                if (keyCode == realtimeKeyCodeField && parts[2] == "DOWN") {
                                    L.i("A11yKey", "getevent: keyCode=$keyCode matched, toggling speak")
                                    // The new state is the inverse of what OutsidePlayService
                                    // reports as playing, not of the stored flag, so a press
                                    // always flips the real playback state.
                                    realtimeKeySpeaking = !OutsidePlayService.isRealtimeSpeaking
                                    try {
                                        ctx.getSharedPreferences("ckzs", android.content.Context.MODE_PRIVATE)
                                            .edit().putBoolean("realtime_key_speaking", realtimeKeySpeaking).apply()
                                    } catch (_: Exception) {}
                                    val intent = Intent("com.fenvevia.ckzs.ACTION_PLAY_OUTSIDE").apply {
                                        setPackage(ctx.packageName)
                                        if (realtimeKeySpeaking) putExtra("command", "startRealtime")
                                        else putExtra("command", "stopRealtime")
                                        putExtra("gain", OutsidePlayService.getGainValue())
                                    }
                                    // If startForegroundService throws, startService is tried; a
                                    // second failure is dropped.
                                    try { intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); ctx.startForegroundService(intent) }
                                    catch (_: Exception) { try { ctx.startService(intent) } catch (_: Exception) {} }
                                }
                            }
                        }
                    }
                    reader.close(); proc.close()
                } catch (e: Exception) { L.e("A11yKey", "getevent monitor error: ${e.message}") }
                if (getEventThread === Thread.currentThread()) getEventRunning = false
                L.i("A11yKey", "getevent monitor stopped")
            }.apply { name = "getevent-monitor"; isDaemon = true }
            getEventThread?.start()
        }

        /**
         * The loop checks getEventRunning only after readLine returns, so the thread ends on its
         * next line or when the stream closes.
         */
        fun stopGetEventMonitor() { getEventRunning = false; try { getEventThread?.interrupt() } catch (_: Exception) {} }
    }

    /**
     * Depth-first substring search. contentDescription is checked before text, and the first match
     * is returned.
     */
    private fun findNodeByText(node: AccessibilityNodeInfo, text: String): AccessibilityNodeInfo? {
        node.contentDescription?.let { if (it.toString().contains(text)) return node }
        node.text?.let { if (it.toString().contains(text)) return node }
        for (i in 0 until node.childCount) {
            val child = node.getChild(i) ?: continue
            val r = findNodeByText(child, text)
            if (r != null) return r
        }
        return null
    }

    fun clickViewByText(text: String): Boolean {
        val root = rootInActiveWindow ?: return false
        try {
            val target = findNodeByText(root, text)
            // Only the matched node itself is clicked; nothing happens if it is not clickable.
            if (target != null && target.isClickable) return target.performAction(AccessibilityNodeInfo.ACTION_CLICK)
            return false
        } finally { root.recycle() }
    }

    private fun isLauncherDefaultPage(cls: String): Boolean {
        val defaultPages = listOf("Setting", "setting", "AppList", "AppGrid", "EditPage", "Wallpaper", "Widget", "Notification", "Search", "Launcher", "AllApps", "AppsPage")
        return defaultPages.any { cls.contains(it) }
    }

    private fun isLauncherHomeClass(cls: String): Boolean {
        return cls.contains("home") || cls.contains("Home")
                || cls.contains("HomePage") || cls.contains("MainPage")
                || cls.contains("DesktopActivity") || cls.contains("WorkSpace")
    }

    /**
     * Returns the package's HOME activity class, or null if it has none or the lookup throws.
     */
    private fun resolveLauncherHomeActivity(pkg: String): String? {
        try {
            val resolved = packageManager.resolveActivity(
                Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).setPackage(pkg),
                PackageManager.MATCH_DEFAULT_ONLY
            )
            resolved?.let {
                val cls = it.activityInfo.name
                L.d("MyAccessibility", "resolveLauncherHome: pkg=$pkg cls=$cls")
                return cls
            }
        } catch (e: Exception) {
            L.d("MyAccessibility", "resolveLauncherHome fail: ${e.message}")
        }
        return null
    }

    private fun sendWindowBroadcast(pkg: String, isHome: Boolean, cls: String = "") {
        try {
            val intent = Intent("com.fenvevia.ckzs.ACTION_WINDOW_CHANGED").apply {
                setPackage(packageName)
                putExtra("pkg", pkg)
                putExtra("isHome", if (isHome) 1 else 0)
                putExtra("cls", cls)
            }
            sendBroadcast(intent)
        } catch (_: Exception) { }
    }

    /**
     * This is the class of the active window's root node; it is null when there is no active
     * window.
     */
    fun getCurrentActivityName(): String? {
        return rootInActiveWindow?.let { root -> try { root.className?.toString() } finally { root.recycle() } }
    }

    private fun toggleRealtimeSpeak(start: Boolean) {
        try {
            val intent = Intent("com.fenvevia.ckzs.ACTION_PLAY_OUTSIDE").apply {
                setPackage(packageName)
                if (start) putExtra("command", "startRealtime") else putExtra("command", "stopRealtime")
            }
            startForegroundService(intent)
        } catch (e: Exception) { L.e("MyAccessibilityService", "toggleRealtimeSpeak FAIL: ${e.message}") }
    }

    override fun onServiceConnected() {
        super.onServiceConnected()
        instance = this
        try {
            val info = serviceInfo
            // Key events reach onKeyEvent only with FLAG_REQUEST_FILTER_KEY_EVENTS set, so it is
            // added to whatever the service config already declares rather than replacing it.
            info.flags = info.flags or AccessibilityServiceInfo.FLAG_REQUEST_FILTER_KEY_EVENTS
            info.eventTypes = info.eventTypes or
                    AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED or
                    AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED
            setServiceInfo(info)
            L.i("MyAccessibility", "onServiceConnected: flags=${info.flags} capabilities requested")
        } catch (e: Exception) { L.e("MyAccessibility", "onServiceConnected: set flags fail: ${e.message}") }
        val prefs = getSharedPreferences("ckzs", Context.MODE_PRIVATE)
        realtimeKeyCodeField = prefs.getInt("realtime_keycode", -1)
        realtimeKeySpeaking = prefs.getBoolean("realtime_key_speaking", false)
        if (realtimeKeyCode >= 0) {
            L.i("MyAccessibility", "realtimeKeyCode=$realtimeKeyCode, starting getevent monitor")
            startGetEventMonitor(this)
        } else {
            L.i("MyAccessibility", "realtimeKeyCode=$realtimeKeyCode, skip getevent monitor")
        }
        // Sets the initial launcher state so content events are handled before the first window
        // state event arrives.
        rootInActiveWindow?.let { root ->
            try {
                val pkg = root.packageName?.toString() ?: ""
                val cls = root.className?.toString() ?: ""
                val isLauncher = (pkg.contains("launcher") || pkg.contains("Launcher"))
                foregroundIsLauncher = isLauncher && (isLauncherHomeClass(cls) || isLauncherDefaultPage(cls))
                L.d("MyAccessibility", "init: pkg=$pkg cls=$cls fgLauncher=$foregroundIsLauncher")
            } finally { root.recycle() }
        }
    }
    override fun onInterrupt() {}
    override fun onDestroy() { stopGetEventMonitor(); instance = null; super.onDestroy() }

    override fun onKeyEvent(event: KeyEvent?): Boolean {
        if (event != null && event.action == KeyEvent.ACTION_DOWN) {
            L.d("A11yKey", "onKeyEvent: code=${event.keyCode} realtimeKeyCode=$realtimeKeyCode")
        }
        if (realtimeKeyCode >= 0 && event != null && event!!.keyCode == realtimeKeyCode) {
            // Only the first ACTION_DOWN toggles, so holding the key does not flip speaking on
            // every repeat. That down and the matching ACTION_UP are consumed so other receivers
            // do not see the key.
            if (event!!.action == KeyEvent.ACTION_DOWN && event!!.repeatCount == 0) {
                realtimeKeySpeaking = !OutsidePlayService.isRealtimeSpeaking
                getSharedPreferences("ckzs", Context.MODE_PRIVATE).edit().putBoolean("realtime_key_speaking", realtimeKeySpeaking).apply()
                toggleRealtimeSpeak(realtimeKeySpeaking)
                return true
            }
            if (event!!.action == KeyEvent.ACTION_UP) return true
            return super.onKeyEvent(event)
        }
        return super.onKeyEvent(event)
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent) {
        // Events without a package, and events from this app itself, are ignored.
        val pkg = event.packageName?.toString() ?: return
        if (pkg == packageName) return

        val isLauncher = pkg.contains("launcher") || pkg.contains("Launcher")

        when (event.eventType) {
            AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED -> {
                val cls = event.className?.toString() ?: ""
                if (isLauncher) launcherHomeCls = resolveLauncherHomeActivity(pkg)
                // Only a dotted class outside android.widget/android.view counts as a real
                // foreground class. For a launcher event with a generic class, the package's HOME
                // activity is recorded instead.
                if (cls.contains(".") && !cls.startsWith("android.widget.") && !cls.startsWith("android.view.")) {
                    lastForegroundCls = cls
                } else if (isLauncher) {
                    val home = launcherHomeCls
                    if (home != null) lastForegroundCls = home
                }

                val isHome = if (isLauncher) {
                    // Generic widget or view classes say nothing about the page, so the last
                    // recorded class is checked instead.
                    val clsToCheck = if (cls.startsWith("android.widget.") || cls.startsWith("android.view.")) lastForegroundCls else cls
                    when {
                        // The home check runs first, so a class containing both "Home" and
                        // "Setting" counts as home.
                        // The launcher's own HOME activity is home whatever its name says.
                        isLauncherHomeClass(clsToCheck) || clsToCheck == launcherHomeCls -> true
                        isLauncherDefaultPage(clsToCheck) -> false
                        else -> {
                            val root = rootInActiveWindow
                            if (root != null) {
                                try {
                                    val windowCls = root.className?.toString() ?: ""
                                    isLauncherHomeClass(windowCls) && !isLauncherDefaultPage(windowCls)
                                } finally { root.recycle() }
                            } else false
                        }
                    }
                } else false

                foregroundIsLauncher = isLauncher && isHome

                // Non-home broadcasts are limited to one per 300 ms, with the timestamp shared
                // with content events. Home broadcasts are never throttled.
                if (!isHome) {
                    val now = System.currentTimeMillis()
                    if (now - lastWindowBroadcastTime < 300) return
                    lastWindowBroadcastTime = now
                }

                L.d("MyAccessibility", "STATE: pkg=$pkg cls=$cls isHome=$isHome fgLauncher=$foregroundIsLauncher")
                // The extra carries lastForegroundCls rather than the raw event class.
                sendWindowBroadcast(pkg, isHome, lastForegroundCls)
            }
            AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED -> {
                // 只在 launcher 前台时处理, 非桌面时限频 300ms
                if (!isLauncher || !foregroundIsLauncher) return
                val isHome = if (lastForegroundCls.isNotEmpty()) {
                    isLauncherHomeClass(lastForegroundCls) && !isLauncherDefaultPage(lastForegroundCls)
                            || lastForegroundCls == launcherHomeCls
                } else {
                    val root = rootInActiveWindow
                    if (root == null) {
                        // With no active window, the launcher is assumed to still be on its home
                        // page.
                        true
                    } else {
                        try {
                            val windowCls = root.className?.toString() ?: ""
                            isLauncherHomeClass(windowCls) && !isLauncherDefaultPage(windowCls)
                        } finally { root.recycle() }
                    }
                }
                if (!isHome) {
                    val now = System.currentTimeMillis()
                    if (now - lastWindowBroadcastTime < 300) return
                    lastWindowBroadcastTime = now
                }
                L.d("MyAccessibility", "CONTENT: pkg=$pkg isHome=$isHome")
                sendWindowBroadcast(pkg, isHome)
            }
        }
    }
}
