/*
 * Builds the app's text styles from two Compose state holders, so setting family or display at
 * runtime recomposes every reader of the style getters. Each getter calls style() again on every
 * read. It uses the display family for headlines when one is set, and it adjusts weight, size and
 * tracking whenever the chosen family is not the built-in monospace.
 */
package ru.welteria.vpn.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.font.GenericFontFamily
import androidx.compose.ui.unit.sp

/**
 * Типографика: по умолчанию моноширинный шрифт; для заголовков может быть
 * задан отдельный дисплейный шрифт.
 */
object TtyType {
    private val mono: GenericFontFamily = FontFamily.Monospace
    private val familyState: MutableState<FontFamily> = mutableStateOf(mono)
    private val displayState: MutableState<FontFamily?> = mutableStateOf(null)

    var family: FontFamily
        get() = familyState.value
        set(value) { familyState.value = value }

    var display: FontFamily?
        get() = displayState.value
        set(value) { displayState.value = value }

    private fun style(sp: Float, ls: Float, bold: Boolean = false, headline: Boolean = false): TextStyle {
        // Headline styles fall back to family when display is null. Non-headline styles ignore
        // display entirely.
        val fam = if (headline) (display ?: family) else family
        // Не-моно шрифт: Medium вместо Normal, размер ×1.14, трекинг ×0.55
        val fontSwapped = fam !== mono
        val w = when {
            // Bold takes precedence over the swap rule, so bold styles stay Bold with any family.
            bold         -> FontWeight.Bold
            fontSwapped  -> FontWeight.Medium
            else         -> FontWeight.Normal
        }
        val size = if (fontSwapped) 1.14f * sp else sp
        val spacing = if (fontSwapped) 0.55f * ls else ls
        return TextStyle(fontSize = size.sp, fontWeight = w, fontFamily = fam,
            letterSpacing = spacing.sp)
    }

    val huge: TextStyle get() = style(26f, 2.0f, bold = true, headline = true)
    val head: TextStyle get() = style(15f, 1.6f, bold = true, headline = true)
    val body: TextStyle get() = style(13f, 1.2f)
    val small: TextStyle get() = style(11f, 1.0f)
    val tiny: TextStyle get() = style(9f, 0.8f)
    val mega: TextStyle get() = style(30f, 1.0f, bold = true, headline = true)
    val stat: TextStyle get() = style(19f, 0.5f, bold = true, headline = true)
}
