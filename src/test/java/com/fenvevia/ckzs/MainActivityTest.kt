package com.fenvevia.ckzs

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.hardware.bydauto.speed.BYDAutoSpeedDevice
import android.os.Looper
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowEnvironment
import java.io.File
import java.time.Duration

/** MainActivity as the launcher starts it, behind the licence check (expired on today's date). */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val play = "com.fenvevia.ckzs.ACTION_PLAY_OUTSIDE"
    /**
     * The pid in the name keeps concurrent test processes from sharing a file. tidy() deletes it.
     */
    private val mine = File("/sdcard/ckzs_sounds/zz_test_horn_${ProcessHandle.current().pid()}.mp3")

    @Before
    fun host() {
        // As Start.java: external storage exists and the app's uid owns its package.
        ShadowEnvironment.addExternalDir("sdcard")
        shadowOf(app.packageManager).setPackagesForUid(app.applicationInfo.uid, app.packageName)
        // Marks the disclaimer as accepted so it does not cover the page. The disclaimer test
        // clears this flag.
        prefs("ckzs_prefs").edit().putBoolean("disclaimer_accepted", true).commit()
    }

    @After
    fun tidy() {
        // Static state outlives the activity, so the stream override, key code and core service
        // are reset for the next test.
        mine.delete()
        File(SettingsPageBuilder.LOCK_CONFIG).delete()
        File(SettingsPageBuilder.DND_CONFIG).delete()
        CarProfile.streamTypeOverride = -1
        CarProfile.detect()
        MyAccessibilityService.setRealtimeKeyCode(-1)
        CoreService.stop()
    }

    @Test
    fun expiredCopyShowsTheOverlayWhoseOkOnlyRemovesIt() {
        // a trial start one day ago would leave 2 days, but the expired build window wins
        prefs("ckzs").edit().putLong("trial_start_time", System.currentTimeMillis() - 86_400_000L)
            .putString("lock_sound_file", "a.ogg").commit()
        val a = start().get()
        assertTrue(LicenseManager.isMustUpdate(a))
        assertTrue(text(a, "软件已过期")!!.isShown)
        // The expiry shows as an overlay inside the activity, not as a dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        // premium prefs are cleared when the trial ends, not while the forced update shows
        assertEquals("a.ogg", prefs("ckzs").getString("lock_sound_file", ""))
        assertFalse(prefs("ckzs").contains("premium_cleared"))

        text(a, "确定")!!.performClick()
        // OK removes only the overlay: the main page stays and the activity keeps running.
        assertNull(text(a, "软件已过期"))
        assertTrue(text(a, a.getString(R.string.app_title_outside))!!.isShown)
        assertFalse(a.isFinishing)
    }

    @Test
    fun cardsPlayAndFlashAndEditModeHidesAFileAcrossStarts() {
        mine.writeBytes(ByteArray(16))
        // a first start: the car's stream is still being detected
        CarProfile.detect()
        // After detect(), the private detected type is set back to -1, so the page starts with no
        // stream type detected.
        CarProfile::class.java.getDeclaredField("detectedStreamType").apply { isAccessible = true }.setInt(null, -1)
        var a = start().get()
        assertNotNull(text(a, "扩音:${OutsidePlayService.getGainValue()}"))
        assertNotNull(text(a, "降噪:${OutsidePlayService.getNoiseGateThreshold()}"))
        val names = listOf(a.getString(R.string.channel_media_test), a.getString(R.string.channel_navi_normal))
        val channel = all(a.window.decorView).filterIsInstance<TextView>().first { it.text.toString() in names }
        val tags = all(a.window.decorView).mapNotNull { it.tag as? String }
        // The page is expected to show twelve built-in effect cards.
        assertEquals(12, tags.count { it.startsWith("card_effect_") })
        val card = a.window.decorView.findViewWithTag<ViewGroup>("card_${mine.name}")
        // Cleared so single() only sees the service started by this tap.
        shadowOf(app).clearStartedServices()
        card.performClick()
        val started = shadowOf(app).allStartedServices.single { it.action == play }
        assertEquals(mine.name, started.getStringExtra("file"))
        // The stream type sent is the AUDIO_CHANNELS entry at the index of the channel name shown.
        assertEquals(a.speakPageBuilder.AUDIO_CHANNELS[names.indexOf(channel.text.toString())], started.getIntExtra("streamType", -1))
        // The tapped card's background turns opaque yellow. The literal is a Long in Kotlin, hence
        // toInt().
        assertEquals(0xFFFFFF00.toInt(), (card.getChildAt(0).background as android.graphics.drawable.GradientDrawable).color!!.defaultColor)

        text(a, a.getString(R.string.edit))!!.performClick()
        // Deleting in edit mode hides the card: the file stays and its name goes on the ignore
        // list.
        a.window.decorView.findViewWithTag<ViewGroup>("card_${mine.name}").findViewWithTag<View>("delete_btn").performClick()
        assertNull(a.window.decorView.findViewWithTag("card_${mine.name}"))
        assertTrue(mine.exists())
        assertTrue(prefs("custom_sounds").getString("ignore_list", "")!!.contains(mine.name))

        // A fresh start reads the ignore list, so the hidden file stays hidden while built-in
        // cards still show.
        a = start().get()
        assertNull(a.window.decorView.findViewWithTag("card_${mine.name}"))
        assertNotNull(a.window.decorView.findViewWithTag("card_effect_cat.ogg"))
    }

    @Test
    fun channelDialogVersionTapsAndTriggerRule() {
        val a = start().get()
        val names = listOf(a.getString(R.string.channel_media_test), a.getString(R.string.channel_navi_normal))
        all(a.window.decorView).filterIsInstance<TextView>().first { it.text.toString() in names }.performClick()
        // The second channel item stores 15 in preferences, as the override and as the active
        // stream type.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        assertEquals(15, prefs("ckzs_prefs").getInt("audio_stream_type", -1))
        assertEquals(15, CarProfile.streamTypeOverride)
        assertEquals(15, CarProfile.streamType)

        val version = text(a, "V3.06.88")!!
        // Nine taps are not enough; the tenth turns developer mode on.
        repeat(9) { version.performClick() }
        assertNull(text(a, "开发者模式已开启"))
        version.performClick()
        assertTrue(text(a, "开发者模式已开启")!!.isShown)

        val icon = a.window.decorView.findViewWithTag<TextView>("trigger_icon_effect_dog.ogg")
        icon.performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("触发规则：" + a.getString(R.string.sound_dog), shadowOf(dialog).title.toString())
        // The first EditText in the rule dialog takes the threshold, which is saved as the string
        // "30".
        all(dialog.window!!.decorView).filterIsInstance<EditText>().first().setText("30")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle(0)
        val saved = prefs("card_triggers").getString("card_triggers", "")!!
        assertTrue(saved.contains("effect_dog.ogg") && saved.contains("\"threshold\":\"30\""))
        // A saved rule turns the card's trigger icon into ⚡.
        assertEquals("⚡", a.window.decorView.findViewWithTag<TextView>("trigger_icon_effect_dog.ogg").text.toString())
    }

    @Test
    fun settingsKeyMapAndTheMappedKeyTogglesTheShout() {
        val a = start().get()
        text(a, "设置")!!.performClick()
        assertTrue(text(a, "‹ 设置")!!.isShown)
        row(a, "实时喊话按键").performClick()
        // The mapping dialog takes the next key pressed while it is open.
        ShadowAlertDialog.getLatestAlertDialog().dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F1))
        assertEquals(KeyEvent.KEYCODE_F1, prefs("ckzs").getInt("realtime_keycode", -1))
        val label = KeyEvent.keyCodeToString(KeyEvent.KEYCODE_F1).removePrefix("KEYCODE_")
        assertEquals(label, prefs("ckzs").getString("realtime_keylabel", ""))
        // The row shows the key's label with its code; KEYCODE_F1 is 131.
        assertNotNull(text(a, "$label (131)"))
        assertEquals(KeyEvent.KEYCODE_F1, MyAccessibilityService.realtimeKeyCode)
        text(a, "‹ 设置")!!.performClick()
        assertFalse(text(a, "‹ 设置")!!.isShown)

        shadowOf(app).clearStartedServices()
        // Both calls return true: the mapped key is consumed and toggles the realtime shout.
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_F1, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F1)))
        assertTrue(a.onKeyUp(KeyEvent.KEYCODE_F1, KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_F1)))
        assertEquals("startRealtime", shadowOf(app).allStartedServices.single { it.action == play }.getStringExtra("command"))
        assertNotNull(text(a, "停止喊话"))
        // the service's state broadcast (it stopped) resets the button
        app.sendBroadcast(Intent(OutsidePlayService.ACTION_REALTIME_STATE).putExtra("speaking", false))
        idle(0)
        assertNull(text(a, "停止喊话"))
        assertFalse(prefs("ckzs").getBoolean("realtime_key_speaking", true))

        // "清除": no key is mapped, the key goes on to the system
        row(a, "实时喊话按键").performClick()
        // The neutral button clears the mapping: -1 is stored and pushed to the accessibility
        // service.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        idle(0)
        assertEquals(-1, prefs("ckzs").getInt("realtime_keycode", 0))
        assertNotNull(text(a, "未设置"))
        assertEquals(-1, MyAccessibilityService.realtimeKeyCode)
        shadowOf(app).clearStartedServices()
        // false means the key is no longer consumed and passes on to the system.
        assertFalse(a.onKeyDown(KeyEvent.KEYCODE_F1, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F1)))
        assertTrue(shadowOf(app).allStartedServices.none { it.action == play })
    }

    @Test
    fun darkModeSwitchRecreatesAndReopensSettingsOnce() {
        val c = start()
        val old = c.get()
        text(old, "设置")!!.performClick()
        all(old.window.decorView).filterIsInstance<Switch>().single { it.text == "深色模式" }.isChecked = false
        // Turning dark mode off stores 0 at once; the activity is recreated after a delay.
        assertEquals(0, prefs("ckzs_prefs").getInt("manual_dark_mode", -1))
        // Gives the delayed recreate time to run.
        idle(500)
        val a = c.get()
        assertTrue(a !== old)
        // The old instance's refresh manager must be stopped when it is replaced.
        assertFalse(old.dataRefreshManager.running)
        assertTrue(text(a, "‹ 设置")!!.isShown)
        assertFalse(all(a.window.decorView).filterIsInstance<Switch>().single { it.text == "深色模式" }.isChecked)
        // The reopen flag is consumed by the new instance, so a later recreate (below) opens the
        // main page.
        assertFalse(prefs("ckzs_prefs").contains("reopen_settings"))

        c.recreate()
        idle(500)
        assertFalse(text(c.get(), "‹ 设置")!!.isShown)
    }

    @Test
    fun lockSoundsDndAndTheDesktopCardFromTheIntent() {
        mine.writeBytes(ByteArray(16))
        // The open_page extra opens settings and then the desktop card dialog after a delay.
        val c = start(Intent(app, MainActivity::class.java).putExtra("open_page", "desktop_card"))
        idle(600)
        val a = c.get()
        assertTrue(text(a, "‹ 设置")!!.isShown)
        var dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("桌面卡片", shadowOf(dialog).title.toString())
        all(dialog.window!!.decorView).filterIsInstance<CheckBox>().first().isChecked = true
        shadowOf(app).clearStartedServices()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle(0)
        assertTrue(prefs("ckzs").getBoolean("desktop_card_enabled", false))
        assertEquals(DesktopCardService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        // The extra is removed once handled, so a recreate does not open the dialog again.
        assertNull(a.intent.getStringExtra("open_page"))

        row(a, "锁车提示音").performClick()
        dialog = ShadowAlertDialog.getLatestAlertDialog()
        // The sound list offers the file by name; picking it stores the name in preferences.
        shadowOf(dialog).clickOnItem(shadowOf(dialog).items.indexOf(mine.name))
        assertEquals(mine.name, prefs("ckzs").getString("lock_sound_file", ""))
        // The lock sound config file stores the full path, not just the name.
        assertEquals(mine.path, DirectLockSoundPlayer.readConfigPublic().optString("lock_sound", ""))

        row(a, "免打扰时段").performClick()
        dialog = ShadowAlertDialog.getLatestAlertDialog()
        all(dialog.window!!.decorView).filterIsInstance<CheckBox>().single().isChecked = true
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle(0)
        assertTrue(prefs("ckzs").getBoolean("dnd_enabled", false))
        val dnd = JSONObject(File(SettingsPageBuilder.DND_CONFIG).readText())
        assertTrue(dnd.optBoolean("enabled", false))
        // Ticking only the checkbox saves the default window of 22 to 7.
        assertEquals(22, dnd.optInt("start_hour", -1))
        assertEquals(7, dnd.optInt("end_hour", -1))
    }

    @Test
    fun dataPageShowsTheLiveTextOfTheCoreService() {
        // The speed is set on the device before the core service starts, so its first read sees
        // 63.
        BYDAutoSpeedDevice.getInstance(app).setValue("getCurrentSpeed", 63)
        CoreService.start(app)
        val a = start().get()
        text(a, "设置")!!.performClick()
        row(a, "车辆数据").performClick()
        // The data text arrives from the refresh thread, so it is polled rather than asserted at
        // once.
        waitUntil { all(a.window.decorView).any { it is TextView && it.isShown && it.text.contains("车辆实时数据") && it.text.contains("仪表盘") } }
    }

    @Test
    fun enginePageOpensClosesAndReportsMissingSounds() {
        val a = start().get()
        text(a, "引擎模拟")!!.performClick()
        assertTrue(text(a, "‹ 引擎模拟")!!.isShown)
        text(a, "启动引擎")!!.performClick()
        waitUntil { text(a, "未找到引擎声音文件") != null }
        text(a, "‹ 引擎模拟")!!.performClick()
        assertFalse(text(a, "‹ 引擎模拟")!!.isShown)
    }

    @Test
    fun disclaimerCountsDownThenAgreeIsSavedAndExitFinishes() {
        prefs("ckzs_prefs").edit().clear().commit()
        var a = start().get()
        // Exit finishes the activity and leaves acceptance unsaved.
        text(a, a.getString(R.string.disclaimer_exit))!!.performClick()
        assertTrue(a.isFinishing)
        assertFalse(prefs("ckzs_prefs").getBoolean("disclaimer_accepted", false))

        a = start().get()
        // with the expiry overlay gone, a tap on 设置 beneath the disclaimer does not reach it
        text(a, "确定")!!.performClick()
        val set = text(a, "设置")!!
        val xy = IntArray(2).also { set.getLocationInWindow(it) }
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            // The touch goes through the decor view at the centre of 设置, so whatever is on top
            // receives it.
            a.window.decorView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, xy[0] + set.width / 2f, xy[1] + set.height / 2f, 0))
        idle(0)
        assertFalse(text(a, "‹ 设置")?.isShown == true)
        val agree = text(a, a.getString(R.string.disclaimer_agree))!!
        // The agree button is still disabled at 4 s and enabled by 5 s.
        idle(4000)
        assertFalse(agree.isEnabled)
        idle(1000)
        assertTrue(agree.isEnabled)
        agree.performClick()
        assertTrue(prefs("ckzs_prefs").getBoolean("disclaimer_accepted", false))
        assertNull(text(a, a.getString(R.string.disclaimer_agree)))
        // Agreeing removes the disclaimer and opens the before-use dialog.
        assertEquals(a.getString(R.string.before_use_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title.toString())
    }

    @Test
    fun donateShowsOnEveryTenthTapUnlessACodeIsSaved() {
        var a = start().get()
        val card = a.window.decorView.findViewWithTag<View>("card_effect_cat.ogg")
        // The prompt appears on the tenth tap and not before.
        repeat(9) { card.performClick() }
        assertNull(text(a, a.getString(R.string.appreciate_tip)))
        card.performClick()
        assertTrue(text(a, a.getString(R.string.appreciate_tip))!!.isShown)
        all(text(a, a.getString(R.string.appreciate_tip))!!.parent as View).filterIsInstance<TextView>()
            .single { it.text == a.getString(R.string.close) }.performClick()
        // Closing the prompt resets the tap count to 0.
        assertEquals(0, prefs("ckzs_prefs").getInt("donate_click_count", -1))

        // a saved code skips the prompt; being unverifiable it does not lift the expiry
        prefs("ckzs").edit().putString("license_code", "ABCD").putString("vin_code", "LC0123456789ABCDE").commit()
        a = start().get()
        val card2 = a.window.decorView.findViewWithTag<View>("card_effect_cat.ogg")
        repeat(10) { card2.performClick() }
        assertNull(text(a, a.getString(R.string.appreciate_tip)))
        assertNotNull(text(a, "软件已过期"))
    }

    @Test
    fun screenOffThenResumeMovesToBackUnlessTheScreenCameOnFirst() {
        val c = start()
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        // The screen came back on before the resume, so the app stays in front.
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        idle(0)
        c.pause().resume()
        // The move to the back happens after a delay on resume, so 400 ms passes before checking.
        idle(400)
        assertFalse(shadowOf(c.get()).isTaskMovedToBack)
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        idle(0)
        c.pause().resume()
        idle(400)
        // Screen off followed directly by a resume sends the task to the back.
        assertTrue(shadowOf(c.get()).isTaskMovedToBack)
    }

    private fun start(intent: Intent? = null): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { idle(0) }

    private fun prefs(name: String) = app.getSharedPreferences(name, 0)

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * 100 rounds of 100 ms real sleep wait about 10 s of real time and advance the looper clock by
     * 20 s.
     */
    private fun waitUntil(done: () -> Boolean) {
        // the refresh thread's delays run on Robolectric's clock: move it on as real time passes
        repeat(100) {
            idle(200)
            if (done()) return
            Thread.sleep(100)
        }
        throw AssertionError("not reached in 10 s")
    }

    /**
     * Pre-order list of the tree, groups included.
     */
    private fun all(v: View): List<View> =
        if (v is ViewGroup) listOf(v) + (0 until v.childCount).flatMap { all(v.getChildAt(it)) } else listOf(v)

    /**
     * Returns the first TextView whose whole text matches exactly, or null.
     */
    private fun text(a: Activity, t: String): TextView? =
        all(a.window.decorView).filterIsInstance<TextView>().firstOrNull { it.text.toString() == t }

    /**
     * A settings row is taken as the direct parent of its title text, and clicks go to that row.
     */
    private fun row(a: Activity, title: String) = text(a, title)!!.parent as View
}
