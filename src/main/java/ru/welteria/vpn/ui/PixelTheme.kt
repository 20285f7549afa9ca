/*
 * Wraps content in a dark Material 3 scheme built from Tty's current colours, so Material widgets
 * such as switches, sliders and menus match the active TTY palette.
 */
package ru.welteria.vpn.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

/** Тёмная material-тема в цветах TTY-палитры: меню, переключатели и текст берут цвета из [Tty]. */
@Composable
fun PixelTheme(content: @Composable () -> Unit) {
    // Tty.ink serves as the text colour on both primary and secondary fills.
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = Tty.hi, onPrimary = Tty.ink,
            secondary = Tty.fg, onSecondary = Tty.ink,
            background = Tty.bg, onBackground = Tty.fg,
            surface = Tty.card, onSurface = Tty.fg,
            surfaceVariant = Tty.cardHi, onSurfaceVariant = Tty.mid,
            outline = Tty.line, error = Tty.warn,
        ),
        content = content,
    )
}
