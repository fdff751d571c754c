/*
 * Drives MainActivity end to end under Robolectric, making UI moves through the compose rule and
 * playing the system's side through shadows of DownloadManager, ConnectivityManager,
 * NotificationManager and MediaPlayer. Started services are only recorded, so the tests read the
 * start intent and run PlaybackService themselves. Broadcasts mimic the service's reports and the
 * download service's completion.
 */
package com.example.kamehamehapodcast

import android.app.*
import android.app.DownloadManager.*
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.provider.Settings
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.*
import androidx.work.*
import java.util.concurrent.TimeUnit.SECONDS
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper.idleMainLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** One test a job, from the app's start against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class AppTest : AppRule() {
    /**
     * Reads the on-screen order from each title's y position, so it checks the layout, not the
     * list state.
     */
    private fun order() = (1..3).map { "Folge $it" }.sortedBy { compose.onNodeWithText(it).fetchSemanticsNode().positionInRoot.y }

    /**
     * Each call takes the next recorded service start, so null means no further start was
     * requested.
     */
    private fun started() = shadowOf(context as Application).nextStartedService

    // Robolectric records a started service; as the host, this runs it with the intent.
    private fun run(intent: Intent) = Robolectric.buildService(PlaybackService::class.java, intent).create().startCommand(0, 1).get()

    /**
     * Mimics a PlaybackService report at 30 s of 60 s for the given title.
     */
    private fun send(action: String, title: String) = context.sendBroadcast(Intent(action).setPackage(context.packageName)
        .putExtra("title", title).putExtra("position", 30_000).putExtra("duration", 60_000))

    @Test
    fun listsSortsSearchesMarksNewAndKeepsTheListOffline() {
        waitFor("Folge 1")
        // The default order is newest first.
        assertEquals(listOf("Folge 3", "Folge 2", "Folge 1"), order())
        tap("Sortieren")
        click("Älteste zuerst")
        assertEquals(listOf("Folge 1", "Folge 2", "Folge 3"), order())
        tap("Suche")
        compose.onNodeWithText("Suchen").performTextInput("2")
        count("Folge 1", 0)
        // No title is NEU on the first run, because takeNewTitles knows none yet.
        count("NEU", 0)
        addEpisode("Folge 4", 4)
        recreate()
        waitFor("Folge 4")
        // After recreate, the refresh finds Folge 4 as the only unknown title.
        count("NEU", 1)
        server.close()
        // With the server closed and no active network, the list must come from the saved feed
        // text.
        shadowOf(context.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        recreate()
        waitFor("Folge 4")
        shows("Offline: nur heruntergeladene Folgen sind abspielbar.")
    }

    @Test
    fun settingsAreKeptAndBackReturnsToEpisodes() {
        // The second pass runs after recreate and checks that the switches were saved.
        repeat(2) {
            waitFor("Folge 1")
            tap("Menü")
            // hasClickAction picks the drawer item rather than another node with the same text.
            compose.onNode(hasText("Einstellungen") and hasClickAction()).performClick()
            if (it == 0) {
                click("Dunkles Design")
                // Both switches start on; switching notifications off cancels the unique work
                // checked next.
                click("Benachrichtigung bei neuen Folgen")
                val work = WorkManager.getInstance(context).getWorkInfosForUniqueWork("rss_check_work").get()
                assertEquals(WorkInfo.State.CANCELLED, work.single().state)
                recreate()
            }
        }
        compose.onNodeWithText("Dunkles Design").assertIsOff()
        compose.onNodeWithText("Benachrichtigung bei neuen Folgen").assertIsOff()
        compose.onNodeWithText("Autoplay").assertIsOn()
        // Back from Settings returns to the episode list.
        compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        shows("Folge 1")
    }

    @Test
    fun deniedNotificationsShowSnackbarThatOpensSettings() {
        // Answers the activity's latest permission request as denied, as the system dialog would.
        val deny = { compose.activityRule.scenario.onActivity {
            val request = shadowOf(it).lastRequestedPermission
            it.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        } }
        deny()
        // The snackbar's action opens the app's notification settings.
        click("EINSTELLUNGEN")
        compose.waitForIdle()
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(compose.activity).nextStartedActivity.action)
        recreate()
        deny()
        waitFor("EINSTELLUNGEN")
        // After 11 s of compose time, the snackbar has gone by itself.
        compose.mainClock.advanceTimeBy(11_000)
        count("EINSTELLUNGEN", 0)
    }

    @Test
    fun downloadsListsAndPlaysTheFile() {
        waitFor("Folge 1")
        // Picks the download button inside Folge 1's row.
        compose.onNode(hasContentDescription("Herunterladen") and hasParent(hasText("Folge 1"))).performClick()
        val request = shadowOf(context.getSystemService(DownloadManager::class.java)).getRequest(0)
        // The request goes to the served URL, with the space encoded as %20.
        assertEquals("${server.origin}/Folge%201.mp3", shadowOf(request).uri.toString())
        val spinner = hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)
        compose.onAllNodes(spinner).assertCountEquals(1)
        // The host's part: the download service writes the file and reports its id.
        val file = episodeFile(context, "Folge 1").apply { writeBytes(ByteArray(100)) }
        // Id 0 is the one the shadow gave the first request, as getRequest(0) shows.
        context.sendBroadcast(Intent(ACTION_DOWNLOAD_COMPLETE).putExtra(EXTRA_DOWNLOAD_ID, 0L))
        compose.onAllNodes(spinner).assertCountEquals(0)
        tap("Weitere Optionen")
        click("Nur heruntergeladene")
        // With the filter on, only the downloaded Folge 1 remains.
        count("Folge 2", 0)
        click("Folge 1")
        click("Abspielen")
        // A downloaded episode plays from its file path, not from its URL.
        assertEquals(file.path, started().getStringExtra("url"))
    }

    @Test
    fun playsFromSavedProgressAutoplaysAndObeysTheNotification() {
        (1..3).forEach {
            // Each data source needs media info for the shadow player, here 60 s with no
            // preparation delay, or preparing fails.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("${server.origin}/Folge%20$it.mp3"), ShadowMediaPlayer.MediaInfo(60_000, 0))
        }
        waitFor("Folge 2")
        click("Folge 2")
        send("AUDIO_PROGRESS_UPDATE", "Folge 2")
        // The dialog shows the reported position, and the receiver has saved it.
        shows("0:30")
        assertEquals(30_000, prefs.getInt("progress_Folge 2", 0))
        click("Abspielen")
        val play = started()
        assertEquals("${server.origin}/Folge%202.mp3", play.getStringExtra("url"))
        // Playing resumes from the saved 30 s.
        assertEquals(30_000, play.getIntExtra("position", 0))
        run(play)
        // Idling 40 s from 30 s passes the 60 s end, so the running service reports
        // AUDIO_COMPLETED itself; the send below repeats that report.
        idleMainLooper(40, SECONDS)
        // The end reported twice starts the next episode once.
        send("AUDIO_COMPLETED", "Folge 2")
        compose.waitForIdle()
        // Autoplay chose Folge 1, the next one in newest-first order.
        val service = run(started().also { assertEquals("Folge 1", it.getStringExtra("title")) })
        // warmupInFlightTitle kept the repeated report from starting a second service.
        assertNull(started())
        idleMainLooper(2, SECONDS)
        click("Schließen")
        click("Folge 1")
        // Folge 1 is now the live episode, so the dialog offers Pause.
        shows("Pause")
        val actions = shadowOf(service).lastForegroundNotification.actions
        // actions[0] is TOGGLE, and running its saved intent pauses the player.
        service.onStartCommand(shadowOf(actions[0].actionIntent).savedIntent, 0, 2)
        idleMainLooper(2, SECONDS)
        shows("Abspielen")
        // actions[1] is STOP, which releases the player and stops the service.
        service.onStartCommand(shadowOf(actions[1].actionIntent).savedIntent, 0, 3)
        assertTrue(shadowOf(service).isStoppedBySelf)
        // With autoplay saved as off, a completion must start nothing.
        prefs.edit().putBoolean("autoplay_enabled", false).apply()
        recreate()
        waitFor("Folge 2")
        send("AUDIO_COMPLETED", "Folge 2")
        compose.waitForIdle()
        assertNull(started())
    }

    private fun checkForNew(): WorkInfo {
        // Runs the worker once against the feed MainActivity uses.
        val request = OneTimeWorkRequestBuilder<NewEpisodesWorker>().setInputData(workDataOf("feed_url" to compose.activity.rssFeedUrl)).build()
        val work = WorkManager.getInstance(context).apply { enqueue(request) }
        // Polls up to 200 times at 50 ms each, about 10 s.
        repeat(200) {
            val info = work.getWorkInfoById(request.id).get()!!
            // Returns once the work has finished, or once it has run and been enqueued again,
            // which is how a retry shows.
            if (info.state.isFinished || info.state == WorkInfo.State.ENQUEUED && info.runAttemptCount > 0) return info
            Thread.sleep(50)
            idleMainLooper()
        }
        error("the worker did not run")
    }

    @Test
    fun workerNotifiesNewEpisodesOnceAndRetriesWithoutServer() {
        waitFor("Folge 1")
        val manager = shadowOf(context.getSystemService(NotificationManager::class.java))
        addEpisode("Folge 4", 4)
        assertEquals(WorkInfo.State.SUCCEEDED, checkForNew().state)
        // Folge 1 to 3 became known at the app's start, so only Folge 4 is announced.
        assertEquals("Folge 4", manager.allNotifications.single().extras.getString(Notification.EXTRA_TEXT))
        context.getSystemService(NotificationManager::class.java)!!.cancelAll()
        // A second run finds nothing new and raises no notification.
        checkForNew()
        assertEquals(0, manager.allNotifications.size)
        server.close()
        // Without the server, the fetch throws an IOException, and the retry leaves the work
        // ENQUEUED.
        assertEquals(WorkInfo.State.ENQUEUED, checkForNew().state)
    }
}
