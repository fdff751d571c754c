package com.example.kamehamehapodcast

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import androidx.compose.runtime.snapshots.SnapshotStateMap

/** Hands the episode to the system download service, into episodeFile, and marks it in progress under its id. */
fun downloadEpisode(
    context: Context,
    episode: Episode,
    downloadIdToTitle: SnapshotStateMap<Long, String>,
    downloadInProgress: SnapshotStateMap<String, Boolean>
) {
    val request = DownloadManager.Request(Uri.parse(episode.url)).setTitle(episode.title)
        .setDestinationInExternalFilesDir(context, "Podcasts", episodeFile(context, episode.title).name)
    val id = context.getSystemService(DownloadManager::class.java)!!.enqueue(request)
    downloadIdToTitle[id] = episode.title
    downloadInProgress[episode.title] = true
}
