/*
 * Keeps each pack's setting values as one JSON string per pack in shared preferences, plus a
 * separate JSON storage file per pack. values merges the saved entries over the defaults declared
 * in the manifest. set writes one entry and bumps a Compose state counter that values reads, so
 * any composable calling values recomposes after each set. Storage functions re-read the file on
 * every get and set.
 */
package ru.welteria.vpn.ui

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import org.json.JSONArray
import org.json.JSONObject
import ru.welteria.vpn.PixelApp
import java.io.File

/** Хранилище настроек пака — SharedPreferences `nftheme`, ключ `settings_<packId>`. */
object NcSettings {
    /**
     * Only changes via set; its value carries no meaning beyond triggering recomposition.
     */
    private val version = mutableStateOf(0)
    private fun prefs() = PixelApp.instance.getSharedPreferences("nftheme", android.content.Context.MODE_PRIVATE)

    /** Значения настроек пака по манифесту: сохранённое ?? default. version — чтобы Compose перерисовывал. */
    fun values(theme: NcTheme): JSONObject {
        version.value
        // A missing or unparsable saved string falls back to an empty object, so every setting
        // takes its default.
        val saved = runCatching { JSONObject(prefs().getString("settings_${theme.id}", "{}") ?: "{}") }.getOrDefault(JSONObject())
        val out = JSONObject()
        val defs = theme.manifest.optJSONArray("settings") ?: JSONArray()
        for (i in 0 until defs.length()) {
            val d = defs.optJSONObject(i) ?: continue
            val id = d.optString("id"); if (id.isBlank()) continue
            // Only ids declared in the manifest are returned; stray saved keys are dropped.
            // Example: default 3 and saved 5 gives 5, unsaved gives 3, no default gives
            // JSONObject.NULL.
            out.put(id, if (saved.has(id)) saved.get(id) else (d.opt("default") ?: JSONObject.NULL))
        }
        return out
    }

    fun set(theme: NcTheme, id: String, value: Any) {
        val saved = runCatching { JSONObject(prefs().getString("settings_${theme.id}", "{}") ?: "{}") }.getOrDefault(JSONObject())
        saved.put(id, value)
        prefs().edit().putString("settings_${theme.id}", saved.toString()).apply()
        // Bumped after apply, so a recomposing values call already sees the new entry in
        // preferences.
        version.value = version.value + 1
    }

    // ── storage пака (только JSON) — файл filesDir/themes/<packId>.storage.json.
    private fun storage(context: Context, theme: NcTheme): JSONObject =
        runCatching { JSONObject(File(File(context.filesDir, "themes"), "${theme.id}.storage.json").readText()) }.getOrDefault(JSONObject())
    fun storageGet(context: Context, theme: NcTheme, key: String): Any? =
        storage(context, theme).let { if (it.has(key)) it.get(key) else null }
    fun storageSet(context: Context, theme: NcTheme, key: String, value: Any?) {
        val j = storage(context, theme)
        // Passing null or JSONObject.NULL deletes the key instead of storing a null.
        if (value == null || value == JSONObject.NULL) j.remove(key) else j.put(key, value)
        val s = j.toString()
        // The limit counts UTF-8 bytes; exceeding it throws before the write, so the file keeps
        // its old content.
        if (s.toByteArray().size > 64 * 1024) error("хранилище темы больше 64 КБ")
        File(File(context.filesDir, "themes"), "${theme.id}.storage.json").writeText(s)
    }
}
