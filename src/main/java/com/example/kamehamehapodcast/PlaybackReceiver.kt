/*
 * Builds a broadcast receiver over the shared Compose state that handles PlaybackService's three
 * reports and the download service's completion. Progress reports are the only path here that sets
 * position, duration, the playing title and saved progress, and each one also ends any loading
 * spinner. Completion looks up the next episode in the sorted list and starts it through
 * playEpisode, with warmupInFlightTitle keeping it to one start.
 */
package com.example.kamehamehapodcast

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

/** Turns the service's reports into state and saved progress, autoplays the next episode, and ends finished downloads' marks. */
fun playbackReceiver(
    playerPosition: MutableState<Int>,
    playerDuration: MutableState<Int>,
    playerIsPlaying: MutableState<Boolean>,
    activity: MainActivity,
    prefs: SharedPreferences,
    downloadIdToTitle: SnapshotStateMap<Long, String>,
    progressMap: MutableState<Map<String, Int>>,
    durationMap: MutableState<Map<String, Int>>,
    isLoadingEpisode: MutableState<Boolean>,
    isNextEpisodeLoading: MutableState<Boolean>,
    autoplayEnabled: MutableState<Boolean>,
    episodesSorted: MutableState<List<Episode>>,
    currentEpisode: MutableState<String?>,
    warmupInFlightTitle: MutableState<String?>,
    downloadingEpisodes: SnapshotStateMap<String, Boolean>,
    downloadsVersion: MutableState<Int>,
): BroadcastReceiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Download broadcasts carry no title, so the value is "" there and goes unused.
        val title = intent.getStringExtra("title") ?: ""
        when (intent.action) {
            "AUDIO_PROGRESS_UPDATE" -> {
                val position = intent.getIntExtra("position", 0)
                val duration = intent.getIntExtra("duration", 0)
                playerPosition.value = position
                playerDuration.value = duration
                playerIsPlaying.value = intent.getBooleanExtra("playing", false)
                currentEpisode.value = title
                // The maps are replaced rather than changed in place, so Compose sees the new
                // value. The same numbers are saved as progress_<title> and duration_<title>,
                // which refreshEpisodes reads back.
                progressMap.value += title to position
                durationMap.value += title to duration
                prefs.edit().putInt("progress_$title", position).putInt("duration_$title", duration).apply()
                isLoadingEpisode.value = false
                isNextEpisodeLoading.value = false
                // Clearing the warm-up title lets a later completion start autoplay again.
                warmupInFlightTitle.value = null
            }
            "AUDIO_COMPLETED" -> {
                playerIsPlaying.value = false
                // This is the episode after the finished one in display order. For example, in
                // order 3, 2, 1, finishing Folge 2 gives Folge 1; finishing the last or an
                // unlisted title gives null.
                val next = episodesSorted.value.dropWhile { it.title != title }.getOrNull(1)
                // While the next episode is starting, a repeated report starts nothing.
                if (autoplayEnabled.value && next != null && warmupInFlightTitle.value != next.title) {
                    warmupInFlightTitle.value = next.title
                    isNextEpisodeLoading.value = playEpisode(activity, next, progressMap.value)
                }
            }
            "AUDIO_STOPPED" -> playerIsPlaying.value = false
            DownloadManager.ACTION_DOWNLOAD_COMPLETE -> {
                // An unknown id, including the default -1 or a repeated report, finds no title and
                // returns before the version bump.
                downloadingEpisodes.remove(downloadIdToTitle.remove(intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)) ?: return)
                // Bumping the version makes the remembered episode list check the files again.
                downloadsVersion.value++
            }
        }
    }
}
