/*
 * Defines the app's fixed colour palettes and a 7×9 pixel font for block-letter headings, all as
 * plain top-level values with no state. Each palette is built positionally from ARGB literals
 * whose leading byte is alpha, so several slots in the palettes other than TTY_NOTFOUND are
 * translucent. TTY_GLYPHS maps twelve uppercase letters to nine row strings of seven characters
 * each, where '1' marks a filled pixel.
 */
package ru.welteria.vpn.ui

import androidx.compose.ui.graphics.Color

// ─── Палитры ─────────────────────────────────────────────────────────────────

val TTY_NOTFOUND = TtyPalette(
    Color(0xFF000000), Color(0xFF0A0910), Color(0xFF160F22),
    Color(0xFF17151E), Color(0xFF2A2733),
    Color(0xFF8B87A0), Color(0xFFEDEBF7), Color(0xFFA855F7),
    Color(0xFF0A0712), Color(0xFFF97316),
)

/**
 * The second and third slots have alpha below FF, so whatever is drawn under those surfaces shows
 * through. TTY_CYBER and TTY_SMESH follow the same pattern.
 */
val TTY_BERSERK = TtyPalette(
    Color(0xFF000000), Color(0xB80D0A0B), Color(0xC02A0C11),
    Color(0xFF1C1416), Color(0x30E4D8C5),
    Color(0xFF9D9184), Color(0xFFECE5D8), Color(0xFFEA2B3D),
    Color(0xFF120507), Color(0xFFF97316),
)

/**
 * Unlike TTY_NOTFOUND and TTY_BERSERK, its first colour is not pure black.
 */
val TTY_CYBER = TtyPalette(
    Color(0xFF04050A), Color(0xCC080B16), Color(0xD9141026),
    Color(0xFF10131F), Color(0x4D37F5FF),
    Color(0xFF93A4C4), Color(0xFFF2F7FF), Color(0xFFF8EC12),
    Color(0xFF0A0A04), Color(0xFFFF2A6D),
)

val TTY_SMESH = TtyPalette(
    Color(0xFF120A14), Color(0xCC1A0F1E), Color(0xD92C1A34),
    Color(0xFF261A2A), Color(0x59FFD84A),
    Color(0xFFD1BCCB), Color(0xFFFFF5EA), Color(0xFFFFD84A),
    Color(0xFF2A1A08), Color(0xFFFF8FC4),
)

/**
 * Passes twelve colours where the other palettes pass ten, so TtyPalette must accept both argument
 * counts. The last two slots are set only here.
 */
val TTY_CICADA = TtyPalette(
    Color(0xFF060606), Color(0xE6100E0E), Color(0xF0161313),
    Color(0xFF2A2323), Color(0xFF3D3232),
    Color(0xFF847B78), Color(0xFFEEEAE8), Color(0xFFE8435F),
    Color(0xFF060606), Color(0xFFE0A43A),
    Color(0xFFC42B47),
    Color(0xFFFFFFFF),
)

// ─── Пиксельные глифы 7×9 ────────────────────────────────────────────────────

val TTY_GLYPHS: Map<Char, List<String>> = mapOf(
    'P' to listOf("1111100","1111110","1100011","1100011","1111110","1111100","1100000","1100000","1100000"),
    'I' to listOf("1111111","1111111","0011100","0011100","0011100","0011100","0011100","1111111","1111111"),
    'X' to listOf("1100011","1100011","0110110","0011100","0011100","0011100","0110110","1100011","1100011"),
    'E' to listOf("1111111","1111111","1100000","1100000","1111110","1111110","1100000","1111111","1111111"),
    'L' to listOf("1100000","1100000","1100000","1100000","1100000","1100000","1100000","1111111","1111111"),
    'V' to listOf("1100011","1100011","1100011","1100011","1100011","0110110","0110110","0011100","0011100"),
    'N' to listOf("1100011","1110011","1111011","1111111","1101111","1100111","1100011","1100011","1100011"),
    'O' to listOf("1111111","1111111","1100011","1100011","1100011","1100011","1100011","1111111","1111111"),
    'T' to listOf("1111111","1111111","0011100","0011100","0011100","0011100","0011100","0011100","0011100"),
    'F' to listOf("1111111","1111111","1100000","1100000","1111110","1111110","1100000","1100000","1100000"),
    'U' to listOf("1100011","1100011","1100011","1100011","1100011","1100011","1100011","1111111","1111111"),
    'D' to listOf("1111100","1111110","1100011","1100011","1100011","1100011","1100011","1111110","1111100"),
)
