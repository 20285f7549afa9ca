package ru.welteria.vpn.ui

/**
 * Общее состояние визуальных эффектов: значения дрожания и множитель мерцания.
 */
internal class FawnFx {
    /** Отметка времени для [jit]. */
    var jitAt = 0L
    /** Значения дрожания, 40 штук. */
    val jit = IntArray(40)
    /** Множитель яркости мерцания. */
    var flicker = 1f
}
