package ru.welteria.vpn.ui

/** Всплывающее уведомление: заголовок, текст, картинка art, красный вариант red и момент появления at. */
class CcToast(val title: String, val text: String, val art: Int, val red: Boolean, val at: Long)
