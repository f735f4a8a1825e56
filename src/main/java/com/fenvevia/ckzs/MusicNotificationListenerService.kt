/*
 * Tracks what one of a fixed set of music apps is playing and rebroadcasts it to receivers inside
 * this app. Once the listener connects, it polls the active media sessions every second on the
 * main looper. It attaches a callback to each allowlisted controller and drops controllers whose
 * sessions have gone. Session callbacks, polls and posted notifications all write the shared
 * companion fields, then send an ACTION_MUSIC_UPDATE broadcast built from them. A removed
 * notification whose title and package match the current track sends ACTION_MUSIC_STOP.
 */
package com.fenvevia.ckzs

import android.content.ComponentName
import android.content.Intent
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.Handler
import android.os.Looper
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification

class MusicNotificationListenerService: NotificationListenerService() {
    /**
     * The companion fields hold the last known track for the whole process; other code can read
     * them, but only this class can write them.
     */
    companion object {
        const val ACTION_MUSIC_UPDATE = "com.fenvevia.ckzs.ACTION_MUSIC_UPDATE"
        const val ACTION_MUSIC_STOP = "com.fenvevia.ckzs.ACTION_MUSIC_STOP"

        var currentTitle = ""
            private set
        var currentArtist = ""
            private set
        var currentDuration = 0L
            private set
        var currentPosition = 0L
            private set
        /**
         * With JvmName, Java callers read this as isCurrentPlaying() rather than
         * getCurrentPlaying().
         */
        @get:JvmName("isCurrentPlaying")
        var currentPlaying = false
            private set
        var currentPkg = ""
            private set

        /**
         * Sessions and notifications from any package not in this set are ignored.
         */
        private val MUSIC_APPS = setOf(
            "com.fenvevia.mediacenter",
            "com.fenvevia.synclink",
            "com.netease.cloudmusic",
            "com.kugou.android",
            "com.qq.music",
            "com.tencent.qqmusic",
            "cmccwm.mobilemusic",
            "cn.kuwo.player",
            "remix.music.player",
            "cmgyunting.vehicleplayer.cnr",
        )
    }

    private var sessionManager: MediaSessionManager? = null
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Both maps are keyed by package and kept in step, so the callback registered on a controller
     * can be found again and unregistered.
     */
    private val controllers = mutableMapOf<String, MediaController>()
    private val ctrlCallbacks = mutableMapOf<String, MediaController.Callback>()

    // One per controller, so each update is stored under its own package with its own state.
    private fun ctrlCallback(pkg: String) = object : MediaController.Callback() {
        override fun onMetadataChanged(metadata: MediaMetadata?) {
            handleUpdate(pkg, metadata, controllers[pkg]?.playbackState)
        }

        override fun onPlaybackStateChanged(state: PlaybackState?) {
            handleUpdate(pkg, controllers[pkg]?.metadata, state)
        }
    }

    /**
     * The stop intent carries no extras, and a failed send is silently dropped.
     */
    private fun broadcastStop() {
        try {
            sendBroadcast(Intent(ACTION_MUSIC_STOP).apply { setPackage(packageName) })
        } catch (_: Exception) {}
    }

    /**
     * setPackage limits delivery to this app; every extra except playing comes from the companion
     * fields.
     */
    private fun broadcastUpdate(playing: Boolean) {
        try {
            sendBroadcast(Intent(ACTION_MUSIC_UPDATE).apply {
                setPackage(packageName)
                putExtra("title", currentTitle)
                putExtra("artist", currentArtist)
                putExtra("duration", currentDuration)
                putExtra("position", currentPosition)
                putExtra("playing", playing)
                putExtra("pkg", currentPkg)
            })
        } catch (e: Exception) { L.e("MusicNotify", "broadcast fail: ${e.message}") }
    }

    private fun extractMusicInfo(sbn: StatusBarNotification) {
        try {
            // These are the standard notification title and text extras, used here as track title
            // and artist.
            val extras = sbn.notification.extras ?: return
            val title = extras.getString("android.title", "") ?: ""
            val text = extras.getString("android.text", "") ?: ""
            // A notification with a blank title is skipped so it cannot wipe the stored track.
            if (title.isBlank()) return
            currentTitle = title; currentArtist = text; currentPkg = sbn.packageName
            // This path leaves currentPlaying and currentPosition untouched and reports the
            // stored playing state.
            broadcastUpdate(currentPlaying)
        } catch (e: Exception) { L.e("MusicNotify", "extract fail: ${e.message}") }
    }

    private fun handleUpdate(pkg: String, metadata: MediaMetadata?, state: PlaybackState?) {
        // This block only logs: the metadata keys, a lyrics preview, and any string value longer
        // than 200 characters.
        if (metadata != null) {
            val keys = metadata.keySet()
            L.d("MusicNotify", "metadata keys: $keys")
            if (keys.contains("android.media.metadata.LYRICS")) {
                val lyric = metadata.getString("android.media.metadata.LYRICS")
                L.d("MusicNotify", "LYRICS found len=${lyric?.length ?: 0} preview=${lyric?.take(200)}")
            }
            for (k in keys) {
                val v = metadata.getString(k)
                if (v != null && v.length > 200) {
                    L.d("MusicNotify", "key=$k len=${v.length} preview=${v.take(100)}")
                }
            }
        }

        var changed = false
        if (metadata != null) {
            // If there is no artist, the album is used instead; MediaMetadata.getLong returns 0
            // when the duration is missing.
            val title = metadata.getString(MediaMetadata.METADATA_KEY_TITLE) ?: ""
            val artist = metadata.getString(MediaMetadata.METADATA_KEY_ARTIST)
                ?: metadata.getString(MediaMetadata.METADATA_KEY_ALBUM) ?: ""
            val duration = metadata.getLong(MediaMetadata.METADATA_KEY_DURATION)
            // Only a new non-blank title replaces the track, so an artist change alone under the
            // same title is not picked up.
            if (title.isNotBlank() && title != currentTitle) {
                currentTitle = title; currentArtist = artist; currentDuration = duration
                currentPkg = pkg; changed = true
            }
        }
        if (state != null) {
            val playing = state.state == PlaybackState.STATE_PLAYING
            val position = state.position
            // Small position drift is ignored: with 10000 stored, 10400 changes nothing, while
            // 10600 updates the position and broadcasts.
            if (playing != currentPlaying || Math.abs(position - currentPosition) > 500) {
                currentPlaying = playing; currentPosition = position
                // When the metadata step has already claimed the package, it is kept; otherwise
                // the package whose state changed becomes current.
                if (!changed) currentPkg = pkg
                changed = true
            }
        }
        if (changed) broadcastUpdate(currentPlaying)
    }

    private val pollRun = Runnable { pollActiveSessions() }

    private fun pollActiveSessions() {
        try {
            val sm = sessionManager ?: return
            // getActiveSessions takes the component of an enabled notification listener, so it
            // passes this service.
            val cn = ComponentName(packageName, MusicNotificationListenerService::class.java.name)
            val sessions = sm.getActiveSessions(cn)
            for (ctrl in sessions) {
                val pkg = ctrl.packageName
                if (!MUSIC_APPS.contains(pkg)) continue
                if (!controllers.containsKey(pkg)) {
                    val callback = ctrlCallback(pkg)
                    ctrl.registerCallback(callback, handler)
                    ctrlCallbacks[pkg] = callback
                    controllers[pkg] = ctrl
                    L.i("MusicNotify", "registered: $pkg")
                }
                // Each poll re-feeds the controller's current values through handleUpdate,
                // catching up on missed callbacks; a broadcast is sent only if something changed.
                handleUpdate(pkg, ctrl.metadata, ctrl.playbackState)
            }
            val activePkgs = sessions.map { it.packageName }.toSet()
            // A package is stale once it has no active session at all; its callback is
            // unregistered before the controller is forgotten.
            val stale = controllers.keys.filter { it !in activePkgs }
            for (pkg in stale) {
                ctrlCallbacks.remove(pkg)?.let { controllers[pkg]?.unregisterCallback(it) }
                controllers.remove(pkg)
            }
        } catch (e: Exception) { L.d("MusicNotify", "poll fail: ${e.message}") }
        // Rescheduling sits outside the try, so the one-second loop keeps going after a failed
        // poll.
        handler.postDelayed(pollRun, 1000)
    }

    override fun onListenerConnected() {
        super.onListenerConnected()
        sessionManager = getSystemService(MediaSessionManager::class.java)
        L.i("MusicNotify", "onListenerConnected")
        // sessionManager is set first because pollActiveSessions returns early while it is null.
        handler.post(pollRun)
    }

    override fun onNotificationPosted(sbn: StatusBarNotification) {
        if (sbn.packageName !in MUSIC_APPS) return
        extractMusicInfo(sbn)
    }

    override fun onNotificationRemoved(sbn: StatusBarNotification) {
        if (sbn.packageName !in MUSIC_APPS) return
        val extras = sbn.notification.extras ?: return
        // A stop is sent only when the removed notification is the current track from the current
        // package; the companion fields keep their values.
        if (extras.getString("android.title", "") == currentTitle &&
            sbn.packageName == currentPkg) {
            broadcastStop()
        }
    }

    override fun onDestroy() {
        // Removing the pending poll ends the loop; a getValue miss throws, but that is caught for
        // each controller.
        handler.removeCallbacksAndMessages(null)
        for ((pkg, ctrl) in controllers) try { ctrl.unregisterCallback(ctrlCallbacks.getValue(pkg)) } catch (_: Exception) {}
        controllers.clear()
        ctrlCallbacks.clear()
        super.onDestroy()
    }
}
