package ru.welteria.vpn.themes

import org.json.JSONObject

/** Запись каталога тем. */
data class CatalogEntry(
    val id: String,
    val version: String,
    val name: JSONObject,
    val author: String,
    val description: JSONObject?,
    val accent: String,
    val official: Boolean,
    val minClient: String,
    val levels: List<String>,
    val sha256: String,
    val signature: String,
    val size: Long,
    val downloads: Int,
    /** URL превью, может отсутствовать. */
    val preview: String?,
    /** Имя файла пакета темы, может отсутствовать. */
    val pkg: String?,
)
