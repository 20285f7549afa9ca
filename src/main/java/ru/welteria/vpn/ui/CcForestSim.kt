package ru.welteria.vpn.ui

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import kotlin.math.roundToInt
import kotlin.random.Random

/**
 * Software-rendered forest: a cols×rows brightness grid seeded from the 300×100
 * [CcArt] grid. Each frame it runs a traveling sweep band, sparse static, per-row
 * horizontal glitch shifts and decaying boosts, then paints every cell into the
 * reused [bitmap], which is exposed to Compose as [image].
 */
class CcForestSim(context: Context, val cols: Int, val rows: Int) {

    private val source = CcArt.grid(context)

    // Software pixel buffer, uploaded to the bitmap on every paint.
    private val px = IntArray(cols * rows)
    // The ImageBitmap wrapper is created once; only its backing pixels change.
    val bitmap: Bitmap = Bitmap.createBitmap(cols, rows, Bitmap.Config.ARGB_8888)
    val image: ImageBitmap = bitmap.asImageBitmap()

    val base = BooleanArray(cols * rows)           // pixel is part of the lit source art
    private val value = FloatArray(cols * rows)    // current brightness
    private val boost = FloatArray(cols * rows)    // decaying excitement from sweeps/static

    // Per-row horizontal offset for glitch bands, derived from the CcFx shift seed.
    private val shift = IntArray(rows)
    private var shiftSeen = 0L

    private var sweepY = -10f
    private var sweepAt = System.currentTimeMillis() + 1200L
    private var sweepSeen = CcFx.sweep

    init {
        // Source pixels brighter than mid-grey form the lit base.
        for (y in 0 until rows) {
            val sy = y % CcArt.GRID_ROWS         // wrap the 100-row source
            for (x in 0 until cols) {
                // The 96-column offset picks which part of the 300-wide art sits at the left edge;
                // the modulo wraps columns past the source width back to its start.
                val sx = (x + 96) % CcArt.GRID_COLS
                val lum = source[sy * CcArt.GRID_COLS + sx].toInt() and 0xff
                val i = y * cols + x
                base[i] = lum > 127
                value[i] = if (base[i]) 0.14f else 0f
            }
        }
    }

    fun step(phase: String) {
        val now = System.currentTimeMillis()
        val idle = phase == "live"
        val excited = phase == "deploy" || phase == "exfil" || phase == "switch" || phase == "link"
        // base brightness of the lit art per phase
        val intensity = if (idle) 0.15f else if (excited) 0.17f else 0.12f

        // Speeds are tuned for 100 rows; s scales them so a sweep crosses any grid height in the
        // same number of frames, e.g. 200 rows gives s = 2.
        val s = rows / 100f
        // A bumped CcFx.sweep restarts the sweep band at the top.
        if (CcFx.sweep != sweepSeen) {
            sweepSeen = CcFx.sweep
            sweepY = 0f
        }
        // Start the scheduled sweep band once its time has come.
        if (now > sweepAt && sweepY < 0f) sweepY = 0f
        if (sweepY >= 0f) {
            sweepY += (if (excited) 3.0f else 1.4f) * s
            val band = sweepY.toInt()
            // The band is three rows deep: the leading row lights art at 0.55, the two trailing
            // rows at 0.35, and dark cells get occasional 0.22 sparks.
            for (r in 0 until 3) {
                val y = band - r
                if (y !in 0 until rows) continue
                for (x in 0 until cols) {
                    val i = y * cols + x
                    if (base[i]) {
                        boost[i] = boost[i].coerceAtLeast(if (r == 0) 0.55f else 0.35f)
                    } else if (Random.nextFloat() < (if (excited) 0.05f else 0.018f)) {
                        boost[i] = 0.22f
                    }
                }
            }
            // The band ends once all three rows have left the grid.
            if (sweepY >= rows + 3) {
                sweepY = -10f
                // Schedule the next sweep: quickly in excited phases, slower otherwise.
                sweepAt = now + (if (excited) 300L + Random.nextLong(600L)
                    else if (idle) 5000L + Random.nextLong(3000L)
                    else 7000L + Random.nextLong(4000L))
            }
        }

        // Sparse static; the per-frame budget scales with the grid area.
        val baseSprinkle = if (excited) 90 else 35
        // Scaled to a 30000-cell reference, e.g. 300×100 in an excited phase gives 90 sparks; the
        // floor of 8 keeps small grids flickering.
        val sprinkle = (baseSprinkle * cols * rows / 30000f).toInt().coerceAtLeast(8)
        repeat(sprinkle) {
            val i = Random.nextInt(cols * rows)
            boost[i] = boost[i].coerceAtLeast(
                if (base[i]) Random.nextFloat() * 0.22f + 0.18f else Random.nextFloat() * 0.12f + 0.08f
            )
        }

        // ── Glitch: a few short horizontal bands shifted sideways ─────────
        if (now < CcFx.shiftUntil) {
            // Bands are rebuilt only when the seed changes, so one burst keeps the same shifted
            // rows across frames.
            if (shiftSeen != CcFx.shiftSeed) {
                shiftSeen = CcFx.shiftSeed
                // Seeding java.util.Random makes the band layout repeatable for a given shiftSeed.
                val rng = java.util.Random(CcFx.shiftSeed)
                shift.fill(0)
                val p = CcFx.power.coerceAtLeast(0.2f)
                // Power 0.2 gives 3 bands and power 1.2 gives 9, each 1 to 6 rows tall, shifted by
                // up to ±(3 + 14p) columns.
                val bands = 2 + (p * 6f).toInt()
                repeat(bands) {
                    val y0 = rng.nextInt(rows)
                    val h = 1 + rng.nextInt(6)
                    val off = ((rng.nextFloat() * 2f - 1f) * (3f + p * 14f)).roundToInt()
                    for (y in y0 until minOf(rows, y0 + h)) shift[y] = off
                }
            }
        } else {
            shift.fill(0)
        }

        // Boosts decay (faster in excited phases); brightness eases halfway toward
        // the base intensity plus the remaining boost.
        val rest = if (excited) 0.80f else 0.86f
        for (i in value.indices) {
            boost[i] *= rest
            val tgt = (if (base[i]) intensity else 0f) + boost[i]
            // Moving halfway to the target each step makes changes fade in over a few frames
            // instead of jumping.
            value[i] += (tgt - value[i]) * 0.5f
        }
    }

    /** Rasterize via the per-row glitch shift + a cheap tint into the reused bitmap. */
    fun paint(phase: String) {
        val boosted = phase == "open" || phase == "expired" || phase == "noconf"
        for (y in 0 until rows) {
            val off = shift[y]
            for (x in 0 until cols) {
                // Shifted reads wrap around the row, so no gaps open at the edges; a single add or
                // subtract holds because the offset stays under cols.
                var sx = x - off
                if (sx < 0) sx += cols
                if (sx >= cols) sx -= cols
                val v = value[y * cols + sx].coerceAtMost(1f)
                val b = (v * 255f).toInt()
                val i = y * cols + x
                // Cells brighter than 0.30 in these phases take a red tint instead of grey.
                px[i] = if (boosted && v > 0.30f) {
                    val warm = (v * 255f).toInt()
                    (0xFF shl 24) or
                        ((warm * 1.05f).toInt().coerceAtMost(255) shl 16) or
                        ((warm * 0.28f).toInt() shl 8) or
                        ((warm * 0.36f).toInt())
                } else {
                    (0xFF shl 24) or (b shl 16) or (b shl 8) or b
                }
            }
        }
        // One bulk upload per frame; image shares this bitmap, so no new ImageBitmap is made.
        bitmap.setPixels(px, 0, cols, 0, 0, cols, rows)
    }
}
