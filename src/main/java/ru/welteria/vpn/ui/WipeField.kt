/*
 * Decides cell by cell whether a transition wipe has covered a grid at progress p. All randomness
 * is drawn from the seed once, in the constructor. The same seed and size therefore always give
 * the same pattern, and covered returns stable answers across frames.
 */
package ru.welteria.vpn.ui

import java.util.Random
import kotlin.math.sqrt

// ─── Поле перехода: какие клетки уже закрыты при прогрессе p ────────────────

internal class WipeField(val seed: Int, val cols: Int, val rows: Int) {
    val rand = FloatArray(cols * rows)
    val trail = FloatArray(cols)
    val zig = FloatArray(rows)
    init {
        val rng = Random(seed.toLong())
        for (i in rand.indices) rand[i] = rng.nextFloat()
        for (i in trail.indices) trail[i] = rng.nextFloat() * 3f + 1f
        for (i in zig.indices) zig[i] = (rng.nextFloat() - 0.5f) * 2.2f
    }

    // kind 0 — случайный шум, 2 — круг от центра, иначе — фронт слева направо с хвостом
    fun covered(kind: Int, x: Int, y: Int, p: Float): Boolean {
        // Requires 0 ≤ x < cols and 0 ≤ y < rows, because the flat index is row-major.
        val r = rand[y * cols + x]
        return when (kind) {
            CcWipe.CELLS -> r < p
            CcWipe.RADIAL -> {
                val ar = rows.toFloat() / cols
                val dx = ((x + 0.5f) / cols) - 0.5f
                val dy = (((y + 0.5f) / rows) - 0.5f) * ar
                // Dividing by the corner distance keeps the score below 1, so every cell is
                // covered once p reaches 1.
                sqrt(dx * dx + dy * dy) / sqrt(0.25f + ar * ar * 0.25f) * 0.86f + r * 0.14f < p
            }
            else -> {
                // At p = 0 the front sits about four cells left of column 0, so no cell is
                // covered. Each row's front is shifted by its zig jitter, which lies in [-1.1,
                // 1.1).
                val front = p * (cols + 8) + zig[y] - 4f
                val behind = front - x
                behind > 0f && (behind >= trail[x] || r * trail[x] < behind)
            }
        }
    }
}
