/*
 * Waits for a node described as either download label, prints every text node, then draws the
 * window into an ARGB bitmap and writes it as a PNG.
 */
package com.example.kamehamehapodcast

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.*
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The app's start (README): prints the text on the screen and saves it as target/screen.png; not in the plain run. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp : AppRule() {
    @Test
    fun start() {
        val row = hasContentDescription("Herunterladen") or hasContentDescription("Heruntergeladen")
        // Fails the test with a timeout if no such node appears within 10 seconds.
        compose.waitUntil(10_000) { compose.onAllNodes(row).fetchSemanticsNodes().isNotEmpty() }
        // Only nodes that define Text are matched, so the config lookup cannot miss, and
        // joinToString flattens each node's list of strings.
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)).fetchSemanticsNodes()
            .forEach { println(it.config[SemanticsProperties.Text].joinToString()) }
        compose.runOnIdle {
            val view = compose.activity.window.decorView
            // This runs on idle so layout has finished, because createBitmap throws on a zero
            // width or height.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            // The path is relative to the working directory, and the target folder must already
            // exist.
            File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}
