/*
 * Renders pixel-style visual effects in Compose: frame clocks that drive Canvas redraws, a glitch
 * layer, a block wipe with a touch shield, a forest simulation, a row-sliced fawn sprite, and
 * small glyphs such as icons, a plus sign, a barcode and a stepped edge. Shared effect state is
 * held in the CcFx, CcWipe and CcLive objects. CcFxDriver polls that state in a loop to jolt, calm
 * and fire ambient glitches, while draw code reads the same values on every frame. CcFxLayer
 * composes the driver, the stage and the wipe overlay.
 */
package ru.welteria.vpn.ui

import android.os.Build
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.random.Random

/**
 * Single-entry cache of the last wipe field. wipeField() replaces it whenever the seed, column
 * count or row count differs from the previous draw.
 */
private var wipeField: WipeField? = null

/** Frame-clock state updated at roughly [fps] frames per second. */
@Composable
fun rememberCcClock(fps: Int = 30): State<Long> {
    // Holds the last frame time in ms. Reading it inside a draw block subscribes that block, so
    // each write triggers a redraw.
    val t = remember { mutableLongStateOf(0L) }
    LaunchedEffect(fps) {
        // Integer ms per frame: 30 fps gives 33, so the delay below is 25 ms and the wait for the
        // next frame makes up the rest.
        val frame = 1000L / fps
        while (true) {
            t.longValue = withFrameMillis { it }
            // The floor of 1 keeps the delay positive from 112 fps up, where frame is 8 or less.
            delay((frame - 8).coerceAtLeast(1L))
        }
    }
    return t
}

/** Glitch shader as a RenderEffect (API 33+) plus translate-shake. */
fun Modifier.ccGlitch(): Modifier = graphicsLayer {
    val p = CcFx.power
    // Shake offsets are in dp and are converted to pixels with the layer's density.
    translationX = CcFx.shakeX.dp.toPx()
    translationY = CcFx.shakeY.dp.toPx()
    // On API levels below 33, or at near-zero power, renderEffect is null and only the
    // translate-shake applies.
    renderEffect = if (p > 0.01f && Build.VERSION.SDK_INT >= 33) {
        CcShader.effect(size.width, size.height, p, CcFx.seed)
    } else null
}

/**
 * Background driver: jolts while CcFx is active, a wipe failsafe, and
 * ambient glitches on randomized per-phase intervals.
 */
@Composable
fun CcFxDriver() {
    val ctx = LocalContext.current
    LaunchedEffect(Unit) {
        // nextWipe holds the time of the next jolt. nextGlitch starts 2.5 s out, so no ambient
        // glitch fires right after start.
        var nextWipe = 0L
        var nextGlitch = System.currentTimeMillis() + 2500L
        while (true) {
            // Each pass waits for a frame and then another 24 ms, so polls come roughly every
            // frame plus 24 ms.
            withFrameMillis { }
            delay(24)
            val now = System.currentTimeMillis()
            // While CcFx is active, jolt every 55 ms; afterwards calm it down once.
            if (now < CcFx.until) {
                // The 55 ms spacing is checked against wall time, so jolts stay evenly spaced
                // whatever the poll rate.
                if (now >= nextWipe) { nextWipe = now + 55; CcFx.jolt() }
            } else if (CcFx.power != 0f) {
                // The check is on power, so calm() is called again on later polls for as long as
                // power stays nonzero.
                CcFx.calm()
            }
            // Failsafe: clear a wipe that has not stepped for 2.5 s.
            if (CcWipe.progress > 0f && now - CcWipe.stepAt > 2500L) CcWipe.clear()
            // Ambient glitches fire only while no deploy, exfil or rite is running.
            val ritePhase = CcLive.deploy != null || CcLive.exfil != null
            val ritualRunning = ritePhase || Cc.riteRunning
            if (now >= nextGlitch) {
                // busy and calm are exclusive phase classes; any other phase, such as "open",
                // takes the else branches.
                val phase = CcFx.phase
                val busy = phase == "deploy" || phase == "exfil" || phase == "switch" || phase == "link"
                val calm = phase == "live"
                // ritualRunning blocks only the glitch call. nextGlitch is still rescheduled
                // below, so a glitch that falls due during a ritual is skipped, not deferred.
                if (!ritualRunning) {
                    // Intensity ranges: busy 0.4–0.75, live 0.25–0.5, other phases 0.35–0.65.
                    val intensity = when {
                        busy -> Random.nextFloat() * 0.35f + 0.4f
                        calm -> 0.25f + Random.nextFloat() * 0.25f
                        else -> Random.nextFloat() * 0.3f + 0.35f
                    }
                    // The flag is true with about 70% odds.
                    CcFx.glitch(ctx, intensity, Random.nextFloat() > 0.3f)
                }
                // Next glitch comes after 1.5–3.5 s when busy, 12–24 s when live, and 8–16 s
                // otherwise. nextLong(n) stays below n, so the upper bounds are exclusive.
                val jitter = when {
                    busy -> 1500 + Random.nextLong(2000)
                    calm -> 12000 + Random.nextLong(12000)
                    else -> 8000 + Random.nextLong(8000)
                }
                nextGlitch = now + jitter
            }
        }
    }
}

private fun wipeField(seed: Int, cols: Int, rows: Int): WipeField {
    val f = wipeField
    // A change of seed or grid size builds a new field, so a resize during a wipe rebuilds the
    // pattern.
    return if (f == null || f.seed != seed || f.cols != cols || f.rows != rows) {
        WipeField(seed, cols, rows).also { wipeField = it }
    } else f
}

/** Wipe over the whole area: runs of covered cells are drawn as rects. */
fun DrawScope.drawCcWipe(kind: Int, color: Color, p: Float, seed: Int) {
    // At p of 0 or below nothing is drawn. At 1 or above the whole area is filled in one rect,
    // skipping the cell walk.
    if (p <= 0f) return
    if (p >= 1f) { drawRect(color); return }
    val cols = CcWipe.COLS
    // Rows follow the aspect ratio so cells stay near square. If COLS were 60, a 1080 × 2340 area
    // would get 130 rows. The width floor of 1 and the row floor of 8 guard against zero-width and
    // very short areas.
    val rows = (size.height * cols / size.width.coerceAtLeast(1f)).roundToInt().coerceAtLeast(8)
    val field = wipeField(seed, cols, rows)
    val cw = size.width / cols
    val ch = size.height / rows
    for (row in 0 until rows) {
        var col = 0
        while (col < cols) {
            // Cells are merged into horizontal runs, so each run is one drawRect. The 0.6 px
            // overlap hides seams left by fractional cell sizes.
            if (!field.covered(kind, col, row, p)) { col++; continue }
            val start = col
            while (col < cols && field.covered(kind, col, row, p)) col++
            drawRect(color, Offset(start * cw, row * ch), Size((col - start) * cw + 0.6f, ch + 0.6f))
        }
    }
}

@Composable
fun CcFxLayer() {
    // The driver's loop lives as long as this layer stays in composition.
    CcFxDriver()
    // Rite, deploy and exfil screens, toasts and subtitles sit under the wipe.
    CcStage()
    // Run the wipe when a handoff is raised.
    LaunchedEffect(CcWipe.handoff) {
        // Keyed on handoff, so each new value relaunches the effect and cancels any run still
        // pending from the previous key. A value of zero or less does nothing.
        if (CcWipe.handoff > 0) CcWipe.run(CcWipe.kind, CcWipe.color, 420, -1)
    }
    // The shield exists only while the wipe has progress above zero.
    if (CcWipe.progress > 0f) {
        // Modal interlude: swallow touches behind the wipe.
        Box(Modifier.fillMaxSize().pointerInput(Unit) {
            awaitPointerEventScope {
                // Consuming every change in an endless loop stops taps and drags from reaching
                // content under the wipe.
                while (true) awaitPointerEvent().changes.forEach { it.consume() }
            }
        })
    }
    // Emitted after the stage and the shield, so the wipe paints over them. drawCcWipe returns at
    // once when progress is zero.
    Canvas(Modifier.fillMaxSize()) {
        drawCcWipe(CcWipe.kind, CcWipe.color, CcWipe.progress, CcWipe.seed)
    }
}

/**
 * Forest simulation (CcForestSim) sized to the box in cells of [cell],
 * stepped and painted about every 58 ms and drawn as a scaled pixel image.
 */
@Composable
fun CcForest(
    phase: String,
    modifier: Modifier = Modifier,
    alpha: Float = 1f,
    cell: Dp = 5.dp,
) {
    val ctx = LocalContext.current
    val density = LocalDensity.current
    val size = remember { mutableStateOf(IntSize.Zero) }
    // Cells smaller than 2 px are raised to 2, which bounds the grid size on low-density screens.
    val cellPx = with(density) { cell.toPx() }.coerceAtLeast(2f)
    // A new simulation per box size and cell size.
    val s0 = size.value
    // Until the first measurement s0 is zero and sim is null. The grid rounds up so cells cover
    // the whole box: 1080 × 600 px at 10 px cells gives 108 × 60.
    val sim = remember(s0, cellPx) {
        if (s0.width > 0 && s0.height > 0)
            CcForestSim(ctx, ceil(s0.width / cellPx).toInt(),
                ceil(s0.height / cellPx).toInt())
        else null
    }
    val tick = remember { mutableIntStateOf(0) }
    // The loop reads phase through this state, so phase changes reach it without a restart, since
    // the effect is keyed only on sim.
    val curPhase = rememberUpdatedState(phase)
    LaunchedEffect(sim) {
        val s = sim ?: return@LaunchedEffect
        withFrameMillis { }
        while (true) {
            s.step(curPhase.value)
            s.paint(curPhase.value)
            // Bumping tick is what makes the Canvas redraw after each step.
            tick.intValue++
            delay(58)
            withFrameMillis { }
        }
    }
    Canvas(modifier.onSizeChanged { size.value = it }) {
        tick.intValue // repaint subscription
        val s = sim ?: return@Canvas
        // The image has one pixel per cell and is scaled by cellPx without filtering, so cells
        // stay hard-edged. Rounding the grid up can make it overhang the right or bottom edge by
        // under one cell.
        drawImage(
            s.image,
            dstSize = IntSize(
                (s.image.width * cellPx).roundToInt(),
                (s.image.height * cellPx).roundToInt(),
            ),
            alpha = alpha,
            filterQuality = FilterQuality.None,
        )
    }
}

/** Fawn sprite baked off the main thread, drawn row by row with jitter, slices and a print-in line. */
@Composable
fun CcFawn(phase: String, modifier: Modifier = Modifier) {
    val ctx = LocalContext.current
    val box = remember { mutableStateOf(IntSize.Zero) }
    val art = remember { mutableStateOf<ImageBitmap?>(null) }
    // Keyed on box size: each resize triggers a rebake, and a resize during a bake cancels it
    // before art is set.
    LaunchedEffect(box.value) {
        if (box.value.width <= 0 || box.value.height <= 0) return@LaunchedEffect
        // Bake at half display resolution.
        val hw = (box.value.width / 2).coerceAtLeast(1)
        val hh = (box.value.height / 2).coerceAtLeast(1)
        art.value = withContext(Dispatchers.Default) { loadFawnBitmap(ctx, hw, hh) }
    }
    // 30fps: repaint cost is one drawImage per row, not a rebake.
    val frame by rememberCcClock(30)
    // Keeps the row jitter, the flicker and the reroll time across frames.
    val fx = remember { FawnFx() }
    Canvas(modifier.onSizeChanged { box.value = it }) {
        // Reading frame subscribes the Canvas to the 30 fps clock.
        frame
        val now = System.currentTimeMillis()
        val bitmap = art.value ?: return@Canvas
        val calm = phase == "live"
        val busy = phase == "deploy" || phase == "exfil" || phase == "switch" || phase == "link"
        // Reroll the row jitter and flicker every 100 ms.
        if (now > fx.jitAt) {
            fx.jitAt = now + 100
            // f is the chance that a jitter slot is shifted: 50% when busy, 18% when live, 30%
            // otherwise. A shifted slot moves 1 unit left or right, or 2 units one time in five.
            val f = if (busy) 0.5f else if (calm) 0.18f else 0.3f
            for (i in fx.jit.indices) fx.jit[i] = if (Random.nextFloat() < f) (if (Random.nextBoolean()) -1 else 1) * (if (Random.nextFloat() < 0.2f) 2 else 1) else 0
            // Flicker alpha is full when live. Otherwise there is a 6% chance of a 0.45 dip, else
            // 0.8 in "open" and 0.92 in other phases.
            fx.flicker = if (calm) 1f else if (Random.nextFloat() < 0.06f) 0.45f else if (phase == "open") 0.8f else 0.92f
        }
        // k maps bitmap pixels to canvas pixels and is near 2, since the bitmap is baked at half
        // size. u scales sprite-unit offsets to the canvas width.
        val k = size.width / bitmap.width
        val u = size.width / 613f          // sprite units
        val p = bitmap.height / CcArt.FAWN_ROWS.toFloat()         // bitmap rows per art row
        // While printing, only rows above the print line are drawn.
        val printing = CcFx.printDur > 0L && now < CcFx.printFrom + CcFx.printDur
        // With printDur 1000 ms, 250 ms elapsed and FAWN_ROWS taken as 100, revealY is 25.
        val revealY = if (printing) {
            (((now - CcFx.printFrom).toFloat() / CcFx.printDur) * CcArt.FAWN_ROWS).toInt().coerceIn(0, CcArt.FAWN_ROWS)
        } else CcArt.FAWN_ROWS
        val glitching = now < CcFx.until && CcFx.power > 0f
        // Strong glitch: split into hot and cyan channels.
        if (glitching && CcFx.power > 0.55f) {
            // Tinted copies shifted 4 units left and right are drawn first. The row slices then
            // paint over them, leaving colored fringes at the edges.
            drawImage(bitmap, dstOffset = IntOffset((-4 * u).roundToInt(), 0),
                dstSize = IntSize(size.width.roundToInt(), size.height.roundToInt()),
                alpha = fx.flicker * 0.85f, colorFilter = ColorFilter.tint(CC_HOT, BlendMode.SrcIn),
                filterQuality = FilterQuality.None)
            drawImage(bitmap, dstOffset = IntOffset((4 * u).roundToInt(), 0),
                dstSize = IntSize(size.width.roundToInt(), size.height.roundToInt()),
                alpha = fx.flicker * 0.85f, colorFilter = ColorFilter.tint(CC_CYAN, BlendMode.SrcIn),
                filterQuality = FilterQuality.None)
        }
        val sl = if (glitching) CcFx.slices else emptyList()
        for (ry in 0 until revealY) {
            // Jitter is shared by bands of 6 rows and wraps over the jit array, so each band
            // shifts as a block.
            var dx = fx.jit[ry / 6 % fx.jit.size] * u; var sy = ry
            // A slice covering this row overrides its shift and may take rows from another source.
            for (sp in sl) if (ry in sp.row until (sp.row + sp.rows)) { dx = sp.dx * u; if (sp.src >= 0) sy = (sp.src + (ry - sp.row)).coerceIn(0, 171) }
            // y0 to y1 is the source band for art row sy. y1 is at least y0 + 1, so every row
            // copies at least one bitmap pixel.
            val y0 = (sy * p).roundToInt().coerceIn(0, bitmap.height - 1)
            val y1 = ((sy + 1) * p).roundToInt().coerceIn(y0 + 1, bitmap.height)
            // Destination y uses ry, not sy, so a slice that copies another source row still lands
            // in its own place.
            val dy = (ry * p * k).roundToInt()
            drawImage(bitmap, srcOffset = IntOffset(0, y0), srcSize = IntSize(bitmap.width, y1 - y0),
                dstOffset = IntOffset(dx.roundToInt(), dy),
                dstSize = IntSize(size.width.roundToInt(), max(1, ((y1 - y0) * k).roundToInt())),
                alpha = fx.flicker, filterQuality = FilterQuality.None)
        }
        // The line sits at the reveal edge and is 0.7 of an art row tall, with a minimum of 1 px.
        if (printing && revealY < CcArt.FAWN_ROWS) {
            // the print line
            drawRect(Color.White, Offset(0f, (revealY * p * k)),
                Size(size.width, max(1f, 0.7f * (p * k))))
        }
    }
}

/** A row-baked pixel grid (`#` color, `+` dim) drawn onto a Canvas. */
fun DrawScope.drawCcRows(rows: List<String>, cell: Float, color: Color, gray: Color = NF_MUTE, ox: Float = 0f, oy: Float = 0f) {
    // Each row is scanned once per mark. Runs of the same mark merge into one rect, other
    // characters are left empty, and the 0.5 px overlap hides seams.
    rows.forEachIndexed { r, row ->
        for (ch in charArrayOf('#', '+')) {
            var x = 0
            while (x < row.length) {
                if (row[x] != ch) { x++; continue }
                val start = x
                while (x < row.length && row[x] == ch) x++
                drawRect(if (ch == '#') color else gray, Offset(ox + start * cell, oy + r * cell),
                    Size((x - start) * cell + 0.5f, cell + 0.5f))
            }
        }
    }
}

/** Pixel icon from CC_ICONS rows; width follows the longest row. */
@Composable
fun CcIcon(name: String, height: Dp, color: Color = Color.White, modifier: Modifier = Modifier) {
    // An unknown name draws nothing.
    val rows = CC_ICONS[name] ?: return
    val cols = rows.maxOf { it.length }
    // Width keeps cells square: 10 rows with a longest row of 14 at 20 dp height gives 28 dp
    // width.
    val w = height * cols / rows.size
    Canvas(modifier.size(w, height)) { drawCcRows(rows, size.height / rows.size, color) }
}

/** Filled "+" sign. */
@Composable
fun CcPlus(size: Dp = 14.dp, color: Color = Color.White, modifier: Modifier = Modifier) {
    Canvas(modifier.size(size)) {
        // Bar thickness is width / 3.4, so a 14 dp sign has bars about 4.1 dp thick, centered on
        // each axis.
        val t = this.size.width / 3.4f
        drawRect(color, Offset((this.size.width - t) / 2f, 0f), Size(t, this.size.height))
        drawRect(color, Offset(0f, (this.size.height - t) / 2f), Size(this.size.width, t))
    }
}

/** A barcode of vertical strokes, deterministic per seed string. */
@Composable
fun CcBarcode(seed: String, color: Color, modifier: Modifier = Modifier) {
    val ticks = remember(seed) {
        // 32-bit hash of the seed's characters, masked after each step, so the same string always
        // yields the same strokes.
        var s = 2166136261L
        for (ch in seed) s = (s xor ch.code.toLong()) * 16777619L and 0xFFFFFFFFL
        val out = ArrayList<Pair<Int, Int>>()
        var x = 0
        while (x < 150) {
            // A 32-bit shift-xor-multiply step drives each stroke. Zero is bumped to 1 so the
            // state cannot stick at zero.
            s = ((s ushr 13) xor s) * 1274126177L and 0xFFFFFFFFL
            if (s == 0L) s = 1L
            // Stroke width is 1–3 units. About two strokes in three are kept, and x advances by
            // the width plus a 1 or 2 unit gap. One unit is 1/150 of the canvas width.
            val gap = 1 + (s % 3L).toInt()
            if ((s ushr 5) % 3L != 0L) out.add(x to gap)
            x += gap + 1 + ((s ushr 9) % 2L).toInt()
        }
        out
    }
    Canvas(modifier) {
        val u = size.width / 150f
        ticks.forEach { (x, gap) -> drawRect(color, Offset(x * u, 0f), Size(gap * u, size.height)) }
    }
}

/** Step-noise bottom edge, redrawn at 4 fps. */
@Composable
fun CcStairEdge(modifier: Modifier = Modifier, color: Color = NF_PANEL, step: Dp = 5.dp) {
    val frame by rememberCcClock(4)
    // 160 columns by 3 rows. col holds each column's step height (0–3) and grid holds its salt
    // flags. Both persist, so each frame changes only a few columns.
    val col = remember { IntArray(160) }
    val grid = remember { BooleanArray(160 * 3) }
    Canvas(modifier) {
        frame
        val cell = step.toPx()
        // At most 160 columns are drawn, so a canvas wider than 160 cells is left empty on its
        // right side.
        val cols = ceil(size.width / cell).toInt().coerceAtMost(col.size)
        // a larger noise burst (fresh steps + salt) while CcFx is active
        val burst = if (System.currentTimeMillis() < CcFx.until) 24 else 5
        // Each frame rerolls 5 random columns, or 24 while CcFx is active.
        repeat(burst) {
            val c = Random.nextInt(cols)
            col[c] = Random.nextInt(4)
            for (r in 0 until 3) grid[c * 3 + r] = Random.nextFloat() < 0.12f
        }
        val h = size.height
        for (x in 0 until cols) {
            for (r in 0 until 3) {
                // Row r is filled when it lies within the bottom col[x] rows or is salted. Salted
                // cells are drawn white.
                val on = r >= 3 - col[x] || grid[x * 3 + r]
                if (on) {
                    val salt = grid[x * 3 + r]
                    drawRect(if (salt) Color.White else color, Offset(x * cell, h - (3 - r) * cell), Size(cell + 0.5f, cell + 0.5f))
                }
            }
        }
    }
}

@Composable
fun CcBlank(modifier: Modifier = Modifier) {
    // An empty Box that only applies the modifier, taking up whatever space it sets.
    Box(modifier)
}
