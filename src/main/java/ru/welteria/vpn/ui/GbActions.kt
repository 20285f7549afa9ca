package ru.welteria.vpn.ui

/** Действия экрана глобуса: питание, выбор, открытие карты, закрытие. */
internal class GbActions(
    val power: () -> Unit,
    val pick: (String) -> Unit,
    val openMap: () -> Unit,
    val close: () -> Unit,
)
