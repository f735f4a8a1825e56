/*
 * Runs the app's single screen. onCreate builds the speak page synchronously, then a runnable
 * posted to the main looper stacks the engine, LED and settings overlays above it in one root
 * FrameLayout and wraps the speak page in a two-finger gesture layer. Wallpaper loading, car and
 * system detection, signature checking and ADB-based permission granting run on worker threads and
 * post UI work back through mainHandler. Vehicle data moves from DataRefreshManager into the speak
 * page, the trigger evaluator and the engine simulator through callbacks set before start(). Page
 * builders reach back into the activity through Callbacks objects, and onResume and onDestroy
 * register and release broadcast receivers and a partial wake lock.
 */
package com.fenvevia.ckzs

import android.app.Activity
import android.app.AlertDialog
import android.app.WallpaperManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsetsController
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import com.fenvevia.ckzs.vehicle.BYDCoreServiceClient

import java.io.File

/**
 * 主入口 Activity，负责页面构建与切换
 */
class MainActivity : Activity() {

    // ==================== 字段 ====================
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Cleared in onDestroy and set again in onResume or by the screen-on receiver; that receiver
     * restarts polling only when it finds this false.
     */
    private var running = true

    /**
     * A single client passed to DataRefreshManager and CanPageBuilder; the screen-on receiver
     * disconnects it after a screen-off period.
     */
    private val coreClient = BYDCoreServiceClient()

    /**
     * Starts as the content root; addLedGesture later points this field at the gesture layer, so
     * anything added through mainRoot after that lands inside that layer, not in the content root.
     */
    private lateinit var mainRoot: FrameLayout

    // 各页面
    private lateinit var pageSpeak: LinearLayout
    /**
     * Built first in onCreate; most other members read its SOUND_DIR, AUDIO_CHANNELS, tvStatus,
     * btnRealtime and card collections.
     */
    internal lateinit var speakPageBuilder: SpeakPageBuilder
    private lateinit var settingsPageBuilder: SettingsPageBuilder

    /**
     * Assigned twice: onCreate gives DataRefreshManager a detached TextView, and buildDataPage
     * later points this field at a new visible one; the settings callback checks isInitialized
     * because it can be asked for text before onCreate reaches that assignment.
     */
    private lateinit var tvData: TextView

    // 音频管理
    private lateinit var soundFileInstaller: SoundFileInstaller

    /**
     * Lazy, so the helper is created only when onCreate first hands it to a page builder, by which
     * point the activity has its context and theme.
     */
    private val ui: UiHelper by lazy { UiHelper(this) }
    private lateinit var appDialogHelper: AppDialogHelper

    // CAN 页面
    private lateinit var canPageBuilder: CanPageBuilder
    private lateinit var tvCanLog: TextView

    // 数据刷新管理
    internal lateinit var dataRefreshManager: DataRefreshManager

    // 设置页面内滑结构
    private lateinit var settingsOverlay: LinearLayout

    // 摄像头
    private var cameraRunning = false

    // BLE available → 启动 MiniAppBleService
    private fun startMiniAppBleService() {
        // Tries a foreground-service start first; if that throws, it retries with startService and
        // ignores a second failure, so a failed BLE start never reaches the caller.
        try { startForegroundService(Intent(this, MiniAppBleService::class.java)) } catch (e: Exception) {
            try { startService(Intent(this, MiniAppBleService::class.java)) } catch (_: Exception) {}
        }
    }

    // 熄屏
    private var wakeLock: PowerManager.WakeLock? = null
    /**
     * Set by the screen-off receiver and cleared by whichever of the screen-on receiver or
     * onResume sees it first; only that one does its screen-wake work.
     */
    private var wasScreenOff = false
    /**
     * These three fields let onResume register each receiver only once and let onDestroy
     * unregister whatever was registered.
     */
    private var screenOnReceiver: BroadcastReceiver? = null
    private var screenOffReceiver: BroadcastReceiver? = null
    private var realtimeStateReceiver: BroadcastReceiver? = null

    // BLE 权限（Android 12+ 需要 BLUETOOTH_CONNECT + BLUETOOTH_ADVERTISE，Android 11 只需要 ACCESS_FINE_LOCATION）
    private val BLE_PERMS = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        // Evaluated once when the activity object is constructed; requestBlePermissions asks only
        // for the entries not yet granted.
        arrayOf(
            "android.permission.BLUETOOTH_CONNECT",
            "android.permission.BLUETOOTH_ADVERTISE",
            "android.permission.ACCESS_FINE_LOCATION"
        )
    } else {
        arrayOf("android.permission.ACCESS_FINE_LOCATION")
    }

    // 屏幕尺寸
    private val screenWidth: Int by lazy { resources.displayMetrics.widthPixels }
    /**
     * Read from display metrics on first use and cached by lazy, so later rotation does not change
     * it.
     */
    private val screenHeight: Int by lazy { resources.displayMetrics.heightPixels }
    private val statusBarHeight: Int by lazy {
        val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
        if (resourceId > 0) resources.getDimensionPixelSize(resourceId) else dp(24)
    }
    private val navBarHeight: Int by lazy {
        val resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android")
        if (resourceId > 0) resources.getDimensionPixelSize(resourceId) else 0
    }

    // 比例尺
    private fun scaleWidth(v: Int): Int = v * screenWidth / 1000
    /**
     * scaleWidth and scaleHeight treat v as thousandths of the screen side, e.g. width 1920 gives
     * scaleWidth(850) = 850*1920/1000 = 1632 px, with integer division truncating the remainder.
     */
    private fun scaleHeight(v: Int): Int = v * screenHeight / 1000
    /**
     * Turns a width-relative pixel size into sp for TextView.textSize: width 1920 and
     * scaledDensity 2.0 give scaleWidthSp(14) = 26 / 2.0 = 13.0 sp, since 14*1920/1000 truncates
     * to 26.
     */
    private fun scaleWidthSp(sp: Int): Float = scaleWidth(sp) / scaledDensity
    private val scaledDensity: Float by lazy {
        // On API 34 and up the window density is used, which does not include the user's font
        // scale; below that scaledDensity does, so text sizes from scaleWidthSp behave differently
        // across the two branches.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // Android 14+ 用 WindowMetrics.density 替代 scaledDensity
            val wm = getSystemService(Context.WINDOW_SERVICE) as WindowManager
            wm.currentWindowMetrics.density
        } else {
            resources.displayMetrics.scaledDensity
        }
    }

    // LED 灯带
    private val ledControlMgr = LedControlManager
    /**
     * Assigned only inside the runnable posted from onCreate, together with ledPageOverlay;
     * anything touching either, including onBackPressed and the LED listeners, must run after that
     * runnable.
     */
    internal lateinit var ledPageBuilder: LedPageBuilder
    private lateinit var ledPageOverlay: FrameLayout
    /**
     * Created on first use, at the latest when DataRefreshManager reports the first accelerator
     * depth.
     */
    internal val engineSimulator by lazy { EngineSimulator(this) }
    /**
     * While true, openLedControlPage ignores calls and the gesture layer treats the LED page as
     * already shown, so a right swipe within 500 ms of an open does nothing even if the page was
     * closed in between.
     */
    private var ledEntryLocked = false

    // 发动机声音管理
    private lateinit var enginePageBuilder: EnginePageBuilder
    private lateinit var enginePageOverlay: LinearLayout

    // 开发者模式（版本号连击解锁）
    internal var debugUnlocked = false
    /**
     * Together with lastVersionClickTime this counts version taps; a gap over 3000 ms starts the
     * count again.
     */
    private var versionClickCount = 0
    private var lastVersionClickTime = 0L

    // 主题
    private var isDarkMode = true
    /**
     * Opaque root background colours per theme; a wallpaper found by the worker thread replaces
     * whichever one was set.
     */
    val bgOverlayDark = 0xFF0D0D1A.toInt()
    val bgOverlayLight = 0xFFD0D0E0.toInt()

    // 手动主题覆盖（null=默认暗色, 0=浅色, 1=暗色）
    private var manualDarkMode: Int? = null

    /**
     * Request code for the overlay-permission settings screen, checked in onActivityResult;
     * onRequestPermissionsResult also sees 1001 from the BLE request, which arrives through a
     * separate callback.
     */
    private val REQUEST_OVERLAY = 1001
    /**
     * Restored from prefs in onCreate, then set by the state broadcast, by toggleRealtimeSpeak
     * when starting, and by onKeyDown from OutsidePlayService just before toggling.
     */
    private var realtimeSpeaking = false
    private var realtimeKeySpeaking = false
    private val TRIGGER_KEY_OPTIONS by lazy { MainActivityTriggerKeyOptions() }
    private val APP_BUILD_DATE = 1780029600000L

    // ==================== onCreate ====================

    override fun onCreate(savedInstanceState: Bundle?) {
        // 读取上次手动选择的配色
        val prefs = getSharedPreferences("ckzs_prefs", MODE_PRIVATE)
        // A stored -1 means no manual choice, leaving manualDarkMode null so detectDarkMode falls
        // back to dark; 0 picks light and 1 picks dark.
        val saved = prefs.getInt("manual_dark_mode", -1)
        manualDarkMode = if (saved >= 0) saved else null
        detectDarkMode()
        // 按当前配色设置主题
        setTheme(if (isDarkMode) R.style.ThemeDark else R.style.ThemeLight)
        // setTheme is called above, before super.onCreate and before any view is built, so the
        // chosen style applies to every view created below.
        super.onCreate(savedInstanceState)

        // 初始化授权管理器
        val licPrefs = getSharedPreferences("ckzs", MODE_PRIVATE)
        // Initialised before checkExpiration and the page builders query license state further
        // down.
        LicenseManager.init(licPrefs)

        // Colours the system bars for the theme chosen above.
        updateStatusBar()

        val root = FrameLayout(this).also {
            mainRoot = it
            // This plain colour shows until the wallpaper thread finds an image; if none is found
            // it stays.
            it.setBackgroundColor(if (isDarkMode) bgOverlayDark else bgOverlayLight)
        }

        // 初始化对话框助手
        appDialogHelper = AppDialogHelper(this, ui, isDarkMode, mainHandler, object : AppDialogHelper.Callbacks {
            // Callbacks read the mainRoot field on each call instead of capturing it, so after
            // addLedGesture swaps the field they return the gesture layer.
            override fun getMainRoot(): FrameLayout = this@MainActivity.mainRoot
            override fun roundedBg(color: Int, radius: Float): GradientDrawable = this@MainActivity.roundedBg(color, radius)
            override fun getSharedPreferences(name: String, mode: Int): android.content.SharedPreferences =
                this@MainActivity.getSharedPreferences(name, mode)
            override fun requestOverlayPermission() = this@MainActivity.requestOverlayPermissionIfNeeded()
            override fun finishActivity() = finish()
        })

        // 初始化设置页
        settingsPageBuilder = SettingsPageBuilder(this, ui, isDarkMode, mainHandler, object : SettingsPageBuilder.Callbacks {
            override val mainRoot get() = this@MainActivity.mainRoot
            override val dataText get() =
                if (::tvData.isInitialized) tvData.text?.toString() ?: "" else ""
            override fun openCameraPage() { /* 已移除 */ }
            // reopen_settings is written before recreate(); the new instance's onCreate finds it,
            // removes it and reopens settings after 300 ms, so a theme switch returns the user to
            // the settings page.
            override fun onDarkModeChanged() {
                getSharedPreferences("ckzs_prefs", Context.MODE_PRIVATE).edit().putBoolean("reopen_settings", true).apply()
                recreate()
            }
            override fun roundedBg(color: Int, radius: Float): GradientDrawable = this@MainActivity.roundedBg(color, radius)
            override fun buildCameraPage(): LinearLayout = this@MainActivity.buildCameraPage()
            override fun buildDataPage(): LinearLayout = this@MainActivity.buildDataPage()
            override fun getSharedPreferences(name: String, mode: Int): android.content.SharedPreferences =
                this@MainActivity.getSharedPreferences(name, mode)
            override fun showDisclaimerDialog() = appDialogHelper.showDisclaimerDialog()
            override fun showKeyMapDialog() = settingsPageBuilder.showKeyMapDialog()
        })

        // The speak page's callbacks forward to this activity or to the dialog helper;
        // donateClickCount reads and writes the helper's field, so both sides use one counter.
        speakPageBuilder = SpeakPageBuilder(this, ui, isDarkMode, mainHandler, object : SpeakPageBuilder.Callbacks {
            override fun getSharedPreferences(name: String, mode: Int): android.content.SharedPreferences =
                this@MainActivity.getSharedPreferences(name, mode)
            override fun saveIgnoreList() = this@MainActivity.saveIgnoreList()
            override fun saveCardTriggers() = this@MainActivity.saveCardTriggers()
            override fun playSoundFile(soundFile: String) = this@MainActivity.playSoundFile(soundFile)
            override fun toggleRealtimeSpeak() = this@MainActivity.toggleRealtimeSpeak()
            override fun showDonateDialog() = appDialogHelper.showDonateDialog()
            override var donateClickCount: Int
                get() = appDialogHelper.donateClickCount
                set(v) { appDialogHelper.donateClickCount = v }
            override fun openEnginePage() = this@MainActivity.openEnginePage()
            override fun openSettings() = settingsPageBuilder.openSettings()
            override fun onVersionClick() = this@MainActivity.onVersionClick()
            override fun showMz01Image() = appDialogHelper.showMz01Image()
            override fun checkAndShowDonate() = appDialogHelper.checkAndShowDonate()
        })
        // Passes the current flag to the builder before build() runs.
        speakPageBuilder.running = running
        pageSpeak = speakPageBuilder.build()
        // The speak page is root's child 0; addLedGesture later moves it into the gesture layer.
        root.addView(pageSpeak, FrameLayout.LayoutParams(-1, -1))

        // The overlays below are built in a posted runnable, which runs only after onCreate
        // returns, so the first frame shows just the speak page.
        setContentView(root)

        // 延迟构建发动机 / LED / 设置覆盖页
        mainHandler.post {
            // The engine overlay starts GONE and clickable, so when shown it consumes taps instead
            // of letting them reach the speak page underneath.
            enginePageBuilder = EnginePageBuilder(this, ui, isDarkMode, mainHandler, MainActivityEnginePageCallbacks(this))
            enginePageOverlay = enginePageBuilder.build().apply {
                visibility = View.GONE; isClickable = true
            }
            root.addView(enginePageOverlay, FrameLayout.LayoutParams(-1, -1))

            // LED 灯带初始化与延迟连接
            LedControlManager.init(this)
            // The LED connection attempt is delayed 2000 ms after init.
            mainHandler.postDelayed({ LedControlManager.connectLed() }, 2000)

            // LED 灯带控制 overlay 页面
            ledPageBuilder = LedPageBuilder(this, ui, isDarkMode, mainHandler)
            // The LED page's close action is routed through the activity.
            ledPageBuilder.onClose = MainActivityCloseLedPage(this)
            // Consumes every touch, so taps on the LED page never reach the speak page underneath;
            // a two-finger left swipe closes the page.
            ledPageOverlay = MainActivityLedSwipeView(this)
            val ledContent = ledPageBuilder.build()
            ledPageOverlay.addView(ledContent, FrameLayout.LayoutParams(-1, -1))
            ledPageOverlay.visibility = View.GONE
            root.addView(ledPageOverlay, FrameLayout.LayoutParams(-1, -1))

            // onDeviceFound and onConnected do the same UI work: mark the page connected, redraw
            // it, install a colour callback and request a sync; onDisconnected only clears the
            // flag and redraws.
            LedControlManager.setListener(object : LedControlManager.Listener {
                override fun onDeviceFound(name: String, address: String) {
                    runOnUiThread {
                        ledPageBuilder.isConnected = true
                        ledPageBuilder.refreshLedPage()
                        LedControlManager.setOnColorCallback { color ->
                            val old = ledPageBuilder.currentColor
                            // Only the low 24 bits are stored, e.g. 0xFF00FF00 becomes 0x0000FF00;
                            // the check below compares the old masked value with the unmasked new
                            // one, so a reported 0xFF000000 stores 0 yet still counts as non-zero.
                            ledPageBuilder.currentColor = color and 0x00FFFFFF
                            ledPageBuilder.refreshLedPage()
                            // The rainbow redraw fires only on a change from a stored 0 to a
                            // non-zero colour, not on changes between two colours.
                            if (old == 0 && color != 0) {
                                ledPageBuilder.drawRainbow(true)
                            }
                        }
                        LedControlManager.syncWithStm32()
                    }
                }
                override fun onConnected() {
                    runOnUiThread {
                        ledPageBuilder.isConnected = true
                        ledPageBuilder.refreshLedPage()
                        LedControlManager.setOnColorCallback { color ->
                            val old = ledPageBuilder.currentColor
                            ledPageBuilder.currentColor = color and 0x00FFFFFF
                            ledPageBuilder.refreshLedPage()
                            if (old == 0 && color != 0) {
                                ledPageBuilder.drawRainbow(true)
                            }
                        }
                        LedControlManager.syncWithStm32()
                    }
                }
                override fun onDisconnected() {
                    runOnUiThread {
                        ledPageBuilder.isConnected = false
                        ledPageBuilder.refreshLedPage()
                    }
                }
                override fun onEngineApiActivated(active: Boolean) {
                    runOnUiThread {
                        // 只有连接中才响应开关，未连接时忽略 API 事件
                        if (LedControlManager.state != LedControlManager.ConnectionState.CONNECTED) return@runOnUiThread
                        // Mirrors the engine state onto the switch; a controller sync is requested
                        // only when the LED page is visible and the engine became active.
                        ledPageBuilder.isSwitchOn = active
                        ledPageBuilder.drawSwitch()
                        if (ledPageOverlay.visibility == View.VISIBLE) {
                            if (active) LedControlManager.syncWithStm32()
                        }
                        // 300 ms later, activation runs the colour-mode double tap and
                        // deactivation runs the light-mode switch.
                        if (active) {
                            mainHandler.postDelayed({ ledPageBuilder.quickDoubleTapSwitchColorMode() }, 300)
                        } else {
                            mainHandler.postDelayed({ ledPageBuilder.quickSwitchLightMode() }, 300)
                        }
                        // The same play-outside action used for sound playback carries a
                        // triggerEngineRefresh command; setPackage limits it to this app's
                        // service, which a service start requires instead of a bare action.
                        val intent = Intent("com.fenvevia.ckzs.ACTION_PLAY_OUTSIDE")
                        intent.setPackage(packageName)
                        intent.putExtra("command", "triggerEngineRefresh")
                        startForegroundService(intent)
                    }
                }
            })

            // A second listener slot separate from setListener above; both are set.
            LedControlManager.ledListener = MainActivityLedListener(this)

            // Runs after the engine and LED overlays are added, so only child 0, the speak page,
            // moves into the gesture layer while the overlays stay direct children of root above
            // it; from here on mainRoot is that layer.
            addLedGesture()

            // Added to the local root rather than mainRoot, and last, so it draws above the
            // gesture layer and every other overlay.
            settingsOverlay = settingsPageBuilder.buildSettingsOverlay().apply {
                visibility = View.GONE
            }
            root.addView(settingsOverlay, FrameLayout.LayoutParams(-1, -1))
        }

        // 后台加载壁纸背景（不阻塞 UI）
        Thread {
            // Decoding and file reads run on this worker thread; only the background assignment is
            // posted to the main thread.
            val bgDrawable = createWallpaperBg()
            if (bgDrawable != null) {
                mainHandler.post { root.background = bgDrawable }
            }
        }.start()

        // 过期检查（含强制升级提示）
        checkExpiration()

        // 检测车型/系统版本（异步，不阻塞 UI）
        if (CarProfile.getVersionInfo() == null) {
            // Detection runs off the main thread, so the version warning toast is posted back
            // through mainHandler instead of shown here.
            Thread {
                CarProfile.detect()
                CarProfile.detectAdb()
                // 检测完成后重新应用用户保存的流（覆盖自动检测）
                val userStreamType = getSharedPreferences("ckzs_prefs", Context.MODE_PRIVATE).getInt("audio_stream_type", -1)
                // -1 means the user never picked a stream; any other saved value becomes the
                // override.
                if (userStreamType >= 0) CarProfile.streamTypeOverride = userStreamType
                if (CarProfile.isVersionTooOld()) {
                    mainHandler.post {
                        val ver = CarProfile.getVersionInfo()
                        Toast.makeText(this@MainActivity,
                            "当前系统版本过低(${ver?.raw}), 部分功能可能不可用，建议升级系统",
                            Toast.LENGTH_LONG).show()
                    }
                }
            }.start()
        } else {
            // 已缓存版本信息，应用用户流（用户手动覆盖优先于自动检测）
            val userStreamType = getSharedPreferences("ckzs_prefs", Context.MODE_PRIVATE).getInt("audio_stream_type", -1)
            // With version info already cached, the override and warning are applied directly on
            // the main thread without a worker.
            if (userStreamType >= 0) CarProfile.streamTypeOverride = userStreamType
            if (CarProfile.isVersionTooOld()) {
                val ver = CarProfile.getVersionInfo()
                Toast.makeText(this@MainActivity,
                    "当前系统版本过低(${ver?.raw}), 部分功能可能不可用，建议升级系统",
                    Toast.LENGTH_LONG).show()
            }
        }

        // 首次打开弹窗（免责声明）
        appDialogHelper.showDisclaimerIfNeeded()

        // 选择默认播报通道
        val streamType = CarProfile.streamType
        // Nothing here waits for the detection thread started above, so in the uncached case
        // streamType may be read before detection finishes.
        val idx = speakPageBuilder.AUDIO_CHANNELS.indexOf(streamType)
        // If the current stream type is not in AUDIO_CHANNELS, indexOf gives -1 and channel 1 is
        // used, as the speak page's channel button shows. This keeps the index valid for playSoundFile.
        speakPageBuilder.selectedChannelIndex = if (idx >= 0) idx else 1

        // 加载保存的增益设置
        val savedGain = getSharedPreferences("ckzs", MODE_PRIVATE).getInt("gain", 3000)
        // Defaults apply when nothing was saved; both values go to OutsidePlayService's static
        // setters before anything can play from this screen.
        OutsidePlayService.setGainValue(savedGain)
        val savedGate = getSharedPreferences("ckzs", MODE_PRIVATE).getInt("noise_gate", 50)
        OutsidePlayService.setNoiseGateThreshold(savedGate)

        // 恢复实时喊话按键映射配置
        val realtimeKeyCode = getSharedPreferences("ckzs", MODE_PRIVATE).getInt("realtime_keycode", -1)
        val realtimeKeyLabel = getSharedPreferences("ckzs", MODE_PRIVATE).getString("realtime_keylabel", "") ?: ""
        // -1 means no key is mapped; a mapping with label VOL+ and code 24 is shown as "VOL+
        // (24)", and nothing is written if keyMapDescView is null.
        settingsPageBuilder.realtimeKeyCode = realtimeKeyCode
        settingsPageBuilder.realtimeKeyLabel = realtimeKeyLabel
        if (realtimeKeyCode >= 0) {
            settingsPageBuilder.keyMapDescView?.text = realtimeKeyLabel + " (" + realtimeKeyCode + ")"
        }
        // 同步到 MyAccessibilityService
        MyAccessibilityService.setRealtimeKeyCode(realtimeKeyCode)

        // 恢复实时喊话按键状态（跟随 prefs，不写死）
        realtimeSpeaking = getSharedPreferences("ckzs", MODE_PRIVATE)
            .getBoolean("realtime_key_speaking", false)

        // 异步检查并安装 sound 文件夹（不阻塞 UI 线程）
        val soundDir = speakPageBuilder.SOUND_DIR
        // Path of the installed APK, handed to the installer with the raw-resource-to-file map
        // below.
        val filesDescriptor = applicationInfo.sourceDir
        // Each raw resource maps to the file name it is given inside SOUND_DIR.
        val resIds = mapOf(
            R.raw.effect_bird to "effect_bird.ogg",
            R.raw.effect_cat to "effect_cat.ogg",
            R.raw.effect_comity to "effect_comity.ogg",
            R.raw.effect_dog to "effect_dog.ogg",
            R.raw.effect_duck to "effect_duck.ogg",
            R.raw.effect_fart to "effect_fart.ogg",
            R.raw.effect_firecrackers to "effect_firecrackers.ogg",
            R.raw.effect_get_in_the_car to "effect_get_in_the_car.ogg",
            R.raw.effect_hb to "effect_hb.ogg",
            R.raw.effect_he to "effect_he.ogg",
            R.raw.effect_reply_comity to "effect_reply_comity.ogg",
            R.raw.effect_whistle to "effect_whistle.ogg"
        )
        val prefStore = getSharedPreferences("ckzs_prefs", MODE_PRIVATE)
        val appVersion = packageManager.getPackageInfo(packageName, 0)
            ?.let { pi -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pi.longVersionCode.toInt() else pi.versionCode } ?: 0
        soundFileInstaller = SoundFileInstaller(
            this, soundDir, packageName, filesDescriptor, resIds, prefStore, appVersion
        )
        // Passes only when the sound folder exists and every preset file is present and non-empty;
        // an empty preset list passes because all() is true for no items. On completion the page
        // rescans and rebuilds its cards on the UI thread.
        soundFileInstaller.ensureSoundFilesInBackground(
            checkIntegrity = {
                val dir = File(speakPageBuilder.SOUND_DIR)
                if (!dir.exists()) false
                else speakPageBuilder.presetSounds.all { item ->
                    val f = File(dir, item.soundFile)
                    f.exists() && f.length() > 0
                }
            },
            postToUi = { runnable -> runOnUiThread(runnable) },
            onComplete = {
                speakPageBuilder.autoScanSounds()
                speakPageBuilder.rebuildCards()
            }
        )

        // 后台校验 APK 签名
        Thread {
            try {
                // The result is only logged; nothing else in this activity depends on it.
                if (!NativeShield.verifySignature(applicationContext)) {
                    L.w("MainActivity", "APK signature verification failed")
                }
            } catch (_: Exception) {}
        }.start()
        // Saved ignore list, card triggers and donate state are loaded before the synchronous scan
        // and card rebuild below.
        loadIgnoreList()
        loadCardTriggers()
        appDialogHelper.loadDonateState()

        // 先同步自动扫描本地文件
        speakPageBuilder.autoScanSounds()
        // 再立即重建卡片（用扫描结果）
        speakPageBuilder.rebuildCards()
        // ADB 授权 + 启动 CoreService
        initAdbAndStartCoreService()
        // 车辆数据 WebSocket 推送（雷达）
        try { startForegroundService(Intent(this, RadarWebSocketService::class.java)) } catch (e: Exception) {
            // A failed radar service start is logged and onCreate continues.
            L.e("MainActivity", "start RadarWebSocketService FAIL: ${e.message}")
        }

        // 初始化数据刷新管理器
        tvData = TextView(this)
        // The manager gets the detached tvData, the speak page's status view and the shared core
        // client; onRefreshData copies the latest flat data into the speak page and hands it the
        // data dialog's TextView on every refresh.
        dataRefreshManager = DataRefreshManager(this, tvData, speakPageBuilder.tvStatus, coreClient).apply {
            onRefreshData = { allData ->
                // 同步数据到 SpeakPageBuilder
                speakPageBuilder.lastFlatData = dataRefreshManager.lastFlatData
                // 同步数据对话框 TextView
                dataRefreshManager.dataDialogTextView = settingsPageBuilder.dataDialogTextView
                // 解锁提示音播放中有车门打开：提示音快速淡出
                val door = allData.optJSONObject("door")
                if (door != null && listOf("左前", "右前", "左后", "右后").any { door.optInt(it) == 1 }) {
                    // Runs when any of the four door entries in the door object equals 1; optInt
                    // returns 0 for a missing entry, and a missing door object skips the check.
                    DirectLockSoundPlayer.interruptUnlockSound()
                }
            }
            // Copies the current value once; see the field's comment.
            debugUnlocked = this@MainActivity.debugUnlocked
        }
        // 卡片触发规则与引擎油门跟随车辆数据
        dataRefreshManager.onCheckTriggers = {
            TriggerEvaluator.evaluate(speakPageBuilder.cardTriggers, dataRefreshManager.lastFlatData,
                { OutsidePlayService.isPlaying() }, { file -> runOnUiThread { playSoundFile(file) } },
                { OutsidePlayService.stopPlaying() })
        }
        // Trigger evaluation plays matches through runOnUiThread, and accelerator depth drives the
        // simulated engine's throttle.
        dataRefreshManager.onAccelDeepness = { engineSimulator.setThrottleFromAccelDeepness(it) }
        // Started only after both callbacks are set, so the first refresh already evaluates
        // triggers and updates the throttle.
        dataRefreshManager.start()
        // Taken once here, re-taken in onResume if no longer held, and released in onDestroy.
        acquireWakeLock()

        // 恢复桌面卡片服务
        val cardPrefs = getSharedPreferences("ckzs", MODE_PRIVATE)
        // lyric_enabled defaults to true, so with no saved prefs the desktop card service is
        // started.
        val cardEnabled = cardPrefs.getBoolean("desktop_card_enabled", false)
        val lyricEnabled = cardPrefs.getBoolean("lyric_enabled", true)
        if (cardEnabled || lyricEnabled) {
            try { DesktopCardService.startSelf(this) } catch (_: Exception) {}
        }

        // 恢复 reopen_settings 标记（主题切换后设置页重新打开）
        if (getSharedPreferences("ckzs_prefs", Context.MODE_PRIVATE).getBoolean("reopen_settings", false)) {
            // The flag is removed before settings reopen, so a later normal launch does not reopen
            // them.
            getSharedPreferences("ckzs_prefs", Context.MODE_PRIVATE).edit().remove("reopen_settings").apply()
            mainHandler.postDelayed({ settingsPageBuilder.openSettings() }, 300)
        }
    }

    override fun onDestroy() {
        // Marks this instance stopped before its refresh manager is torn down.
        running = false
        // The refresh thread, the receivers and the wake lock belong to this instance; a recreated
        // activity makes its own.
        dataRefreshManager.destroy()
        // Each non-null receiver is unregistered; a failure on one does not stop the others.
        for (r in listOf(screenOffReceiver, realtimeStateReceiver, screenOnReceiver)) r?.let { try { unregisterReceiver(it) } catch (_: Exception) {} }
        // Released only when held, since releasing a reference-counted wake lock that is not held
        // throws.
        wakeLock?.apply { if (isHeld) release() }
        super.onDestroy()
    }

    // ==================== onResume ====================

    override fun onResume() {
        // Polling resumes on every return to the foreground, and the mapped key code is pushed
        // again in case settings changed it.
        super.onResume()
        // App 回前台，恢复实时数据轮询
        sendBroadcast(Intent("com.fenvevia.ckzs.ACTION_APP_FOREGROUND"))
        running = true
        dataRefreshManager.running = true
        dataRefreshManager.resume()
        // Keeps the accessibility service's key mapping in step with the current settings value.
        MyAccessibilityService.setRealtimeKeyCode(settingsPageBuilder.realtimeKeyCode)

        // 防锁 CPU
        wakeLock?.apply { if (!isHeld) acquire() }
        // 处理 open_page 跳转 Intent
        handleOpenPageIntent()

        // 注册亮屏/熄屏广播（单例，避免多次 onResume 重复注册）
        if (screenOffReceiver == null) {
            // Only records that the screen went off; the screen-on receiver and onResume act on
            // it.
            screenOffReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    if (intent.action == Intent.ACTION_SCREEN_OFF) {
                        wasScreenOff = true
                    }
                }
            }
            registerReceiver(screenOffReceiver, IntentFilter(Intent.ACTION_SCREEN_OFF))
        }
        // 注册实时语音状态广播
        try {
            // Registered once and kept for the activity's life; the whole block's exceptions are
            // ignored.
            if (realtimeStateReceiver == null) {
            realtimeStateReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    if (intent.action == "com.fenvevia.ckzs.ACTION_REALTIME_STATE") {
                        // Updates the flag, persists it and repaints the button in the stop or
                        // start colour to match the service's state.
                        realtimeSpeaking = intent.getBooleanExtra("speaking", false)
                        getSharedPreferences("ckzs", Context.MODE_PRIVATE).edit()
                            .putBoolean("realtime_key_speaking", realtimeSpeaking).apply()
                        try {
                            speakPageBuilder.btnRealtime.text = if (realtimeSpeaking) "停止喊话" else "实时喊话"
                            speakPageBuilder.btnRealtime.background = roundedBg(if (realtimeSpeaking) 0xFFF44336.toInt() else 0xFF4CAF50.toInt(), dp(18f))
                        } catch (_: Exception) {}
                    }
                }
            }
            registerReceiver(realtimeStateReceiver, IntentFilter("com.fenvevia.ckzs.ACTION_REALTIME_STATE"))
            }
        } catch (_: Exception) {}
        // Acts only after a screen-off was seen: it drops the core connection, resets the
        // core-service restart state and restarts polling if it was stopped.
        if (screenOnReceiver == null) {
            screenOnReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    if (intent.action == Intent.ACTION_SCREEN_ON && wasScreenOff) {
                        wasScreenOff = false
                        coreClient.disconnect()
                        dataRefreshManager.resetCoreServiceRestart()
                        // 恢复刷新（onResume 可能先执行，running 被 false 挡着）
                        if (!running) {
                            running = true
                            dataRefreshManager.running = true
                            dataRefreshManager.resume()
                        }
                    }
                }
            }
            registerReceiver(screenOnReceiver, IntentFilter(Intent.ACTION_SCREEN_ON))
        }
        // If onResume sees the screen-off first, it clears the flag itself and sends the task to
        // the back after 300 ms instead of staying on top; the screen-on receiver then does
        // nothing.
        if (wasScreenOff) {
            wasScreenOff = false
            mainHandler.postDelayed({
                @Suppress("DEPRECATION")
                moveTaskToBack(true)
            }, 300)
        }
    }

    /**
     * 1001 comes from requestBlePermissions; the BLE service is started once that request returns,
     * whether or not anything was granted.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 1001) {
            startMiniAppBleService()
        }
        // 任一权限获授后尝试安装声音文件
        if (grantResults.isNotEmpty()) {
            // The first granted entry of any request, including code 100 from
            // requestAllPermissions, installs sound files and rebuilds the cards once; the break
            // stops repeats for the other entries.
            for (r in grantResults) {
                if (r == PackageManager.PERMISSION_GRANTED) {
                    soundFileInstaller.ensureSoundFiles()
                    speakPageBuilder.autoScanSounds()
                    speakPageBuilder.rebuildCards()
                    break
                }
            }
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        val mappedKey = settingsPageBuilder.realtimeKeyCode
        // Only the first press of the mapped key counts, since auto-repeat events have repeatCount
        // above 0; the state is read from OutsidePlayService first so the key acts on what the
        // service is actually doing.
        if (mappedKey >= 0 && keyCode == mappedKey && (event?.repeatCount ?: 0) == 0) {
            realtimeSpeaking = OutsidePlayService.isRealtimeSpeaking
            toggleRealtimeSpeak()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        val mappedKey = settingsPageBuilder.realtimeKeyCode
        // The matching key-up is consumed too, so the system sees neither half of the mapped key.
        if (mappedKey >= 0 && keyCode == mappedKey) {
            return true
        }
        return super.onKeyUp(keyCode, event)
    }

    override fun onPause() {
        super.onPause()
        // App 进入后台
        sendBroadcast(Intent("com.fenvevia.ckzs.ACTION_APP_BACKGROUND"))
    }

    // ==================== 主题 ====================

    private fun detectDarkMode() {
        val v = manualDarkMode
        // A manual choice always wins; without one the result is dark, and the system night mode
        // is never read.
        if (v != null) { isDarkMode = (v == 1); return }
        isDarkMode = true
    }

    // ==================== 权限请求 ====================

    internal fun requestBlePermissions() {
        val perms = BLE_PERMS
        val needed = perms.filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }.toMutableList()
        // Only missing permissions are requested; if none are missing, the BLE service starts at
        // once.
        if (needed.isNotEmpty()) requestPermissions(needed.toTypedArray(), 1001) else run { startMiniAppBleService() }
    }

    internal fun requestOverlayPermissionIfNeeded() {
        // Opens the overlay settings screen only when the app may not yet draw overlays; the
        // outcome arrives in onActivityResult.
        if (!Settings.canDrawOverlays(this)) {
            startActivityForResult(
                Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName")),
                REQUEST_OVERLAY
            )
        }
    }

    internal fun requestAllPermissions() {
        val needed = mutableListOf<String>()
        if (checkSelfPermission("android.permission.RECORD_AUDIO") != PackageManager.PERMISSION_GRANTED)
            needed.add("android.permission.RECORD_AUDIO")
        if (checkSelfPermission("android.permission.READ_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
            needed.add("android.permission.READ_EXTERNAL_STORAGE")
        if (checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
            needed.add("android.permission.WRITE_EXTERNAL_STORAGE")
        // The runtime dialog (code 100) and, on API 30 and up, the all-files settings screen can
        // both be launched in one call.
        if (needed.isNotEmpty()) requestPermissions(needed.toTypedArray(), 100)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !Environment.isExternalStorageManager()) {
            try {
                startActivity(Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION, Uri.parse("package:$packageName")))
            } catch (e: Exception) {}
        }
    }

    // ==================== ADB 授权 / 核心服务启动 ====================

    internal fun grantAllPermissionsViaAdb(helper: AdbHelper) {
        val perms = arrayOf(
            "android.permission.RECORD_AUDIO",
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.BLUETOOTH_CONNECT",
            "android.permission.BLUETOOTH_ADVERTISE",
            "android.permission.ACCESS_FINE_LOCATION",
            "android.permission.ACCESS_COARSE_LOCATION"
        )
        // Each grant is tried on its own, so one refused permission does not stop the rest.
        for (perm in perms) {
            try {
                helper.executeCommand("pm grant $packageName $perm")
            } catch (_: Exception) {}
        }
        // Creates the sound folder with mode 777 and sets 666 on files already in it; the file
        // chmod's errors go to /dev/null, so an empty folder's unmatched glob is silent.
        try {
            helper.executeCommand("mkdir -p /sdcard/ckzs_sounds")
            helper.executeCommand("chmod 777 /sdcard/ckzs_sounds")
            helper.executeCommand("sh -c 'chmod -R 666 /sdcard/ckzs_sounds/* 2>/dev/null'")
        } catch (_: Exception) {}
    }

    private fun initAdbAndStartCoreService() {
        Thread {
            // Runs on a worker thread because the ADB calls block.
            val adb = AdbHelper.getInstance()
            // When not yet authorized, MainActivityAdbAuthCallback runs the same grant, request and
            // launch sequence once the user allows. The return keeps it from also running below.
            if (!adb.isAuthorized()) {
                // 未授权时先初始化 ADB 授权
                adb.authCallback = MainActivityAdbAuthCallback(this, adb)
                adb.init(this) {}
                return@Thread
            }
            // ADB grants run first, so the runtime checks posted below find those permissions
            // already granted and ask for fewer.
            grantAllPermissionsViaAdb(adb)
            runOnUiThread {
                requestBlePermissions()
                requestAllPermissions()
                requestOverlayPermissionIfNeeded()
            }
            // Started from the worker without waiting for the UI-thread permission requests to
            // finish.
            CoreServiceLauncher.startCoreServiceAsync(this)
        }.start()
    }

    // ==================== 实时喊话 ====================

    private fun toggleRealtimeSpeak() {
        val intent = Intent("com.fenvevia.ckzs.ACTION_PLAY_OUTSIDE")
        intent.setPackage(packageName)
        // Stop sends stopRealtime and leaves the flag for the state broadcast to clear; start
        // sends startRealtime and updates the flag and button at once.
        if (realtimeSpeaking) {
            intent.putExtra("command", "stopRealtime")
            startForegroundService(intent)
            // realtimeSpeaking 由广播回调更新
        } else {
            intent.putExtra("command", "startRealtime")
            startForegroundService(intent)
            realtimeSpeaking = true
            speakPageBuilder.btnRealtime.text = "停止喊话"
            speakPageBuilder.btnRealtime.background = roundedBg(0xFFF44336.toInt(), dp(18f))
        }
        // 保存状态
        getSharedPreferences("ckzs", Context.MODE_PRIVATE).edit()
            .putBoolean("realtime_key_speaking", realtimeSpeaking).apply()
        // 通知 MyAccessibilityService
        MyAccessibilityService.setRealtimeKeySpeaking(realtimeSpeaking, this)
    }

    private fun flashRealtimeButton() {
        try {
            val flashColor = if (realtimeSpeaking) 0xFFF44336.toInt() else 0xFF4CAF50.toInt()
            speakPageBuilder.btnRealtime.background = roundedBg(flashColor, dp(18f))
            android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
                speakPageBuilder.btnRealtime.background = roundedBg(if (realtimeSpeaking) 0xFFF44336.toInt() else 0xFF4CAF50.toInt(), dp(18f))
            }, 150)
        } catch (e: Exception) {}
    }

    /**
     * Checks the file first so a missing sound is only logged, with status text shown only in
     * developer mode.
     */
    private fun playSoundFile(fileName: String) {
        try {
            val fp = "${speakPageBuilder.SOUND_DIR}/$fileName"
            val file = File(fp)
            if (!file.exists()) {
                L.e("MainActivity", "playSoundFile: file not found: $fp")
                if (debugUnlocked) speakPageBuilder.tvStatus.text = "文件不存在: $fp"
                return
            }
            // 委托给 OutsidePlayService 播放
            val streamType = speakPageBuilder.AUDIO_CHANNELS[speakPageBuilder.selectedChannelIndex]
            val intent = Intent("com.fenvevia.ckzs.ACTION_PLAY_OUTSIDE").apply {
                setPackage(packageName)
                putExtra("file", fileName)
                putExtra("streamType", streamType)
            }
            L.d("MainActivity", "playSoundFile: starting OutsidePlayService for $fileName streamType=$streamType")
            // Playback itself happens in the service; this activity only starts it with the file
            // name and stream type.
            startForegroundService(intent)

            if (debugUnlocked) speakPageBuilder.tvStatus.text = "车外播放: $fileName"
            // Runs only after the service start did not throw.
            triggerMarqueeFx()
        } catch (e: Exception) {
            L.e("MainActivity", "playSoundFile FAIL: ${e.message}")
            if (debugUnlocked) speakPageBuilder.tvStatus.text = "播放失败: ${e.message}"
        }
    }

    // 播放后跑马灯先显示提示，3 秒后恢复滚动文字
    private fun triggerMarqueeFx() {
        try {
            // Shows the prompt text at size 14, then 3000 ms later restores the doubled scrolling
            // text at size 12 and resets both the scroll position and marqueeScrollOffset to 0;
            // each play schedules its own restore.
            runOnUiThread {
                speakPageBuilder.marqueeTv.text = "    点击文字关注扫码    "
                speakPageBuilder.marqueeTv.setTextColor(Color.parseColor("#FFD700"))
                speakPageBuilder.marqueeTv.textSize = scaleWidthSp(14)
                val mqText = "    魔迪智声只支持比亚迪多媒体23控制器版本，如果您的车机系统是13 17 18 21系列，不支持，您可以改装升级改装成23控制器    关注：样例工坊    更多用车技巧小窍门    关注：示例作者    "
                mainHandler.postDelayed({
                    speakPageBuilder.marqueeTv.text = mqText + mqText
                    speakPageBuilder.marqueeTv.setTextColor(0xFFFFFFFF.toInt())
                    speakPageBuilder.marqueeTv.textSize = scaleWidthSp(12)
                    speakPageBuilder.marqueeScroll.scrollTo(0, 0)
                    speakPageBuilder.marqueeScrollOffset = 0
                }, 3000)
            }
        } catch (_: Exception) {}
    }

    // ==================== 开发者模式 ====================

    private fun onVersionClick() {
        val now = System.currentTimeMillis()
        // Taps must come within 3000 ms of each other: taps one second apart unlock on the tenth,
        // while a 3.5 s pause resets the count to 0 before that tap makes it 1.
        if (now - lastVersionClickTime > 3000L) {
            versionClickCount = 0
        }
        lastVersionClickTime = now
        // After unlocking, further taps keep counting but change nothing, and the status view
        // becomes visible with a confirmation.
        if (++versionClickCount >= 10 && !debugUnlocked) {
            versionClickCount = 0
            debugUnlocked = true
            speakPageBuilder.tvStatus.visibility = View.VISIBLE
            speakPageBuilder.tvStatus.text = "开发者模式已开启"
        }
    }

    // ==================== CAN 页面 ====================

    private fun buildCanPage(): LinearLayout {
        canPageBuilder = CanPageBuilder(this, ui, isDarkMode, coreClient)
        val layout = canPageBuilder.build()
        tvCanLog = canPageBuilder.tvCanLog!!
        return layout
    }

    // ==================== 数据页面 ====================

    private fun buildDataPage(): LinearLayout {
        val page = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = ui.createGradientBg(isDarkMode)
        }

        val scroll = ScrollView(this)
        // Replaces the tvData field with a visible monospace view; DataRefreshManager keeps the
        // view it was given in onCreate.
        tvData = TextView(this).apply {
            textSize = scaleWidthSp(10)
            setTextColor(ui.subTextColor(isDarkMode))
            setPadding(scaleWidth(10), scaleHeight(6), scaleWidth(10), scaleHeight(12))
            typeface = Typeface.MONOSPACE
        }
        scroll.addView(tvData)
        // Height 0 with weight 1 makes the scroll view take all the page's vertical space.
        page.addView(scroll, LinearLayout.LayoutParams(-1, 0, 1f))

        return page
    }

    // ==================== 影像页面（已移除） ====================

    private fun buildCameraPage(): LinearLayout {
        val page = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = ui.createGradientBg(isDarkMode)
        }
        val title = TextView(this).apply {
            text = "影像功能（已移除）"
            setTextColor(if (isDarkMode) 0xFFFFFFFF.toInt() else 0xFF000000.toInt())
            textSize = 16f
            setPadding(16, 16, 16, 8)
        }
        page.addView(title)
        return page
    }

    // ==================== 触发音列表持久化 ====================

    private fun loadIgnoreList() {
        val prefs = getSharedPreferences("custom_sounds", MODE_PRIVATE)
        val saved = TriggerRepository.loadIgnoreList(prefs)
        // A null result means nothing was saved, leaving the builder's current list untouched.
        if (saved != null) speakPageBuilder.ignoreList = saved.toMutableSet()
    }

    private fun saveIgnoreList() {
        val prefs = getSharedPreferences("custom_sounds", MODE_PRIVATE)
        TriggerRepository.saveIgnoreList(prefs, speakPageBuilder.ignoreList)
    }

    private fun loadCardTriggers() {
        val prefs = getSharedPreferences("card_triggers", MODE_PRIVATE)
        val saved = TriggerRepository.loadCardTriggers(prefs)
        // Filled in place with clear and addAll rather than replaced, so the builder keeps the
        // same collection object.
        if (saved != null) {
            speakPageBuilder.cardTriggers.clear()
            speakPageBuilder.cardTriggers.addAll(saved)
        }
    }

    private fun saveCardTriggers() {
        val prefs = getSharedPreferences("card_triggers", MODE_PRIVATE)
        // Writes the whole current trigger list back under card_triggers.
        TriggerRepository.saveCardTriggers(prefs, speakPageBuilder.cardTriggers)
    }

    // ==================== 摄像头配置弹窗 ====================

    private fun showCameraConfigDialog() {
        // 摄像头功能已移除
    }

    // ==================== 工具方法 ====================

    internal fun dp(dp: Int): Int = (dp * resources.displayMetrics.density).toInt()
    /**
     * The Int version truncates: at density 1.5, dp(25) gives 37, while this Float version gives
     * 37.5 for corner radii.
     */
    private fun dp(dp: Float): Float = dp * resources.displayMetrics.density

    private fun setMargin(tv: TextView, l: Int, t: Int, r: Int, b: Int) {
        val lp = (tv.layoutParams ?: LinearLayout.LayoutParams(-2, -2)) as? LinearLayout.LayoutParams
            ?: return
        lp.setMargins(l, t, r, b)
        tv.layoutParams = lp
    }

    private fun roundedBg(color: Int, radius: Float): GradientDrawable {
        // A solid fill with one radius for all four corners.
        return GradientDrawable().apply {
            setColor(color)
            cornerRadius = radius
        }
    }

    private fun createWallpaperBg(): Drawable? {
        try {
            // Candidate files are tried in order; the first that exists and decodes wins, and the
            // system wallpaper is used only if none does.
            val wallpaperFiles = listOf(
                "/sdcard/wallpaper_land.png",
                "/storage/emulated/0/Android/data/com.fenvevia.multipletheme/files/res/theme/111000003/ivi/wallpaper-land/wallpaper.png",
                "/storage/emulated/0/Android/data/com.fenvevia.multipletheme/files/res/theme/111000003/ivi/wallpaper/wallpaper.png",
                "/data/system/theme/wallpaper",
                "/data/system/wallpaper"
            )
            var wpDrawable: Drawable? = null
            for (path in wallpaperFiles) {
                val f = File(path)
                if (!f.exists()) continue
                val bmp = BitmapFactory.decodeFile(f.absolutePath)
                L.d("CKZS_Wallpaper", "file=$path exists=true bmp=${bmp != null}")
                if (bmp != null) { wpDrawable = BitmapDrawable(resources, bmp); break }
            }
            if (wpDrawable == null) {
                wpDrawable = WallpaperManager.getInstance(this).getDrawable()
                L.d("CKZS_Wallpaper", "WallpaperManager.drawable = ${wpDrawable != null}")
            }
            if (wpDrawable != null) {
                // The theme gradient is layered over the wallpaper; any exception, such as a
                // refused read, makes the method return null and the plain colour stays.
                return LayerDrawable(arrayOf(wpDrawable, ui.createGradientBg(isDarkMode)))
            }
        } catch (e: Exception) {
            L.d("CKZS_Wallpaper", "failed: ${e.message}")
        }
        return null
    }

    private fun checkExpiration() {
        // Trial start is recorded before any expiry or remaining-day query below.
        LicenseManager.ensureTrialStart(this@MainActivity)

        // 试用期过期时清除高级功能设置（仅一次）
        if (LicenseManager.isTrialExpired(this@MainActivity)) {
            // Premium settings are cleared once when the trial has ended, but not while a forced
            // update is pending; premium_cleared stops it from running again on later launches.
            if (!LicenseManager.isMustUpdate(this@MainActivity)) {
                val licensePrefs = getSharedPreferences("ckzs", MODE_PRIVATE)
                if (!licensePrefs.getBoolean("premium_cleared", false)) {
                    LicenseManager.clearPremiumPrefs(this@MainActivity)
                    licensePrefs.edit().putBoolean("premium_cleared", true).apply()
                }
            }
        }

        // 强制更新提示
        if (LicenseManager.isMustUpdate(this@MainActivity)) {
            // A translucent clickable layer covers the screen and consumes taps until its button
            // removes it.
            val overlay = FrameLayout(this).apply {
                setBackgroundColor(0xDD000000.toInt())
                isClickable = true
            }
            val updContent = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER
                setPadding(dp(20), dp(16), dp(20), dp(12))
                background = roundedBg(0xFFFFFFFF.toInt(), dp(12f))
            }
            // 缩略图
            try {
                val bmp = android.graphics.BitmapFactory.decodeResource(resources, R.drawable.mz01)
                if (bmp != null) {
                    val iv = ImageView(this).apply {
                        setImageBitmap(bmp)
                        scaleType = ImageView.ScaleType.FIT_CENTER
                    }
                    updContent.addView(iv, LinearLayout.LayoutParams(-1, -2).apply {
                        bottomMargin = dp(8)
                    })
                }
            } catch (_: Exception) {}
            // 标题
            val updTitle = TextView(this).apply {
                text = "软件已过期"; textSize = 16f
                typeface = Typeface.DEFAULT_BOLD
                setTextColor(0xFF333333.toInt()); gravity = Gravity.CENTER
            }
            updContent.addView(updTitle)
            // 内容
            val updMsg = TextView(this).apply {
                text = "请更新新版本\n\n抖音号：123456789\n关注：示例作者"
                textSize = 13f; setTextColor(0xFF666666.toInt())
                setPadding(0, dp(8), 0, dp(12)); gravity = Gravity.CENTER
            }
            updContent.addView(updMsg)
            // 按钮
            val updBtn = TextView(this).apply {
                text = "确定"; textSize = 13f
                setTextColor(0xFFFFFFFF.toInt()); gravity = Gravity.CENTER
                setPadding(dp(40), dp(8), dp(40), dp(8))
                background = roundedBg(0xFF4CAF50.toInt(), dp(6f))
                isClickable = true
                setOnClickListener {
                    // mainRoot 之后会被手势层替换，从实际父容器移除
                    (overlay.parent as? ViewGroup)?.removeView(overlay)
                }
            }
            updContent.addView(updBtn)
            // The dialog box is 850/1000 of the screen width, e.g. 1632 px on a 1920 px wide
            // screen.
            val updLp = FrameLayout.LayoutParams(scaleWidth(850), -2).apply {
                gravity = Gravity.CENTER
            }
            overlay.addView(updContent, updLp)
            // Added while mainRoot is still the content root, because onCreate calls this before
            // the posted runnable swaps the field.
            mainRoot.addView(overlay)
        }

        // 试用期提醒
        val daysLeft = LicenseManager.getTrialRemainingDays(this@MainActivity)
        // Shown only with 1 to 3 days left and no forced update; 0 or fewer days shows nothing.
        if (daysLeft in 1..3 && !LicenseManager.isMustUpdate(this@MainActivity)) {
            AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                .setTitle("试用期提醒")
                .setMessage("高级功能试用期还剩${daysLeft}天。")
                .setPositiveButton("知道了", null)
                .setCancelable(true)
                .show()
        }
    }

    private fun startCanEventPolling() = canPageBuilder.startCanEventPolling()
    private fun stopCanEventPolling() = canPageBuilder.stopCanEventPolling()
    private fun appendCanLog(line: String) { canPageBuilder.appendLog(line) }

    private fun handleOpenPageIntent() {
        // Reads the intent that launched the activity; the extra is removed so later resumes do
        // not reopen the dialog.
        val page = intent?.getStringExtra("open_page")
        if (page == "desktop_card") {
            intent.removeExtra("open_page")
            // Settings open after 200 ms and the desktop card dialog 300 ms after that.
            mainHandler.postDelayed({
                settingsPageBuilder.openSettings()
                mainHandler.postDelayed({
                    settingsPageBuilder.showDesktopCardDialog()
                }, 300)
            }, 200)
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Recreates only when the computed theme differs from the current one.
        val wasDark = isDarkMode
        detectDarkMode()
        if (wasDark != isDarkMode) {
            updateStatusBar()
            recreate()
        }
    }

    private fun updateStatusBar() {
        @Suppress("DEPRECATION")
        val w = window
        // System bar colours follow the theme on API 21 and up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            @Suppress("DEPRECATION")
            w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            @Suppress("DEPRECATION")
            w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
            w.statusBarColor = if (isDarkMode) Color.parseColor("#0D1117") else Color.parseColor("#F0F0F0")
            w.navigationBarColor = if (isDarkMode) Color.parseColor("#0D1117") else Color.parseColor("#F0F0F0")
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // On API 30 and up the insets controller sets dark icons for the light theme and
            // clears that look for the dark theme.
            val controller = w.decorView.windowInsetsController
            if (controller != null) {
                if (!isDarkMode) {
                    // Light mode: light bars with dark icons
                    controller.setSystemBarsAppearance(
                        WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
                        WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                    )
                    controller.setSystemBarsAppearance(
                        WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS,
                        WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
                    )
                } else {
                    // Dark mode: clear light bar appearance
                    controller.setSystemBarsAppearance(
                        0,
                        WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                    )
                    controller.setSystemBarsAppearance(
                        0,
                        WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
                    )
                }
            }
        }

        // Legacy systemUiVisibility flags
        @Suppress("DEPRECATION")
        val visibility = w.decorView.systemUiVisibility
        // The legacy flags are set or cleared to match, changing only the two light-bar bits and
        // keeping the others.
        val desiredFlags = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
        if (!isDarkMode) {
            @Suppress("DEPRECATION")
            w.decorView.systemUiVisibility = visibility or desiredFlags
        } else {
            @Suppress("DEPRECATION")
            w.decorView.systemUiVisibility = visibility and desiredFlags.inv()
        }
    }

    internal fun openEnginePage() {
        // Shows or hides the engine overlay without rebuilding it.
        enginePageOverlay.visibility = View.VISIBLE
    }

    internal fun closeEnginePage() {
        enginePageOverlay.visibility = View.GONE
    }

    private fun openLedControlPage() {
        // Ignored during the 500 ms lock, so a repeated gesture cannot open the page twice.
        if (ledEntryLocked) return
        ledPageOverlay.visibility = View.VISIBLE
        // 防多指乱触，锁定入口 500ms
        ledEntryLocked = true
        mainHandler.postDelayed({ ledEntryLocked = false }, 500)
    }

    internal fun closeLedControlPage() {
        // Hides the page without touching the entry lock.
        ledPageOverlay.visibility = View.GONE
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only logs a granted overlay permission; a refusal changes nothing.
        if (requestCode == REQUEST_OVERLAY) {
            if (Settings.canDrawOverlays(this)) {
                L.i("MainActivity", "overlay permission granted")
            }
        }
    }

    // ========== 双指横滑手势 ==========
    // 双指同时向右滑 → 打开 LED 页面
    // 双指同时向左滑 → 关闭 LED 页面
    private fun addLedGesture() {
        // At density 2, both fingers must move over 120 px in the same direction while each drifts
        // under 100 px vertically; the thresholds scale with density.
        val gestureThreshold = dp(60)
        val gestureOverlay = object : FrameLayout(this) {
            var startX1 = 0f; var startX2 = 0f
            var startY1 = 0f; var startY2 = 0f
            var triggered = false

            override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
                val pointerCount = ev.pointerCount
                // Only multi-touch events are examined; start points are taken when a further
                // finger goes down, so a third finger resets them.
                if (pointerCount >= 2) {
                    when (ev.actionMasked) {
                        MotionEvent.ACTION_POINTER_DOWN -> {
                            startX1 = ev.getX(0); startX2 = ev.getX(1)
                            startY1 = ev.getY(0); startY2 = ev.getY(1)
                            triggered = false
                        }
                        MotionEvent.ACTION_MOVE -> {
                            // triggered lets one gesture open or close once; it resets when a
                            // finger lifts or a new finger goes down.
                            if (!triggered) {
                                val dx1 = ev.getX(0) - startX1
                                val dx2 = ev.getX(1) - startX2
                                val dy1 = kotlin.math.abs(ev.getY(0) - startY1)
                                val dy2 = kotlin.math.abs(ev.getY(1) - startY2)
                                val onScreen = ledPageOverlay.visibility == View.VISIBLE || ledEntryLocked
                                if (!onScreen) {
                                    // 向右滑 → 打开
                                    if (dx1 > gestureThreshold && dx2 > gestureThreshold
                                        && dy1 < dp(50) && dy2 < dp(50)) {
                                        triggered = true
                                        openLedControlPage()
                                    }
                                } else if (ledPageOverlay.visibility == View.VISIBLE) {
                                    // 向左滑 → 关闭
                                    if (dx1 < -gestureThreshold && dx2 < -gestureThreshold
                                        && dy1 < dp(50) && dy2 < dp(50)) {
                                        triggered = true
                                        closeLedControlPage()
                                    }
                                }
                            }
                        }
                        MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP -> {
                            triggered = false
                        }
                    }
                }
                // Every event still passes to the children, so the gesture never blocks taps on
                // the speak page.
                return super.dispatchTouchEvent(ev)
            }
        }
        // 将现有 mainRoot 内容移入 gestureOverlay，保持 setContentView 不变
        if (mainRoot.childCount > 0) {
            val child = mainRoot.getChildAt(0)
            mainRoot.removeViewAt(0)
            gestureOverlay.addView(child)
        }
        mainRoot.addView(gestureOverlay, 0, FrameLayout.LayoutParams(-1, -1))
        mainRoot = gestureOverlay
    }

    override fun onBackPressed() {
        // Back closes the top open page in order settings, LED, engine; with none open, the task
        // moves to the back instead of finishing.
        if (settingsPageBuilder.settingsOpen) {
            settingsPageBuilder.closeSettings()
            return
        }
        if (ledPageOverlay.visibility == View.VISIBLE) {
            closeLedControlPage()
            return
        }
        if (enginePageOverlay.visibility == View.VISIBLE) {
            closeEnginePage()
            return
        }
        @Suppress("DEPRECATION")
        moveTaskToBack(true)
    }

    private fun acquireWakeLock() {
        try {
            val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
            // A partial lock keeps the CPU running with the screen off, with no timeout; it stays
            // held until onDestroy.
            val lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ckzs::dataRefresh")
            wakeLock = lock
            lock?.acquire()
        } catch (_: Exception) {}
    }

}
