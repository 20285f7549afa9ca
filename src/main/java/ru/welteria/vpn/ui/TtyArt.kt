package ru.welteria.vpn.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.res.imageResource
import androidx.compose.ui.unit.dp
import ru.welteria.vpn.R

/**
 * Block-pixel logo: each character of the logo text is looked up in TTY_GLYPHS
 * (rows of 7 columns) and drawn as a grid of solid cells.
 */

private const val TTY_GLYPH_COLS = 7
/**
 * Horizontal step per character in cells, so a glyph's columns never touch its neighbour's.
 */
private const val TTY_GLYPH_STRIDE = 9 // 7 cols + 2 gap

/** One logo "pixel": a solid cell-sized square at (x, y). */
fun DrawScope.ttyBlock(x: Float, y: Float, cell: Float, color: Color) {
    drawRect(color = color, topLeft = Offset(x, y), size = Size(cell, cell))
}

/** Glyph "assembly": pixels fly in from scattered offsets in a left-to-right wave.
 *  `progress` 0..1: 0 = nothing drawn, 1 = assembled. Pixels still in flight use the hi colour. */
fun DrawScope.drawTtyLogo(cell: Float, originX: Float, originY: Float, progress: Float = 1f) {
    val text = "NOTFOUND"
    text.forEachIndexed { gi, ch ->
        val rows = TTY_GLYPHS[ch] ?: return@forEachIndexed
        val gx = originX + gi * TTY_GLYPH_STRIDE * cell
        for (r in rows.indices) {
            for (c in 0 until TTY_GLYPH_COLS) {
                if (rows[r][c] != '1') continue
                val colIdx = gi * TTY_GLYPH_STRIDE + c
                // Each column starts 0.75 * colIdx/72 into the progress and takes a quarter of it
                // to land, e.g. colIdx 36 starts at 0.375 and lands at 0.625.
                val tCol = (progress - (colIdx / (72f)) * 0.75f) / 0.25f
                val t = tCol.coerceIn(0f, 1f)
                // Columns whose turn has not come yet are not drawn at all.
                if (t <= 0f) continue
                val inv = 1f - t
                // Fixed per-pixel seed in 0..10 so scatter offsets repeat identically every frame.
                val seed = (colIdx * 37 + r * 13) % 11
                // The easing factor reduces to inv cubed, so the offset shrinks to zero as t
                // reaches 1; even seeds fly in from the right, odd from the left.
                val dx = (if (seed % 2 == 0) 1 else -1) * (14f + seed * 5f) * cell * (1f - (1f - inv * inv * inv))
                // Even rows fly in from above, odd rows from below.
                val dy = (if (r % 2 == 0) -1 else 1) * (9f + seed * 3f) * cell * (1f - (1f - inv * inv * inv))
                val px = gx + c * cell + dx
                val py = originY + r * cell + dy
                ttyBlock(px, py, cell, if (t < 1f) Tty.hi else Tty.fg)
                if (t < 1f) continue // dots only once the pixel has landed
                // grid of small bg-coloured dots over the landed pixel
                var yy = 1f
                // Dots step by cell/3 starting at 1, giving a 3x3 grid for cells larger than 1
                // pixel; each dot is at least 1 pixel wide.
                while (yy < cell) { var xx = 1f
                    while (xx < cell) { drawRect(color = Tty.bg,
                            topLeft = Offset(px + xx, py + yy), size = Size(maxOf(1f, cell/9f), maxOf(1f, cell/9f)))
                        xx += cell/3f }
                    yy += cell/3f }
            }
        }
    }
}

/** Standalone logo drawn in its own Canvas. */
@Composable
fun TtyLogo(cell: Float, modifier: Modifier = Modifier, progress: Float = 1f) {
    Canvas(modifier = modifier) { drawTtyLogo(cell, 0f, 0f, progress) }
}

/**
 * The NOT FOUND mark (drawable `notfound_mark`), scaled with FilterQuality.None so the
 * pixel blocks stay sharp, and tinted with `color` through a ColorFilter.
 */
@Composable
fun TtyMark(size: Int, modifier: Modifier = Modifier, color: Color = Tty.hi) {
    val src = ImageBitmap.imageResource(R.drawable.notfound_mark)
    // Keyed on the bitmap so the painter is rebuilt only when the resource changes.
    val painter = remember(src) { BitmapPainter(src, filterQuality = FilterQuality.None) }

    Image(painter = painter, contentDescription = null,
        modifier = modifier.size(size.dp),
        colorFilter = ColorFilter.tint(color))
}
