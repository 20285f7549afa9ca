package ru.welteria.vpn.ui

/** Пункт дока: пиксельная иконка и подпись. */
class DockItem(val art: PixelArt, val title: String)
