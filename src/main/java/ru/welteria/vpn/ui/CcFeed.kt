package ru.welteria.vpn.ui

/** Строка живой ленты: сумма, подпись, направление ([tx]) и время появления. */
class CcFeed(val amount: String, val label: String, val tx: Boolean, val at: Long)
