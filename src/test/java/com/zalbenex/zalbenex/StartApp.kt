/*
 * Starts MainActivity under Robolectric with native graphics at a fixed small-phone configuration.
 * It waits for composition to settle, then walks every semantics root depth-first in the unmerged
 * tree and prints each node's own texts before those of its children. Finally it draws the
 * window's decor view into a bitmap on the activity thread and saves it as PNG.
 */
package com.zalbenex.zalbenex

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command: Robolectric hosts MainActivity as a device would, prints the texts
 * of the first screen and writes a screenshot to target/first-screen.png. Not part of `mvn test`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        // Semantics are read only after waiting for idle, so the printed texts come from the
        // finished first frame and not from a half-composed tree.
        rule.waitForIdle()
        // Returns a node's own Text values followed by all its descendants' texts; nodes without a
        // Text property add nothing because of orEmpty.
        fun texts(node: SemanticsNode): List<String> =
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap(::texts)
        // The unmerged tree keeps texts inside merged elements such as buttons as separate nodes,
        // and every root is visited so popups are included; if no root exists the fetch throws.
        rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes(atLeastOneRootRequired = true)
            .flatMap(::texts).forEach { println(it) }
        rule.activityRule.scenario.onActivity { activity ->
            val view = activity.window.decorView
            // The bitmap takes the decor view's measured size; a zero width or height would make
            // createBitmap throw.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            // The path is relative to the working directory and the target folder must already
            // exist; PNG is lossless, so the quality argument 100 has no effect.
            File("target/first-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("screenshot: target/first-screen.png")
    }
}
