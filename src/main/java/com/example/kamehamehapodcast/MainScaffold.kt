/*
 * Builds the app's top-level screen: a Material 3 Scaffold whose snackbar host draws each message
 * as a custom rounded card, and whose body is a full-size Surface that hands the rest of the
 * screen to onCreateSurfaceContent. MainScaffold keeps no state of its own. The mutable holders,
 * maps and coroutine scope all come from the caller and are passed through unchanged, so anything
 * below reads and writes the caller's instances. Snackbars queued on the same SnackbarHostState,
 * such as the one from showNotificationSnackbar, appear through this host.
 */
package com.example.kamehamehapodcast

import android.content.SharedPreferences
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DrawerState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

/**
 * Shared state arrives as MutableState and SnapshotStateMap holders rather than plain values, so a
 * write made further down is seen by every other composable that reads the same holder.
 */
@Composable
fun MainScaffold(
    snackbarHostState: SnackbarHostState,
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
    // The content window insets are set to zero, so the scaffold adds no system-bar padding to its
    // body. The snackbar host applies navigationBarsPadding itself, which keeps messages above the
    // navigation bar.
    Scaffold(
        snackbarHost = {
            SnackbarHost(
                hostState = snackbarHostState,
                modifier = Modifier.navigationBarsPadding(),
                snackbar = { data ->
                    Card(
                        colors = CardDefaults.cardColors(containerColor = Color(0xFF141414)),
                        shape = RoundedCornerShape(20.dp),
                        modifier = Modifier
                            .padding(horizontal = 16.dp, vertical = 12.dp)
                    ) {
                        // The message and the optional action sit on one line. The text has weight
                        // 1f, so it fills the leftover width and the button keeps its natural
                        // size.
                        Row(
                            modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // A long message is cut to two lines with an ellipsis instead of
                            // making the card taller.
                            Text(
                                text = data.visuals.message,
                                color = Color.White,
                                style = MaterialTheme.typography.bodyMedium,
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis,
                                modifier = Modifier.weight(1f)
                            )
                            // The spacer and the action button appear only when the snackbar was
                            // shown with an actionLabel. Without one, the card holds just the
                            // text.
                            data.visuals.actionLabel?.let { lbl ->
                                Spacer(Modifier.width(12.dp))
                                // performAction makes the suspended showSnackbar call return
                                // SnackbarResult.ActionPerformed, which is how callers such as
                                // showNotificationSnackbar learn that the button was tapped.
                                TextButton(onClick = { data.performAction() }) {
                                    Text(lbl, color = Color(0xFF4CAF50))
                                }
                            }
                        }
                    }
                }
            )
        },
        contentWindowInsets = WindowInsets(0, 0, 0, 0)
    ) { inner ->
        Surface(
            modifier = Modifier.fillMaxSize().padding(inner)
        ) {
            // The scaffold's inner padding is already applied on the Surface above. Every other
            // parameter except snackbarHostState is forwarded by position, and several share the
            // type MutableState<Boolean>. The order here must therefore match
            // onCreateSurfaceContent's parameter list exactly, because a swapped pair would still
            // compile.
            onCreateSurfaceContent(splashVisible, activity, pageBg, onBg, playingBg, prefs, onBgMuted, scope, drawerState, currentPage, searchOpen, sortMenuExpanded, isDarkMode, sortOrder, filterDownloadedOnly, actionsExpanded, episodes, episodeDurationMap, episodeProgressMap, autoplayEnabled, searchQuery, downloadVersion, sortedEpisodes, isOnline, playerIsPlayingState, newUntilMap, currentlyPlayingTitle, downloadingTitles, playerPositionState, playerDurationState, isLoadingEpisode, isNextEpisodeLoading, downloadInProgress, showPlayer, downloadIdToTitle, notifyNew)
        }
    }
}
