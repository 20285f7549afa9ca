/*
 * Keeps the current UI language as Compose state and maps language codes onto LANGS entries,
 * falling back to "ru".
 */
package ru.welteria.vpn.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

object I18n {
    var lang by mutableStateOf("ru")

    fun normalize(value: String?): String {
        val v = (value ?: "").lowercase()
        // Matching happens after lowercasing, so case is ignored; unmatched codes become "ru".
        return if (LANGS.any { it.id == v }) v else "ru"
    }

    fun label(id: String): String {
        // LANGS[0] covers the case where no entry has the normalized id.
        val entry = LANGS.firstOrNull { it.id == normalize(id) } ?: LANGS[0]
        return "${entry.flag} ${entry.native}"
    }
}
