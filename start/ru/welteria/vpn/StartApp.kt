package ru.welteria.vpn

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README), not a test: it asserts nothing. Robolectric creates PixelApp and
 * MainActivity as a device would, with the panel stand-in on 127.0.0.1 (PanelTest), lets the boot
 * screen pass, and writes what the screen shows to target/start/: screen.png and screen.txt.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartApp : PanelTest() {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun start() {
        val out = File("target/start").apply { mkdirs() }
        rule.mainClock.autoAdvance = false
        // Shots boot0 to boot3, at 0, 3, 6 and 9 s.
        repeat(4) { step ->
            snapshot(out, "boot$step")
            rule.mainClock.advanceTimeBy(3_000)
        }
        // 20 s more in 500 ms steps, so frames are drawn in between.
        repeat(40) { rule.mainClock.advanceTimeBy(500) }
        rule.waitForIdle()
        snapshot(out, "screen")
        println(File(out, "screen.txt").readText())
    }

    private fun snapshot(out: File, name: String) {
        val view = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        // The view is drawn on the UI thread.
        rule.runOnUiThread { view.draw(Canvas(bitmap)) }
        File(out, "$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The unmerged tree lists every text node on its own, not only merged parents; one text
        // per line.
        val texts = rule.onAllNodes(SemanticsMatcher("any") { true }, useUnmergedTree = true).fetchSemanticsNodes()
            .flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }
        File(out, "$name.txt").writeText(texts.joinToString("\n", postfix = "\n"))
    }
}
