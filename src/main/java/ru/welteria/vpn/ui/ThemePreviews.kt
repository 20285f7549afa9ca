/*
 * Draws two small theme-tile previews from their palettes. Each fills its box with a vertical
 * gradient from cardHi at the top to bg at the bottom, then paints on a Canvas above it. CpPreview
 * lays thin horizontal lines over the whole tile and centres two stacked bars. SmPreview draws a
 * ring of twelve circles around a filled centre disc, set slightly above the middle.
 */
package ru.welteria.vpn.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.unit.dp
import kotlin.math.cos
import kotlin.math.sin

// превью плиток CYBERPUNK и СМЕШАРИКИ в карточке тем, цветами их палитр.

@Composable
fun CpPreview() {
    // Every colour here comes from the CP_HERO palette, so the preview follows any change made to
    // that palette.
    val p = CP_HERO.palette
    Box(Modifier.fillMaxSize().background(Brush.verticalGradient(0f to p.cardHi, 1f to p.bg)), Alignment.Center) {
        // помехи: редкие строки развёртки
        Canvas(Modifier.fillMaxSize()) {
            var y = 0f
            // Lines start at y = 0 and step by 6 dp, converted to pixels at draw time, so the
            // count follows the box height. A 60 dp tall tile gets 10 lines, at 0, 6, … 54 dp.
            while (y < size.height) {
                drawLine(p.line, Offset(0f, y), Offset(size.width, y), 1f)
                y += 6.dp.toPx()
            }
        }
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Box(Modifier.width(48.dp).height(6.dp).background(p.hi))
            Spacer(Modifier.height(5.dp))
            Box(Modifier.width(30.dp).height(3.dp).background(p.warn))
        }
    }
}

@Composable
fun SmPreview() {
    val p = TTY_SMESH
    Box(Modifier.fillMaxSize().background(Brush.verticalGradient(0f to p.cardHi, 1f to p.bg))) {
        // ромашка: лепестки вокруг жёлтой серединки
        Canvas(Modifier.fillMaxSize()) {
            // The centre sits at 45% of the height, a bit above the middle. The radius r is 12% of
            // the shorter side, so the flower scales with the tile.
            val c = Offset(size.width / 2f, size.height * 0.45f)
            val r = size.minDimension * 0.12f
            for (i in 0 until 12) {
                // Twelve petals are spaced π/6 rad (30°) apart on a ring of radius 1.3r, each with
                // radius 0.55r. Their inner edges reach 0.75r, so the 0.8r centre disc, drawn
                // last, covers the overlap.
                val a = i * Math.PI / 6
                drawCircle(p.fg, r * 0.55f, Offset(c.x + (cos(a) * r * 1.3f).toFloat(), c.y + (sin(a) * r * 1.3f).toFloat()))
            }
            drawCircle(p.hi, r * 0.8f, c)
        }
    }
}
