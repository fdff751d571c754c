package com.example.kamehamehapodcast

import android.content.SharedPreferences
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.*
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The splash while it shows, then the top bar over the current page, and the player while dialogShown holds an episode. */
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
    dialogShown: MutableState<Episode?>,
    downloadIdToTitle: SnapshotStateMap<Long, String>,
    notifyNew: MutableState<Boolean>
) {
    if (splashVisible.value) return splashScreen(activity, pageBg, onBg)
    val onEpisodes = currentPage.value == AppPage.Episodes
    Column(Modifier.fillMaxSize().background(pageBg).statusBarsPadding()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { scope.launch { drawerState.open() } }) {
                Icon(Icons.Default.Menu, "Menü", tint = onBg)
            }
            if (onEpisodes && searchOpen.value) {
                TextField(searchQuery.value, { searchQuery.value = it }, Modifier.weight(1f), placeholder = { Text("Suchen") })
            } else Text(
                if (onEpisodes) activity.getString(R.string.app_name) else currentPage.value.label,
                color = onBg, style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f)
            )
            if (onEpisodes) {
                IconButton(onClick = { searchOpen.value = !searchOpen.value }) {
                    Icon(Icons.Default.Search, "Suche", tint = onBg)
                }
                Box {
                    IconButton(onClick = { sortMenuExpanded.value = true }) {
                        Icon(Icons.Default.List, "Sortieren", tint = onBg)
                    }
                    DropdownMenu(sortMenuExpanded.value, { sortMenuExpanded.value = false }) {
                        SortOrder.entries.forEach { order ->
                            DropdownMenuItem(text = { Text(order.label) }, onClick = {
                                sortOrder.value = order
                                sortMenuExpanded.value = false
                            })
                        }
                    }
                }
                Box {
                    IconButton(onClick = { actionsExpanded.value = true }) {
                        Icon(Icons.Default.MoreVert, "Weitere Optionen", tint = onBg)
                    }
                    DropdownMenu(actionsExpanded.value, { actionsExpanded.value = false }) {
                        DropdownMenuItem(
                            text = { Text("Nur heruntergeladene") },
                            trailingIcon = { if (filterDownloadedOnly.value) Icon(Icons.Default.Check, null) },
                            onClick = {
                                filterDownloadedOnly.value = !filterDownloadedOnly.value
                                prefs.edit().putBoolean("filter_downloaded_only", filterDownloadedOnly.value).apply()
                                actionsExpanded.value = false
                            }
                        )
                    }
                }
            }
        }
        if (!onEpisodes) settingsPage(activity, prefs, onBg, autoplayEnabled, isDarkMode, notifyNew)
        else {
            if (!isOnline.value) Text("Offline: nur heruntergeladene Folgen sind abspielbar.", Modifier.padding(16.dp), onBgMuted)
            val query = searchQuery.value.text
            // Keyed on downloadVersion, so a finished download re-checks the files.
            val shown = remember(sortedEpisodes.value, query, filterDownloadedOnly.value, downloadVersion.value) {
                sortedEpisodes.value.filter {
                    it.title.contains(query, ignoreCase = true) &&
                        (!filterDownloadedOnly.value || episodeFile(activity, it.title).exists())
                }
            }
            val dates = remember { SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY) }
            LazyColumn {
                items(shown, key = { it.title }) { episode ->
                    val title = episode.title
                    Row(
                        Modifier.fillMaxWidth()
                            .background(if (currentlyPlayingTitle.value == title) playingBg else pageBg)
                            .clickable { dialogShown.value = episode }
                            .padding(16.dp, 8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text(title, color = onBg, style = MaterialTheme.typography.titleMedium)
                            Row {
                                Text(dates.format(Date(episode.date)), color = onBgMuted)
                                if ((newUntilMap.value[title] ?: 0L) > System.currentTimeMillis()) {
                                    Text("NEU", Modifier.padding(start = 8.dp), Color(0xFF4CAF50))
                                }
                                val duration = episodeDurationMap.value[title] ?: 0
                                val progress = formatTime(episodeProgressMap.value[title] ?: 0)
                                if (duration > 0) Text("$progress / ${formatTime(duration)}", Modifier.padding(start = 8.dp), onBgMuted)
                            }
                        }
                        when {
                            downloadInProgress[title] == true -> CircularProgressIndicator(Modifier.size(24.dp))
                            episodeFile(activity, title).exists() ->
                                Icon(Icons.Default.CheckCircle, "Heruntergeladen", tint = onBg)
                            else -> IconButton(onClick = {
                                downloadEpisode(activity, episode, downloadIdToTitle, downloadInProgress)
                            }) { Icon(Icons.Default.KeyboardArrowDown, "Herunterladen", tint = onBg) }
                        }
                    }
                }
            }
        }
    }
    dialogShown.value?.let {
        playerDialog(
            activity, it, dialogShown, currentlyPlayingTitle, playerIsPlayingState, playerPositionState,
            playerDurationState, isLoadingEpisode, isNextEpisodeLoading, episodeProgressMap, episodeDurationMap
        )
    }
}
