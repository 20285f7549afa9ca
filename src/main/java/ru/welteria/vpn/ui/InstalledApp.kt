package ru.welteria.vpn.ui

/** Установленное приложение. */
data class InstalledApp(val label: String, val packageName: String)
