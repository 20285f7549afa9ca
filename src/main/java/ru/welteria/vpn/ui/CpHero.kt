package ru.welteria.vpn.ui

import androidx.compose.ui.graphics.Color

/**
 * Plain data holder; equality and copy come from the data class.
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
