/*
 * Runs one MediaPlayer at a time inside a foreground service, driven by start intents with the
 * actions PLAY, TOGGLE, SEEK and STOP. play replaces any current player, and the tick reposts
 * itself each second on the main looper until the player is released. Every broadcast is limited
 * to this app's package and carries the current title, which is how the receiver knows which
 * episode a report concerns.
 */
package com.example.kamehamehapodcast

import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import androidx.core.app.*

/**
 * Plays one episode with MediaPlayer in the foreground, with play/pause and stop in its notification;
 * it sends AUDIO_PROGRESS_UPDATE each second while it has a player, AUDIO_COMPLETED and AUDIO_STOPPED.
 */
class PlaybackService : Service() {
    private var player: MediaPlayer? = null
    // The title outlives the player: after completion, release() has cleared the player, but
    // AUDIO_COMPLETED still names the finished episode.
    private var title = ""
    private val handler = Handler(Looper.getMainLooper())
    private val tick = object : Runnable {
        override fun run() {
            // A released player ends the loop, because the tick is not posted again.
            val p = player ?: return
            send(Intent("AUDIO_PROGRESS_UPDATE").putExtra("position", p.currentPosition)
                .putExtra("duration", p.duration).putExtra("playing", p.isPlaying))
            handler.postDelayed(this, 1000)
        }
    }

    // The service cannot be bound; all control arrives through start intents.
    override fun onBind(intent: Intent?) = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val p = player
        when (intent?.action) {
            "PLAY" -> play(intent.getStringExtra("title")!!, intent.getStringExtra("url")!!, intent.getIntExtra("position", 0))
            "TOGGLE" -> if (p != null) { if (p.isPlaying) p.pause() else p.start(); showNotification() }
            "SEEK" -> p?.seekTo(intent.getIntExtra("position", 0))
            "STOP" -> { release(); send(Intent("AUDIO_STOPPED")); stopSelf() }
        }
        // If the system kills the service, it is not restarted.
        return START_NOT_STICKY
    }

    private fun play(newTitle: String, url: String, position: Int) {
        // Releasing first removes the old tick and player, so two episodes never play at once.
        release()
        title = newTitle
        // A service started with startForegroundService must call startForeground soon, so the
        // notification goes up before preparing, which can take long for a URL.
        showNotification()
        player = MediaPlayer().apply {
            setDataSource(url)
            // Seeking and the first tick wait for onPrepared, because prepareAsync returns before
            // the media is ready.
            setOnPreparedListener { it.seekTo(position); it.start(); handler.post(tick) }
            // Completion releases the player first, so the tick stops before the receiver picks
            // the next episode.
            setOnCompletionListener { this@PlaybackService.release(); send(Intent("AUDIO_COMPLETED")) }
            prepareAsync()
        }
    }

    private fun release() {
        handler.removeCallbacks(tick)
        player?.release()
        player = null
        // Leaving the foreground also removes the notification, so none remains after a stop or a
        // completion.
        stopForeground(STOP_FOREGROUND_REMOVE)
    }

    private fun send(intent: Intent) = sendBroadcast(intent.setPackage(packageName).putExtra("title", title))

    // The action name's length is the request code, so TOGGLE (6) and STOP (4) get separate
    // PendingIntents instead of one replacing the other.
    private fun action(action: String, label: String) = NotificationCompat.Action(0, label, PendingIntent.getService(
        this, action.length, Intent(this, PlaybackService::class.java).setAction(action), PendingIntent.FLAG_IMMUTABLE))

    // With no player yet, as during play(), the toggle label reads Pause; with a paused player, it
    // reads Abspielen.
    private fun showNotification() {
        NotificationManagerCompat.from(this).createNotificationChannel(NotificationChannelCompat
            .Builder("playback", NotificationManagerCompat.IMPORTANCE_LOW).setName("Wiedergabe").build())
        startForeground(2, NotificationCompat.Builder(this, "playback").setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .addAction(action("TOGGLE", if (player?.isPlaying == false) "Abspielen" else "Pause"))
            .addAction(action("STOP", "Stopp")).build())
    }

    override fun onDestroy() = release()
}
