package ru.welteria.vpn.net

/** Один выпуск в истории. */
data class ReleaseEntry(
    val version: String,
    val channel: String,
    val notes: String,
    val publishedAt: String
)
