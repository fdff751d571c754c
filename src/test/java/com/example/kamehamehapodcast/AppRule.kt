/*
 * Provides a JUnit base for Robolectric tests of the app. Three rules in fixed order create a
 * folder of mp3 files, serve it through PodcastServer, point serverUrl at that server, and only
 * then launch MainActivity. The helpers let tests add episodes, wait for and find text, tap by
 * description and recreate the activity.
 */
package com.example.kamehamehapodcast

import android.content.Context
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.*
import androidx.startup.InitializationProvider
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.TemporaryFolder
import org.robolectric.Robolectric
import stubs.PodcastServer

/** The host's part: the stand-in server on -Depisodes or on Folge 1..3, WorkManager's provider, then MainActivity. */
abstract class AppRule {
    val context: Context get() = ApplicationProvider.getApplicationContext()
    val prefs get() = context.getSharedPreferences("progress", Context.MODE_PRIVATE)
    lateinit var server: PodcastServer
    lateinit var folder: File

    @get:Rule(order = 0) val tmp = TemporaryFolder()
    /**
     * Order 1 runs after the temporary folder exists and before the activity rule, so the system
     * property is set before MainActivity first loads the feed.
     */
    @get:Rule(order = 1) val host = object : ExternalResource() {
        override fun before() {
            folder = tmp.newFolder()
            System.getProperty("episodes")?.let { folder = File(it) } ?: (1..3).forEach { addEpisode("Folge $it", it) }
            server = PodcastServer(folder)
            System.setProperty("podcast.server", server.origin)
            // Robolectric does not run content providers by itself, so WorkManager's initializer
            // is started here by hand.
            Robolectric.setupContentProvider(InitializationProvider::class.java)
        }
        override fun after() = server.close()
    }
    @get:Rule(order = 2) val compose = createAndroidComposeRule<MainActivity>()

    fun addEpisode(title: String, day: Int) =
        File(folder, "$title.mp3").apply { writeBytes(ByteArray(100)); setLastModified(day * 86_400_000L) }

    /**
     * Polls for up to 10 s until at least one node shows the text, and fails otherwise.
     */
    fun waitFor(text: String) = compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    fun click(text: String) = compose.onNodeWithText(text).performClick()

    fun shows(text: String) = compose.onNodeWithText(text).assertExists()

    fun tap(description: String) = compose.onNodeWithContentDescription(description).performClick()

    fun count(text: String, expected: Int) = compose.onAllNodesWithText(text).assertCountEquals(expected)

    fun recreate() = compose.activityRule.scenario.recreate()
}
