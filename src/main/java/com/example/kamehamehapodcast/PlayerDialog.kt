package com.example.kamehamehapodcast

import android.content.Intent
import androidx.compose.foundation.layout.*
import androidx.compose.material3.*
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

/** The player of one episode: for the playing one the slider follows the service and seeks, else it shows the saved progress. */
@Composable
fun playerDialog(
    activity: MainActivity,
    episode: Episode,
    dialogShown: MutableState<Episode?>,
    currentlyPlayingTitle: MutableState<String?>,
    playerIsPlaying: MutableState<Boolean>,
    playerPosition: MutableState<Int>,
    playerDuration: MutableState<Int>,
    isLoadingEpisode: MutableState<Boolean>,
    isNextEpisodeLoading: MutableState<Boolean>,
    progressMap: MutableState<Map<String, Int>>,
    durationMap: MutableState<Map<String, Int>>
) {
    val current = currentlyPlayingTitle.value == episode.title
    val position = if (current) playerPosition.value else progressMap.value[episode.title] ?: 0
    val duration = if (current) playerDuration.value else durationMap.value[episode.title] ?: 0
    val playing = current && playerIsPlaying.value
    fun command(action: String) =
        activity.startService(Intent(activity, PlaybackService::class.java).setAction(action).putExtra("position", position))
    AlertDialog(
        onDismissRequest = { dialogShown.value = null },
        confirmButton = { TextButton({ dialogShown.value = null }) { Text("Schließen") } },
        title = { Text(episode.title) },
        text = {
            Column {
                if (isLoadingEpisode.value || isNextEpisodeLoading.value) CircularProgressIndicator()
                Slider(
                    position.toFloat(), { playerPosition.value = it.toInt() }, enabled = current,
                    valueRange = 0f..maxOf(duration, 1).toFloat(), onValueChangeFinished = { command(PlaybackService.SEEK) }
                )
                Row {
                    Text(formatTime(position), Modifier.weight(1f))
                    Text(formatTime(duration))
                }
                // A paused or stopped episode restarts from the progress saved for it.
                Button({
                    if (playing) command(PlaybackService.TOGGLE)
                    else isLoadingEpisode.value = playEpisode(activity, episode, progressMap.value)
                }) { Text(if (playing) "Pause" else "Abspielen") }
            }
        }
    )
}
