package ru.welteria.vpn.net

/** Описание опубликованной версии приложения. */
data class UpdateRelease(
    val version: String,
    val versionCode: Int,
    val url: String,
    val fileName: String,
    val sha256: String,
    val sizeBytes: Long,
    val notes: String,
    val mandatory: Boolean,
    /** Тестовая (бета) сборка; если поле не передано — false. */
    val beta: Boolean = false,
)
