package ru.welteria.vpn.ui

/**
 * Срез картинки для glitch-эффекта: строка row из rows, сдвинутая по горизонтали на dx,
 * нарисованная из ресурса src.
 */
class CcSlice(
    val row: Int,       // номер строки в полосе
    val rows: Int,      // строк в этой полосе
    val dx: Float,      // сдвиг строки
    val src: Int        // ресурс картинки
)
