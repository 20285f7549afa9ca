package ru.welteria.vpn.ui

import androidx.compose.ui.graphics.Color

// TTY design tokens: the color set used by the TTY screens.

data class TtyPalette(
    val bg: Color,       // screen background
    val card: Color,     // block background
    val cardHi: Color,   // row hover / sub-element
    val dim: Color,      // secondary text
    val line: Color,     // dividers and borders
    val mid: Color,      // neutral text / button outline
    val fg: Color,       // primary accent
    val hi: Color,       // highlighted elements
    val ink: Color,      // text on the `hi` background
    val warn: Color,     // warnings
    // Optional fill color and the text that goes on it; Unspecified when not set.
    val fill: Color = Color.Unspecified,
    val onFill: Color = Color.Unspecified,
)
