/*
 * Turns two drawable resources into brightness maps by sampling their red channel into fixed
 * grids, and keeps each map in a field for the life of the process. fawn() and grid() compute
 * their map on the first call and return the stored array after that. fawnBitmap() turns the fawn
 * map into an ARGB image: one horizontal band per map row, with thickness and tint chosen by
 * brightness.
 */
package ru.welteria.vpn.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import ru.welteria.vpn.R

/**
 * Карты яркости для фона режима: `cc_fawn` и `cc_grid`, кэшируются на процесс.
 */
object CcArt {
    const val FAWN_COLS = 920
    const val FAWN_ROWS = 172

    const val GRID_COLS = 300
    const val GRID_ROWS = 100

    /**
     * Null until the first fawn()/grid() call. If decoding fails, the zero-filled array is cached
     * just the same.
     */
    private var fawnMap: ByteArray? = null
    private var gridMap: ByteArray? = null

    /** Декод R-канала в сетку cols×rows: для каждой клетки берётся ближайший пиксель исходника.
     *  Если картинку не удалось прочитать — пустая карта. */
    private fun map(context: Context, res: Int, cols: Int, rows: Int): ByteArray {
        val opts = BitmapFactory.Options().apply {
            // With inScaled off, screen density does not resize the decoded bitmap, so sampling
            // uses its real pixel size.
            inScaled = false
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        val bmp = BitmapFactory.decodeResource(context.resources, res, opts)
            ?: return ByteArray(cols * rows)
        val pix = IntArray(bmp.width * bmp.height)
        bmp.getPixels(pix, 0, bmp.width, 0, 0, bmp.width, bmp.height)
        val out = ByteArray(cols * rows)
        for (cy in 0 until rows) {
            // Nearest-row sampling: with a 344-pixel-high source and 172 rows, cy=1 gives y=2.
            // min() keeps the index inside the bitmap.
            val y = min(bmp.height - 1, (cy * bmp.height) / rows)
            for (cx in 0 until cols) {
                val x = min(bmp.width - 1, (cx * bmp.width) / cols)
                // Shifting right by 16 and masking with 0xFF takes the red byte of the ARGB pixel.
                // It is stored as a signed byte, so readers mask it again, as on the v line below.
                out[cy * cols + cx] = ((pix[y * bmp.width + x] shr 16) and 0xFF).toByte()
            }
        }
        bmp.recycle()
        return out
    }

    fun fawn(context: Context): ByteArray =
        fawnMap ?: map(context, R.drawable.cc_fawn, FAWN_COLS, FAWN_ROWS).also { fawnMap = it }

    fun grid(context: Context): ByteArray =
        gridMap ?: map(context, R.drawable.cc_grid, GRID_COLS, GRID_ROWS).also { gridMap = it }

    /** Рисует карту `cc_fawn` на холст w×h: сканлайны толщиной по яркости, слабые значения
     *  прорежены дизерингом, средние — со сдвигом цвета по колонкам. */
    fun fawnBitmap(context: Context, w: Int, h: Int): ImageBitmap {
        val map = fawn(context)
        val px = IntArray(w * h)
        // sy is the number of output pixels per map row. For h=860, sy=5 and the full band
        // thickness m=round(3.7)=4; for h=344, m=1.
        val sy = h.toFloat() / FAWN_ROWS
        val m = max(1, (0.74f * sy).roundToInt())
        val col = IntArray(w) { x -> min(FAWN_COLS - 1, (x * FAWN_COLS) / w) }
        for (y in 0 until FAWN_ROWS) {
            val top = (y * sy).roundToInt()
            // Odd rows shift the dither pattern by two columns so that gaps do not line up
            // vertically.
            val off = (y and 1) * 2
            for (x in 0 until w) {
                val v = (map[y * FAWN_COLS + col[x]].toInt() and 0xFF) / 255f
                if (v < 0.07f) continue
                val weak = v < 0.9f
                // The phase (x+off)%4/4 cycles through 0, 0.25, 0.5 and 0.75, and a pixel is
                // dropped when its phase is at least v+0.1. At v=0.3 half the columns survive;
                // above 0.65 all of them do.
                if (weak && (x + off) % 4 / 4f >= v + 0.1f) continue
                // With m=4, bright values get 4 rows, values above 0.4 get 3, and the rest get 1;
                // the thickness is never below 1.
                val solid = if (v > 0.72f) m else max(1, (m * (if (v > 0.4f) 0.67f else 0.34f)).roundToInt())
                // Only mid values (0.18<v<0.72) get a tint chosen by x%3; g=-1 means pure white.
                val g = if (v <= 0.18f || v >= 0.72f) -1 else x % 3
                // g=1 lowers red to 226, g=2 lowers green to 232 and g=0 lowers blue to 228; the
                // other channels stay at 255.
                val color = (0xFF shl 24) or
                    ((if (g == 1) 230 - 4 else 255) shl 16) or
                    ((if (g == 2) 238 - 6 else 255) shl 8) or
                    (if (g == 0) 232 - 4 else 255)
                for (k in 0 until solid) {
                    val ny = top + k
                    // Rows past h are clipped. Overlapping bands are overwritten by the later map
                    // row, and untouched pixels stay transparent zero.
                    if (ny >= h) break
                    px[ny * w + x] = color
                }
            }
        }
        return Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888).asImageBitmap()
    }
}
