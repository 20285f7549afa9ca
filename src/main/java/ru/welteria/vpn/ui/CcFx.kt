package ru.welteria.vpn.ui

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.setValue
import kotlin.random.Random

/** Global effect state — phases bump this; the overlay reads + animates it. */
object CcFx {
    // glitch burst strength and end time
    var power by mutableFloatStateOf(0f)
    var until = 0L
    var seed by mutableFloatStateOf(0f)
    // one-shot beats
    var sweep by mutableLongStateOf(0L)   // bump → a bright traveling sweep band
    var shakeX by mutableFloatStateOf(0f) // image wobble offset
    var shakeY by mutableFloatStateOf(0f)
    var printFrom by mutableLongStateOf(0L) // start time and duration of a print effect
    var printDur by mutableLongStateOf(0L)
    var phase = "open"

    var slices: List<CcSlice> = emptyList()
    var shiftSeed = 0L
    var shiftUntil = 0L

    /**
     * Starts a glitch burst: clamps [power] to 0.2..1.2, rolls a fresh set of
     * horizontal slices and a new row-shift seed, jolts the image and, unless
     * [quiet], plays the glitch sound.
     */
    fun glitch(context: Context?, power: Float, quiet: Boolean = false) {
        // The clamp keeps slice counts, offsets and durations within designed ranges whatever the
        // caller passes.
        val p = power.coerceIn(0.2f, 1.2f)
        val now = System.currentTimeMillis()
        // Burst length runs from 154 ms at power 0.2 up to 374 ms at 1.2.
        until = now + 110L + (220f * p).toLong()
        this.power = p
        this.seed = Random.nextFloat() * 100f
        // Slice count and height grow with power; 30 % of slices spill over from a
        // source position a little to the left.
        val n = 2 + (p * 5.0f).toInt()
        val list = ArrayList<CcSlice>(n)
        repeat(n) {
            val widthMax = 4 + (p * 10.0f).toInt()
            val w = 1 + Random.nextInt(widthMax)
            // Slice start stays inside the 172 fawn rows so start plus width stays within it;
            // max(1, …) keeps nextInt's bound positive.
            val sx = Random.nextInt(kotlin.math.max(1, CcArt.FAWN_ROWS - w))
            val roll = Random.nextFloat()
            val spill = if (roll < 0.3f)
                // -1 marks a slice with no spill source.
                kotlin.math.max(0, sx - 2 - Random.nextInt(10)) else -1
            val off = (Random.nextFloat() * 2f - 1f) * (8f + p * 46f)
            list += CcSlice(sx, w, off, spill)
        }
        slices = list
        // per-row jitter bands are derived from this seed
        shiftSeed = Random.nextLong()
        // Row shifts outlast the slices slightly: 172 ms at power 0.2, 432 ms at 1.2.
        shiftUntil = now + 120L + (260f * p).toLong()
        jolt()
        if (!quiet && context != null) CcSound.glitch(context, 0.14f + p * 0.2f)
    }

    /** Image wobble scaled by the current power. */
    fun jolt() {
        val p = power
        // Wobble is ±3 px horizontally and ±1.5 px vertically at power 1, so it vanishes when
        // power is 0.
        shakeX = (Random.nextFloat() * 2f - 1f) * 3f * p
        shakeY = (Random.nextFloat() * 2f - 1f) * 1.5f * p
        seed = Random.nextFloat() * 100f
    }

    fun calm() {
        // Clears power and wobble only; slices, shifts and timers end on their own end times.
        power = 0f; shakeX = 0f; shakeY = 0f
    }

    fun print(ms: Long) {
        printFrom = System.currentTimeMillis()
        printDur = ms
    }
}
