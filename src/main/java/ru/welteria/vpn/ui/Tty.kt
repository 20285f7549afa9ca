package ru.welteria.vpn.ui

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color

/** Tiny accessor so screens can write `Tty.hi` etc. */
object Tty {
    /**
     * Backed by Compose state, so composables that read any colour here recompose when the palette
     * is switched.
     */
    private val current = mutableStateOf(TTY_NOTFOUND)

    var palette: TtyPalette
        get() = current.value
        set(value) { current.value = value }

    /**
     * Only two palettes are selectable; false restores the default NOT FOUND palette.
     */
    fun use(berserk: Boolean) { palette = if (berserk) TTY_BERSERK else TTY_NOTFOUND }

    val bg get() = palette.bg; val card get() = palette.card; val cardHi get() = palette.cardHi
    val line get() = palette.line; val dim get() = palette.dim; val mid get() = palette.mid
    val fg get() = palette.fg; val hi get() = palette.hi; val ink get() = palette.ink
    val warn get() = palette.warn
    /** filled-pill fill; falls back to fg when the palette sets no explicit fill */
    val fill get() = palette.fill.let { if (it == Color.Unspecified) palette.fg else it }
    /** content on a filled pill; falls back to ink when the palette sets no explicit colour */
    val onFill get() = palette.onFill.let { if (it == Color.Unspecified) palette.ink else it }
}
