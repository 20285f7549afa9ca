package ru.welteria.vpn.ui

import androidx.compose.ui.graphics.Color

/**
 * A Cyberpunk theme hero: its media (live/still/relic), palette and accent colour.
 */
data class CpHero(
    val id: String,
    val name: String,
    val faction: String,
    val live: Int,
    val still: Int,
    val relic: Int,
    val ratio: Float,
    val palette: TtyPalette,
    val accent: Color
)

/** Герой темы Cyberpunk; из него читается палитра. Медиа героя (live/still/relic) в сборке нет — 0. */
val CP_HERO = CpHero(
    id = "cyber", name = "CYBERPUNK", faction = "",
    live = 0, still = 0, relic = 0, ratio = 0f,
    palette = TTY_CYBER, accent = TTY_CYBER.hi,
)
