package com.example.kamehamehapodcast

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.core.content.ContextCompat

/** Starts the episode from its saved position, from its file if downloaded; offline, one not downloaded doesn't start (false). */
fun playEpisode(context: Context, episode: Episode, progressMap: Map<String, Int>): Boolean {
    val file = episodeFile(context, episode.title)
    if (!file.exists() && !isOnlineCompat(context)) {
        Toast.makeText(context, "Offline: nur heruntergeladene Folgen.", Toast.LENGTH_LONG).show()
        return false
    }
    ContextCompat.startForegroundService(context, Intent(context, PlaybackService::class.java)
        .setAction("PLAY").putExtra("title", episode.title)
        .putExtra("url", if (file.exists()) file.path else episode.url)
        .putExtra("position", progressMap[episode.title] ?: 0))
    return true
}
