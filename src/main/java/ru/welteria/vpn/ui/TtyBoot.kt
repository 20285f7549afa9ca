/*
 * Draws a terminal-style boot screen whose whole animation is driven by one elapsed-millisecond
 * counter that advances with each frame. Each recomposition turns that counter into the logo
 * assembly fraction, the typed boot-log lines and slogan lines, the mark, and the progress-bar
 * width, so nothing keeps its own animation state. When the counter reaches TOTAL, or the user
 * taps, onDone is invoked.
 */
package ru.welteria.vpn.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.withFrameMillis

// ─── Boot timeline ──────────────────────────────────────────────────────────
// 0   .. 1500ms  logo assembly
// from 1600ms    boot log typed line by line, each line marked OK once complete:
//                   > BOOT NII IZNANKA CORE ............ OK
//                   > LOAD CHACHA20-POLY1305 ........... OK
//                   > ATTACH TUNNEL DEVICE ............. OK
//                   > VERIFY NFVPN KEY ................. OK
// after 2300ms   the mark is shown
// from 2700ms    typed slogan:
//                   YOU ARE NOT TRACKED.
//                   YOU ARE NOT FOUND.
//                   YOU ARE INSIDE.
// progress bar fills 0->1 across 0..5600ms, then onDone() is called.
// A tap anywhere skips the boot screen.

private const val ASSEMBLY = 1500L
private const val LINES_AT = 1600L
private const val MOTTO_AT = 2700L
private const val TOTAL = 5600L

private val STEPS = listOf(
    "BOOT NII IZNANKA CORE",
    "LOAD CHACHA20-POLY1305",
    "ATTACH TUNNEL DEVICE",
    "VERIFY NFVPN KEY",
)

private val MOTTO = listOf(
    "YOU ARE NOT TRACKED.",
    "YOU ARE NOT FOUND.",
    "YOU ARE INSIDE.",
)

/**
 * Returns the prefix of text revealed at time now, one character per speed ms after startAt. For
 * example, "ABC" with startAt 100, speed 12 and now 130 gives 30/12 = 2 characters, "AB". Before
 * startAt it returns "", and the count is capped at the text length.
 */
private fun typed(text: String, startAt: Long, speed: Long, now: Long): String {
    if (now < startAt) return ""
    val n = ((now - startAt) / speed).toInt().coerceAtMost(text.length)
    return text.take(n)
}

@Composable
fun TtyBoot(onDone: () -> Unit) {
    // The single source of time for the screen; every write here recomposes the content below.
    var elapsed by remember { mutableLongStateOf(0L) }
    LaunchedEffect(Unit) {
        // The first frame time becomes the timeline origin
        var start = 0L
        // Each pass waits for the next frame, so elapsed tracks real frame time until it reaches
        // or passes TOTAL.
        while (elapsed < TOTAL) {
            withFrameMillis { frameTime ->
                if (start == 0L) start = frameTime
                elapsed = frameTime - start
            }
        }
        onDone()
    }

    // Remembered so the click handler keeps one interaction source across recompositions.
    val ix = remember { MutableInteractionSource() }
    Box(
        Modifier
            .fillMaxSize()
            .background(Tty.bg)
            .clickable(interactionSource = ix, indication = null) { onDone() },
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
        ) {
            Canvas(modifier = Modifier.fillMaxWidth().height(56.dp)) {
                // The width is split into 74 equal cells; the last argument reaches 1 at ASSEMBLY
                // ms and stays clamped there.
                val cell = size.width / 74f
                drawTtyLogo(
                    cell,
                    cell,
                    cell,
                    (elapsed.toFloat() / ASSEMBLY).coerceIn(0f, 1f),
                )
            }
            Spacer(Modifier.height(26.dp))

            Column(
                Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                STEPS.forEachIndexed { i, line ->
                    val start = LINES_AT + i * 260L
                    val typedLine = typed(line, start, 12L, elapsed)
                    val done = typedLine.length == line.length
                    if (typedLine.isNotEmpty()) {
                        // Pads the line toward a column of 26 characters, with at least 2
                        // characters. For 21 chars this gives a space plus 4 dots; for 22 chars, a
                        // space plus 3 dots.
                        val dots = " ".padEnd((26 - line.length).coerceAtLeast(2), '.')
                        Text(
                            "> " + typedLine + if (done) dots + " OK" else "",
                            color = if (done) Tty.mid else Tty.fg,
                            style = TtyType.small,
                        )
                    }
                }
            }

            Spacer(Modifier.height(22.dp))

            // The mark appears once elapsed passes 2300 ms, 400 ms before the slogan starts.
            if (elapsed > MOTTO_AT - 400) {
                TtyMark(size = 84, color = Tty.hi)
            }
            Spacer(Modifier.height(18.dp))
            Column(
                Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Rebuilt from MOTTO_AT on every recomposition. Each line starts 160 ms after the
                // previous one finishes: 20 chars × 22 = 440, so line two starts at 3300; then 18
                // × 22 + 160 = 556, so line three starts at 3856.
                var at = MOTTO_AT
                MOTTO.forEach { line ->
                    val typedLine = typed(line, at, 22L, elapsed)
                    at += line.length * 22L + 160L
                    if (typedLine.isNotEmpty()) {
                        Text(
                            typedLine,
                            modifier = Modifier.fillMaxWidth(),
                            color = if (line == "YOU ARE NOT FOUND.") Tty.hi else Tty.fg,
                            textAlign = TextAlign.Center,
                            style = TtyType.body,
                        )
                    }
                }
            }

            Spacer(Modifier.height(30.dp))
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(14.dp)
                    .border(1.dp, Tty.line)
                    .padding(2.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // The inner bar's width is elapsed/TOTAL of the padded track, e.g. half at 2800
                // ms, clamped to 0..1.
                Box(
                    Modifier
                        .fillMaxWidth((elapsed.toFloat() / TOTAL).coerceIn(0f, 1f))
                        .fillMaxSize()
                        .background(Tty.fg),
                )
            }
            Spacer(Modifier.height(10.dp))
            Text(
                t("[ТАП] ПРОПУСТИТЬ"),
                color = Tty.dim,
                style = TtyType.tiny,
            )
        }
    }
}
