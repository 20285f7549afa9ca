package ru.welteria.vpn.ui

import androidx.compose.ui.graphics.Color
import java.io.File

/** Фон темы из объекта `background`. */
data class NcBackground(
    val image: File?, val video: File?, val color: Color?,
    val fit: String, val dim: Float, val blur: Float,
)
