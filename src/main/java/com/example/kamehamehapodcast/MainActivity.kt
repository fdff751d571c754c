/*
 * Sets up the app's single activity. It makes the window draw edge to edge behind a transparent
 * status bar with light icons, asks for notification permission on newer Android, and schedules or
 * cancels a periodic background feed check from a stored preference. The Compose content creates
 * all UI state once as remembered states and passes the same objects to a broadcast receiver, a
 * navigation drawer and the main scaffold, so a change from any of them is seen by the others. The
 * receiver listens for playback and download-completion broadcasts only while the content is
 * composed. Episodes are refreshed on first composition, and the sorted list is rebuilt whenever
 * the raw list or the sort order changes.
 */
package com.example.kamehamehapodcast

import android.Manifest
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.TextFieldValue
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    /**
     * Assigned in the DisposableEffect inside setContent, so the receiver created there is also
     * reachable from the activity itself.
     */
    var broadcastReceiver: BroadcastReceiver? = null
    /**
     * Passed to the background worker as input data under the key feed_url.
     */
    val rssFeedUrl = "https://podcast.example/feed.rss"
    val logoUrl = "https://podcast.example/logos/logo.png"
    /**
     * Compose-observable flag set to true when the user refuses the notification request; a change
     * restarts the snackbar effect in setContent.
     */
    val notificationPermissionDenied = mutableStateOf(false)

    /**
     * Registered in a property initializer because activity result launchers must be registered
     * before the activity is started; onCreate launches it.
     */
    private val requestPostNotifications = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        notificationPermissionDenied.value = !isGranted
    }

    /**
     * The work uses one fixed unique name, so each call from onCreate replaces or keeps a single
     * job instead of adding another. With UPDATE an existing job takes the new spec and keeps its
     * schedule. Passing false cancels that named work, which does nothing if none is queued.
     */
    fun scheduleRssWorker(enabled: Boolean) {
        val wm = WorkManager.getInstance(this)
        val name = "rss_check_work"

        if (enabled) {
            // The worker runs only while the device has a network connection.
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            // Runs about once every 4 hours; WorkManager may delay a run to batch it.
            val work = PeriodicWorkRequestBuilder<NewEpisodesWorker>(
                repeatInterval = 4,
                repeatIntervalTimeUnit = TimeUnit.HOURS
            )
                .setConstraints(constraints)
                .setInputData(workDataOf("feed_url" to rssFeedUrl))
                .build()

            wm.enqueueUniquePeriodicWork(name, ExistingPeriodicWorkPolicy.UPDATE, work)
        } else {
            wm.cancelUniqueWork(name)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Together these steps draw the content behind a transparent status bar, and false for
        // light status bars gives light icons for the dark backgrounds used below.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = android.graphics.Color.TRANSPARENT
        WindowCompat.getInsetsController(window, window.decorView)
            .isAppearanceLightStatusBars = false

        // POST_NOTIFICATIONS is a runtime permission only from API 33. Older versions show no
        // prompt.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Asks only when the permission is missing, so a user who already granted it is not
            // prompted on every start.
            if (ContextCompat.checkSelfPermission(
                    this, Manifest.permission.POST_NOTIFICATIONS
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                requestPostNotifications.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }

        // The stored flag is read before composition so the worker is scheduled once per onCreate.
        // It defaults to true, so a fresh install schedules it.
        val prefsLocal = getSharedPreferences("progress", Context.MODE_PRIVATE)
        val notifyNewInitial = prefsLocal.getBoolean("notify_new", true)

        scheduleRssWorker(notifyNewInitial)

        setContent {

            val activity = LocalContext.current as Activity
            // Runs after every successful recomposition and sets the window again, so the
            // edge-to-edge setup stays in place.
            SideEffect {
                activity.window.let { w ->
                    WindowCompat.setDecorFitsSystemWindows(w, false)
                    w.statusBarColor = android.graphics.Color.TRANSPARENT
                    WindowCompat.getInsetsController(w, w.decorView)
                        .isAppearanceLightStatusBars = false
                }
            }
            val context = LocalContext.current

            val snackbarHostState = remember { SnackbarHostState() }

            // Keyed on the denied flag, so it runs once at start and again each time the flag
            // changes.
            LaunchedEffect(notificationPermissionDenied.value) {
                showNotificationSnackbar(this@MainActivity, snackbarHostState)
            }

            // The splash stays visible until hideSplash, run once, changes this state.
            val showSplash = remember { mutableStateOf(true) }
            LaunchedEffect(Unit) {
                hideSplash(showSplash)
            }

            // The callback reacts only to a refusal and shows a long toast.
            val micPermissionLauncher = rememberLauncherForActivityResult(
                ActivityResultContracts.RequestPermission()
            ) { granted ->
                if (!granted) Toast.makeText(
                    context,
                    "Mikrofon-Berechtigung nötig für Voicemails.",
                    Toast.LENGTH_LONG
                ).show()
            }

            // episodes holds the list as loaded. episodesSorted is the copy that the effect below
            // rebuilds, so sorting never changes the loaded list.
            val episodes = remember { mutableStateOf<List<Episode>>(emptyList()) }
            val episodesSorted = remember { mutableStateOf<List<Episode>>(emptyList()) }
            val currentEpisode = remember { mutableStateOf<String?>(null) }
            val showPlayer = remember { mutableStateOf<Episode?>(null) }
            val sortOrder = remember { mutableStateOf(SortOrder.NewToOld) }
            val sortMenuExpanded = remember { mutableStateOf(false) }
            val actionsMenuExpanded = remember { mutableStateOf(false) }
            val currentPage = remember { mutableStateOf(AppPage.Episodes) }
            // State maps make a composable that reads an entry recompose when that entry is added,
            // changed or removed.
            val downloadingEpisodes = remember { mutableStateMapOf<String, Boolean>() }
            val downloadIdToTitle = remember { mutableStateMapOf<Long, String>() }
            val isSearchActive = remember { mutableStateOf(false) }
            val searchQuery = remember { mutableStateOf(TextFieldValue("")) }
            val downloadsVersion = remember { mutableStateOf(0) }
            val activeDownloadIds = remember { mutableStateOf<Map<Long, String>>(emptyMap()) }
            val downloadingTitles = remember { mutableStateOf<Set<String>>(emptySet()) }
            // Starts with the connectivity at first composition. Afterwards it changes only
            // through the functions it is passed to.
            val isOnline = remember { mutableStateOf(isOnlineCompat(context)) }

            val drawerState = rememberDrawerState(DrawerValue.Closed)
            val drawerScope = rememberCoroutineScope()

            // Both handlers have conditions that cannot be true together. An open drawer closes on
            // back. With the drawer closed, back from any page other than Episodes returns to
            // Episodes and leaves search mode. On Episodes with the drawer closed, neither handler
            // is enabled and back uses the default behavior.
            BackHandler(drawerState.isOpen) {
                drawerScope.launch { closeDrawerAfterNav(drawerState) }
            }

            BackHandler(!drawerState.isOpen && currentPage.value != AppPage.Episodes) {
                currentPage.value = AppPage.Episodes
                isSearchActive.value = false
            }

            // Uses the same preferences file as onCreate, so notify_new read at startup matches
            // what the UI shows. Defaults: autoplay on, dark mode on, notifications on,
            // downloaded-only filter off.
            val prefs = getSharedPreferences("progress", Context.MODE_PRIVATE)
            val progressMap = remember { mutableStateOf<Map<String, Int>>(emptyMap()) }
            val durationMap = remember { mutableStateOf<Map<String, Int>>(emptyMap()) }
            val autoplayEnabled =
                remember { mutableStateOf(prefs.getBoolean("autoplay_enabled", true)) }
            val isDarkMode = remember { mutableStateOf(prefs.getBoolean("dark_mode", true)) }
            val notifyNew = remember { mutableStateOf(prefs.getBoolean("notify_new", true)) }
            val newUntil = remember { mutableStateOf<Map<String, Long>>(emptyMap()) }
            val filterDownloadedOnly =
                remember { mutableStateOf(prefs.getBoolean("filter_downloaded_only", false)) }
            val playerPosition = remember { mutableStateOf(0) }
            val playerDuration = remember { mutableStateOf(0) }
            val playerIsPlaying = remember { mutableStateOf(false) }
            val isLoadingEpisode = remember { mutableStateOf(false) }
            val isNextEpisodeLoading = remember { mutableStateOf(false) }
            val warmupInFlightTitle = remember { mutableStateOf<String?>(null) }

            // Recomputed on each recomposition from the dark-mode flag. In light mode onBg is
            // Unspecified, so text falls back to its default color.
            val onBg = if (isDarkMode.value) Color.White
            else Color.Unspecified
            val onBgMuted =
                if (isDarkMode.value) Color(0xFFEEEEEE) else Color.DarkGray
            val pageBg = if (isDarkMode.value) darkGrayBackground else Color.White
            val playingBg = if (isDarkMode.value) playingHighlightDark else playingHighlight




            // Keyed on Unit, so the receiver is created and registered once and unregistered when
            // this content leaves composition.
            DisposableEffect(Unit) {
                val receiver = playbackReceiver(
                    playerPosition,
                    playerDuration,
                    playerIsPlaying, this@MainActivity,
                    prefs,
                    downloadIdToTitle,
                    progressMap,
                    durationMap,
                    isLoadingEpisode,
                    isNextEpisodeLoading,
                    autoplayEnabled,
                    episodesSorted,
                    currentEpisode,
                    warmupInFlightTitle,
                    downloadingEpisodes,
                    downloadsVersion,
                )
                // The dispose callback passes only the activity to unregisterProgressReceiver, so
                // the receiver is stored on the activity.
                broadcastReceiver = receiver
                // Playback actions are sent within the app, so this filter is registered as not
                // exported.
                val playbackFilter = IntentFilter().apply {
                    addAction("AUDIO_PROGRESS_UPDATE")
                    addAction("AUDIO_COMPLETED")
                    addAction("AUDIO_STOPPED")
                }
                // The download-complete broadcast comes from the system download manager in
                // another process, so this registration is exported so that it can be delivered.
                val downloadFilter =
                    IntentFilter(android.app.DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                ContextCompat.registerReceiver(
                    this@MainActivity,
                    receiver,
                    playbackFilter,
                    ContextCompat.RECEIVER_NOT_EXPORTED
                )
                ContextCompat.registerReceiver(
                    this@MainActivity,
                    receiver,
                    downloadFilter,
                    ContextCompat.RECEIVER_EXPORTED
                )
                onDispose { unregisterProgressReceiver(this@MainActivity) }
            }

            // Loads episodes once on first composition and passes in the maps and flags that the
            // refresh fills.
            LaunchedEffect(Unit) {
                refreshEpisodes(
                    this@MainActivity, prefs, isOnline, episodes,
                    newUntil, notifyNew, progressMap, durationMap
                )
            }

            // Restarts whenever the loaded list or the sort order changes. A sort still running is
            // cancelled when either key changes.
            LaunchedEffect(episodes.value, sortOrder.value) {
                sortEpisodes(sortOrder, episodes, episodesSorted)
            }

            ModalNavigationDrawer(
                gesturesEnabled = true,
                drawerState = drawerState,
                drawerContent = {
                    drawerMenu(
                        this@MainActivity, currentPage,
                        isSearchActive, drawerScope, drawerState
                    )
                }
            ) {
                // Receives the same state objects that the receiver updates, so progress, download
                // and playback changes from broadcasts appear on screen without further wiring.
                MainScaffold(
                    snackbarHostState,
                    showSplash,
                    this@MainActivity,
                    pageBg,
                    onBg,
                    playingBg,
                    prefs,
                    onBgMuted,
                    drawerScope,
                    drawerState,
                    currentPage,
                    isSearchActive,
                    sortMenuExpanded,
                    isDarkMode,
                    sortOrder,
                    filterDownloadedOnly,
                    actionsMenuExpanded,
                    episodes,
                    durationMap,
                    progressMap,
                    autoplayEnabled,
                    searchQuery,
                    downloadsVersion,
                    episodesSorted,
                    isOnline,
                    playerIsPlaying,
                    newUntil,
                    currentEpisode,
                    downloadingTitles,
                    playerPosition,
                    playerDuration,
                    isLoadingEpisode,
                    isNextEpisodeLoading,
                    downloadingEpisodes,
                    showPlayer,
                    downloadIdToTitle,
                    notifyNew,
                )
            }
        }
    }

    /**
     * Launches the RECORD_AUDIO request only if it is not yet granted. The result goes to the
     * launcher's callback, which shows a toast on refusal.
     */
    private fun requestMicrophone(
        context: Context,
        micPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>
    ) {
        if (ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.RECORD_AUDIO
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            micPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
        }
    }
}
