package com.fenvevia.ckzs

import android.app.Notification
import android.content.Context
import android.content.Intent
import android.media.MediaMetadata
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.Looper
import android.os.Process
import android.service.notification.StatusBarNotification
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl

/**
 * The Robolectric runner provides the media session, looper and broadcast shadows that this class
 * drives directly.
 */
@RunWith(RobolectricTestRunner::class)
class MusicFollowerTest {

    @Test
    fun playingSessionOfAMusicAppIsBroadcast() {
        val app = RuntimeEnvironment.getApplication()
        // The controller comes from a real MediaSession so that its shadow can set the package,
        // metadata and playback state.
        val controller = MediaSession(app, "test").controller
        shadowOf(controller).setPackageName("com.kugou.android")
        shadowOf(controller).setMetadata(MediaMetadata.Builder()
            .putString(MediaMetadata.METADATA_KEY_TITLE, "Song")
            .putString(MediaMetadata.METADATA_KEY_ARTIST, "Singer").build())
        shadowOf(controller).setPlaybackState(PlaybackState.Builder()
            .setState(PlaybackState.STATE_PLAYING, 61_000L, 1f).build())
        val sessions = app.getSystemService(Context.MEDIA_SESSION_SERVICE) as MediaSessionManager
        shadowOf(sessions).addController(controller)
        val other = MediaSession(app, "other").controller
        shadowOf(other).setPackageName("com.netease.cloudmusic")
        // A second active session with no metadata and no state: at connect only the playing one
        // may be reported.
        shadowOf(sessions).addController(other)

        val service = Robolectric.buildService(MusicNotificationListenerService::class.java).create().get()
        service.onListenerConnected()
        // Work posted to the main looper must run before the broadcasts are read.
        shadowOf(Looper.getMainLooper()).idle()

        // Takes the newest update, so each assertion sees the latest report rather than the first.
        fun sent() = shadowOf(app).broadcastIntents.last { it.action == MusicNotificationListenerService.ACTION_MUSIC_UPDATE }
        assertEquals("Song", sent().getStringExtra("title"))
        assertEquals("Singer", sent().getStringExtra("artist"))
        assertEquals(61_000L, sent().getLongExtra("position", 0))
        assertTrue(sent().getBooleanExtra("playing", false))
        assertEquals("com.kugou.android", sent().getStringExtra("pkg"))

        // the second app's new track is reported as that app's
        shadowOf(other).executeOnMetadataChanged(MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, "Other").build())
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Other", sent().getStringExtra("title"))
        assertEquals("com.netease.cloudmusic", sent().getStringExtra("pkg"))

        // paused, a notification of the app does not report it playing
        shadowOf(controller).executeOnPlaybackStateChanged(PlaybackState.Builder().setState(PlaybackState.STATE_PAUSED, 62_000L, 0f).build())
        shadowOf(Looper.getMainLooper()).idle()
        // "android.title" is the key the platform uses for a notification's title.
        val notification = Notification().apply { extras.putString("android.title", "Song 2") }
        service.onNotificationPosted(StatusBarNotification("com.kugou.android", "com.kugou.android", 1, null, 0, 0, notification,
            Process.myUserHandle(), null, 0L))
        assertEquals("Song 2", sent().getStringExtra("title"))
        // The last state given for this app was paused at speed 0, so a new title must not turn
        // playing back on.
        assertFalse(sent().getBooleanExtra("playing", true))
    }

    @Test
    fun lyricLinesKeepEveryTimeTagAndFindTheLineAtAPosition() {
        val lines = LrcFetcher.parseLrc("[ar:Singer]\n[00:01.00][00:05.50]hello\n[00:03]world\n[00:07]")
        // A line with two tags appears once per tag, sorted by time ([00:05.50] is 5500 ms,
        // [00:03] is 3000 ms). The [ar:] tag and the empty [00:07] line give no entry.
        assertEquals(listOf(1000L to "hello", 3000L to "world", 5500L to "hello"), lines.map { it.timeMs to it.text })
        // At 500 ms no line has started yet, which gives -1.
        assertEquals(-1, LrcFetcher.findCurrentLine(lines, 500))
        assertEquals("world", lines[LrcFetcher.findCurrentLine(lines, 4000)].text)
        // Past the last tag the last line stays current.
        assertEquals("hello", lines[LrcFetcher.findCurrentLine(lines, 99_000)].text)
    }

    @Test
    fun desktopCardShowsSongAndLyricLineWhileHomeIsShown() {
        // The file name is lower case while the broadcast carries "Song" and "Singer".
        val dir = File("/sdcard/ckzs_lrc")
        val lrc = File(dir, "song - singer.lrc")
        dir.mkdirs()
        lrc.writeText("[00:01]first\n[00:05]second\n[00:09]third")
        try {
            val app = RuntimeEnvironment.getApplication()
            // commit writes synchronously, so the flag is stored before the service is created and
            // reads it.
            app.getSharedPreferences("ckzs", Context.MODE_PRIVATE).edit().putBoolean("desktop_card_enabled", true).commit()
            Robolectric.buildService(DesktopCardService::class.java).create()
            fun send(action: String, block: Intent.() -> Unit = {}) =
                app.sendBroadcast(Intent(action).setPackage(app.packageName).apply(block))
            val windows = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java))

            // isHome is sent as the int 1.
            send(DesktopCardService.ACTION_WINDOW_CHANGED) { putExtra("isHome", 1) }
            send(MusicNotificationListenerService.ACTION_MUSIC_UPDATE) {
                // 6000 ms falls between [00:05] and [00:09], so the lyric line expected is
                // "second".
                putExtra("title", "Song"); putExtra("artist", "Singer"); putExtra("position", 6_000L)
            }
            shadowOf(Looper.getMainLooper()).idle()
            // single() also checks that exactly one card window was added.
            val card = windows.views.single() as ViewGroup
            assertEquals("Song - Singer", (card.getChildAt(0) as TextView).text.toString())
            assertEquals("second", (card.getChildAt(1) as TextView).text.toString())

            send(DesktopCardService.ACTION_APP_FOREGROUND)
            shadowOf(Looper.getMainLooper()).idle()
            // Another app coming to the foreground removes the card window.
            assertTrue(windows.views.isEmpty())
        } finally {
            // dir.delete only succeeds once the directory is empty, so the file goes first.
            lrc.delete()
            dir.delete()
        }
    }
}
