/*
 * Renders the whole activity from state objects that MainActivity passes in; beyond remembered
 * values, it keeps no state of its own. The splash branch returns early, so nothing else draws
 * while splashVisible is true. Otherwise a top bar sits over either the settings switches or the
 * filtered episode list, and tapping a row sets showPlayer, which adds the player dialog. Playback
 * commands go out as intents to PlaybackService, and the live position and duration come back
 * through the states that the broadcast receiver fills.
 */
package com.example.kamehamehapodcast

import android.content.Intent
import android.content.SharedPreferences
import android.graphics.BitmapFactory
import androidx.compose.foundation.*
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.*
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.foundation.selection.toggleable
import androidx.compose.ui.*
import androidx.compose.ui.graphics.*
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.*

/** The splash while it shows, then the top bar over the Episodes or Settings page, and the player of showPlayer's episode. */
@Composable
fun onCreateSurfaceContent(
    splashVisible: MutableState<Boolean>,
    activity: MainActivity,
    pageBg: Color,
    onBg: Color,
    playingBg: Color,
    prefs: SharedPreferences,
    onBgMuted: Color,
    scope: CoroutineScope,
    drawerState: DrawerState,
    currentPage: MutableState<AppPage>,
    searchOpen: MutableState<Boolean>,
    sortMenuExpanded: MutableState<Boolean>,
    isDarkMode: MutableState<Boolean>,
    sortOrder: MutableState<SortOrder>,
    filterDownloadedOnly: MutableState<Boolean>,
    actionsExpanded: MutableState<Boolean>,
    episodes: MutableState<List<Episode>>,
    episodeDurationMap: MutableState<Map<String, Int>>,
    episodeProgressMap: MutableState<Map<String, Int>>,
    autoplayEnabled: MutableState<Boolean>,
    searchQuery: MutableState<TextFieldValue>,
    downloadVersion: MutableState<Int>,
    sortedEpisodes: MutableState<List<Episode>>,
    isOnline: MutableState<Boolean>,
    playerIsPlayingState: MutableState<Boolean>,
    newUntilMap: MutableState<Map<String, Long>>,
    currentlyPlayingTitle: MutableState<String?>,
    downloadingTitles: MutableState<Set<String>>,
    playerPositionState: MutableState<Int>,
    playerDurationState: MutableState<Int>,
    isLoadingEpisode: MutableState<Boolean>,
    isNextEpisodeLoading: MutableState<Boolean>,
    downloadInProgress: SnapshotStateMap<String, Boolean>,
    showPlayer: MutableState<Episode?>,
    downloadIdToTitle: SnapshotStateMap<Long, String>,
    notifyNew: MutableState<Boolean>
) {
    if (splashVisible.value) {
        // The logo loads off the main thread; without it the splash shows the name alone.
        val logo by produceState<ImageBitmap?>(null) {
            value = withContext(Dispatchers.IO) {
                // Any failure ends as null through runCatching, whether from the network or from
                // decodeStream returning no bitmap; use closes the stream in either case.
                runCatching { URL(serverUrl(activity.logoUrl)).openStream().use { BitmapFactory.decodeStream(it).asImageBitmap() } }.getOrNull()
            }
        }
        // Returning the Column's Unit ends the function here, so the top bar, list and player are
        // all skipped while the splash shows.
        return Column(Modifier.fillMaxSize().background(pageBg), Arrangement.Center, Alignment.CenterHorizontally) {
            logo?.let { Image(it, "Logo", Modifier.size(160.dp)) }
            Text(activity.getString(R.string.app_name), color = onBg)
        }
    }
    // Search, sort and the downloaded-only filter exist only on the episode page; on Settings, the
    // title shows the page label instead.
    val onEpisodes = currentPage.value == AppPage.Episodes
    Column(Modifier.fillMaxSize().background(pageBg).statusBarsPadding()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton({ scope.launch { drawerState.open() } }) { Icon(Icons.Default.Menu, "Menü", tint = onBg) }
            // The search field replaces the title while open. Closing it keeps searchQuery, and
            // the filter below reads the query regardless, so the filter stays applied.
            if (onEpisodes && searchOpen.value) {
                TextField(searchQuery.value, { searchQuery.value = it }, Modifier.weight(1f), placeholder = { Text("Suchen") })
            } else Text(
                if (onEpisodes) activity.getString(R.string.app_name) else currentPage.value.label,
                color = onBg, style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f)
            )
            if (onEpisodes) {
                IconButton({ searchOpen.value = !searchOpen.value }) { Icon(Icons.Default.Search, "Suche", tint = onBg) }
                Box {
                    IconButton({ sortMenuExpanded.value = true }) { Icon(Icons.Default.List, "Sortieren", tint = onBg) }
                    DropdownMenu(sortMenuExpanded.value, { sortMenuExpanded.value = false }) {
                        // This only sets sortOrder; the list below reads sortedEpisodes, so the
                        // new order shows once sortedEpisodes is refilled from it.
                        SortOrder.entries.forEach { order ->
                            DropdownMenuItem({ Text(order.label) }, { sortOrder.value = order; sortMenuExpanded.value = false })
                        }
                    }
                }
                Box {
                    IconButton({ actionsExpanded.value = true }) { Icon(Icons.Default.MoreVert, "Weitere Optionen", tint = onBg) }
                    DropdownMenu(actionsExpanded.value, { actionsExpanded.value = false }) {
                        DropdownMenuItem({ Text("Nur heruntergeladene") }, {
                            filterDownloadedOnly.value = !filterDownloadedOnly.value
                            // The toggle is saved at once, so the filter survives a restart.
                            prefs.edit().putBoolean("filter_downloaded_only", filterDownloadedOnly.value).apply()
                            actionsExpanded.value = false
                        }, trailingIcon = { if (filterDownloadedOnly.value) Icon(Icons.Default.Check, null) })
                    }
                }
            }
        }
        // Each setting is saved under the key that MainActivity reads at start.
        if (!onEpisodes) listOf(
            Triple("Autoplay", autoplayEnabled, "autoplay_enabled"),
            Triple("Dunkles Design", isDarkMode, "dark_mode"),
            Triple("Benachrichtigung bei neuen Folgen", notifyNew, "notify_new")
        ).forEach { (label, state, key) ->
            Row(Modifier.toggleable(state.value) {
                state.value = it
                prefs.edit().putBoolean(key, it).apply()
                // Only the notification switch acts beyond saving: it makes MainActivity schedule
                // or cancel the feed worker. The test expects the unique work rss_check_work to be
                // CANCELLED after switching it off.
                if (key == "notify_new") activity.scheduleRssWorker(it)
            }.padding(16.dp, 8.dp)) {
                Text(label, Modifier.weight(1f), onBg)
                // The Switch has no handler of its own; the Row's toggleable takes the taps, so
                // the whole row toggles.
                Switch(state.value, null)
            }
        } else {
            // Offline, the list still shows from the saved feed text, but playEpisode refuses any
            // episode that is not downloaded.
            if (!isOnline.value) Text("Offline: nur heruntergeladene Folgen sind abspielbar.", Modifier.padding(16.dp), onBgMuted)
            val query = searchQuery.value.text
            // Keyed on downloadVersion, so a finished download re-checks the files.
            val shown = remember(sortedEpisodes.value, query, filterDownloadedOnly.value, downloadVersion.value) {
                // Search is a case-insensitive substring match on the title, and an empty query
                // keeps all. For example, "2" keeps only Folge 2. With the filter on, each episode
                // costs a file check, which the remember above avoids repeating.
                sortedEpisodes.value.filter {
                    it.title.contains(query, ignoreCase = true) &&
                        (!filterDownloadedOnly.value || episodeFile(activity, it.title).exists())
                }
            }
            // The formatter is created once and reused for every row. A date of 0, from a missing
            // or bad pubDate, prints as the epoch day, for example 01.01.1970 in UTC.
            val dates = remember { SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY) }
            LazyColumn {
                // Titles serve as item keys, so they must be unique within the list, because
                // Compose rejects duplicate keys.
                items(shown, key = { it.title }) { episode ->
                    val title = episode.title
                    // A row is highlighted by a title match with currentlyPlayingTitle, which the
                    // receiver sets from each progress report.
                    Row(
                        Modifier.fillMaxWidth()
                            .background(if (currentlyPlayingTitle.value == title) playingBg else pageBg)
                            .clickable { showPlayer.value = episode }
                            .padding(16.dp, 8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text(title, color = onBg, style = MaterialTheme.typography.titleMedium)
                            Row {
                                Text(dates.format(Date(episode.date)), color = onBgMuted)
                                // NEU shows while the saved until-time lies in the future. An
                                // absent title gives 0, so it gets no badge; refreshEpisodes sets
                                // the time to now plus 7 days.
                                if ((newUntilMap.value[title] ?: 0L) > System.currentTimeMillis()) {
                                    Text("NEU", Modifier.padding(start = 8.dp), Color(0xFF4CAF50))
                                }
                                val duration = episodeDurationMap.value[title] ?: 0
                                val progress = formatTime(episodeProgressMap.value[title] ?: 0)
                                // Progress shows only once a duration above 0 is known; for
                                // example, 30000 and 60000 ms read "0:30 / 1:00".
                                if (duration > 0) Text("$progress / ${formatTime(duration)}", Modifier.padding(start = 8.dp), onBgMuted)
                            }
                        }
                        when {
                            // The in-progress mark is checked before the file, so the spinner
                            // stays until ACTION_DOWNLOAD_COMPLETE clears the mark, even if the
                            // file already exists.
                            downloadInProgress[title] == true -> CircularProgressIndicator(Modifier.size(24.dp))
                            episodeFile(activity, title).exists() -> Icon(Icons.Default.CheckCircle, "Heruntergeladen", tint = onBg)
                            else -> IconButton({ downloadEpisode(activity, episode, downloadIdToTitle, downloadInProgress) }) {
                                Icon(Icons.Default.KeyboardArrowDown, "Herunterladen", tint = onBg)
                            }
                        }
                    }
                }
            }
        }
    }
    // The player: for the playing episode the slider follows the service and seeks; else it shows the saved progress.
    val episode = showPlayer.value ?: return
    // Only the episode the service last reported is live. For any other, position and duration
    // come from the saved maps, and the slider is disabled.
    val current = currentlyPlayingTitle.value == episode.title
    val position = if (current) playerPositionState.value else episodeProgressMap.value[episode.title] ?: 0
    val duration = if (current) playerDurationState.value else episodeDurationMap.value[episode.title] ?: 0
    val playing = current && playerIsPlayingState.value
    // Every command carries the displayed position; SEEK uses it, while TOGGLE ignores it in the
    // service.
    fun command(action: String) =
        activity.startService(Intent(activity, PlaybackService::class.java).setAction(action).putExtra("position", position))
    AlertDialog({ showPlayer.value = null }, { TextButton({ showPlayer.value = null }) { Text("Schließen") } },
        title = { Text(episode.title) },
        text = {
            Column {
                if (isLoadingEpisode.value || isNextEpisodeLoading.value) CircularProgressIndicator()
                // Dragging writes playerPositionState directly, so the position follows the thumb
                // until the next progress report overwrites it; SEEK is sent when the drag ends.
                Slider(
                    position.toFloat(), { playerPositionState.value = it.toInt() }, enabled = current,
                    valueRange = 0f..maxOf(duration, 1).toFloat(), onValueChangeFinished = { command("SEEK") }
                )
                Row {
                    Text(formatTime(position), Modifier.weight(1f))
                    Text(formatTime(duration))
                }
                // A paused or stopped episode restarts from the progress saved for it.
                Button({
                    // playEpisode returns false offline for an episode that is not downloaded,
                    // leaving the spinner off. True shows the spinner until the next progress
                    // report clears isLoadingEpisode.
                    if (playing) command("TOGGLE")
                    else isLoadingEpisode.value = playEpisode(activity, episode, episodeProgressMap.value)
                }) { Text(if (playing) "Pause" else "Abspielen") }
            }
        }
    )
}
