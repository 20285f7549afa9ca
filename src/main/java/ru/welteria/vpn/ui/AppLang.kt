package ru.welteria.vpn.ui

// языки.
data class AppLang(val id: String, val native: String, val flag: String, val beta: Boolean = false)
