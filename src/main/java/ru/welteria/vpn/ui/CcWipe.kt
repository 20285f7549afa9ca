/*
 * Shares one Compose-observable wipe state (kind, colour, progress, seed, handoff) and animates
 * its progress frame by frame. run sweeps progress from 0 to 1 when dir is positive, otherwise
 * from 1 to 0, while cover and clear set it at once. A private token counter lets any later run,
 * cover or clear end an earlier run at its next frame.
 */
package ru.welteria.vpn.ui

import androidx.compose.runtime.MonotonicFrameClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.graphics.Color
import kotlin.coroutines.coroutineContext
import kotlin.random.Random

object CcWipe {
    const val CELLS = 0
    const val BARS = 1
    const val RADIAL = 2
    const val COLS = 48

    var kind by mutableIntStateOf(CELLS)
    var color by mutableStateOf(Color.Black)
    var progress by mutableFloatStateOf(0f)
    var seed by mutableIntStateOf(1)
    var stepAt = 0L
    var handoff by mutableIntStateOf(0)

    private var token = 0

    suspend fun run(kind: Int, color: Color, ms: Int, dir: Int) {
        val id = ++token
        this.kind = kind
        this.color = color
        seed = Random.nextInt()
        progress = if (dir > 0) 0f else 1f
        // Without a frame clock there is nothing to animate against: jump to the end state.
        if (coroutineContext[MonotonicFrameClock] == null) {
            progress = if (dir > 0) 1f else 0f
            return
        }
        val start = withFrameMillis { it }
        while (true) {
            val now = withFrameMillis { it }
            // A newer run, cover or clear took over.
            if (token != id) return
            // Elapsed frame time as a fraction of ms: with ms 300 and 150 ms gone, raw is 0.5, so
            // a dir of -1 gives progress 0.5; maxOf keeps an ms of 0 from dividing by zero.
            val raw = ((now - start).toFloat() / maxOf(1, ms)).coerceIn(0f, 1f)
            progress = if (dir > 0) raw else 1f - raw
            stepAt = System.currentTimeMillis()
            if (raw >= 1f) return
        }
    }

    fun cover(kind: Int, color: Color) {
        token++
        this.kind = kind
        this.color = color
        progress = 1f
        stepAt = System.currentTimeMillis()
    }

    fun clear() {
        token++
        progress = 0f
    }

    fun passOn(kind: Int, color: Color) {
        cover(kind, color)
        // Rises on each passOn, so repeated handoffs still change state when kind and colour
        // match.
        handoff += 1
    }

}
