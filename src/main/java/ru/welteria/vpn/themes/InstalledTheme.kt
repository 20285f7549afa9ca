package ru.welteria.vpn.themes

import java.io.File
import org.json.JSONObject

/** One theme version on disk. */
data class InstalledTheme(
    val id: String,
    val version: String,
    val manifest: JSONObject,
    val dir: File,
)
