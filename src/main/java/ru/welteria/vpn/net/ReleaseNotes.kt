package ru.welteria.vpn.net

/** Сведения об обновлении: версия, канал, описание и размер. */
data class ReleaseNotes(
    val version: String,
    val channel: String,
    val notes: String,
    val available: Boolean,
    val sizeBytes: Long
)
