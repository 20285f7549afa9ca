package ru.welteria.vpn.ui

import androidx.compose.ui.graphics.Color
import org.json.JSONObject

/**
 * Слова, которые пак может переименовать: ключ в `words{lang:{key:…}}` → встроенная строка.
 */
val NC_WORDS: Map<String, String> = mapOf(
    "connect" to "ПОДКЛЮЧИТЬ",
    "disconnect" to "ОТКЛЮЧИТЬ",
    "connecting" to "ПОДКЛЮЧАЕМ",
    "disconnecting" to "ОТКЛЮЧАЕМ",
    "connected" to "ПОДКЛЮЧЕНО",
    "disconnected" to "ОТКЛЮЧЕНО",
    "home" to "ГЛАВНАЯ",
    "servers" to "СЕРВЕРЫ",
    "split" to "РАЗДЕЛЬНЫЙ ТУННЕЛЬ",
    "profile" to "ПРОФИЛЬ",
)

/** Встроенная строка, как её получает [t], → ключ слова пака. */
val NC_SOURCES: Map<String, String> = NC_WORDS.entries.associate { (k, v) -> v to k }

/** "#RRGGBB" / "#AARRGGBB" → цвет; пусто или мусор — null. */
fun String.ncColor(): Color? =
    if (isBlank()) null else runCatching { Color(android.graphics.Color.parseColor(trim())) }.getOrNull()

/** Палитра пака: поля [TtyPalette] по именам из tokens поверх [TTY_NOTFOUND]; accent идёт в hi. */
fun ncPalette(tokens: JSONObject, accent: Color?): TtyPalette {
    // Every field not named in tokens keeps the value from this base palette.
    val b = TTY_NOTFOUND
    // optString yields an empty string for a missing key, and ncColor turns that into null, so the
    // base value is used.
    fun c(name: String, base: Color) = tokens.optString(name).ncColor() ?: base
    // hi has three sources, tried in order: the "hi" token, then accent, then the base hi.
    return TtyPalette(
        bg = c("bg", b.bg), card = c("card", b.card), cardHi = c("cardHi", b.cardHi),
        dim = c("dim", b.dim), line = c("line", b.line), mid = c("mid", b.mid),
        fg = c("fg", b.fg), hi = tokens.optString("hi").ncColor() ?: accent ?: b.hi,
        ink = c("ink", b.ink), warn = c("warn", b.warn),
        fill = c("fill", b.fill), onFill = c("onFill", b.onFill),
    )
}

/** Текст из манифеста: строка или {lang: текст} — на текущем языке, иначе en / ru / первый. */
fun ncText(node: Any?): String? = when (node) {
    is String -> node.takeIf { it.isNotBlank() }
    is JSONObject -> sequenceOf(I18n.lang, "en", "ru").map { node.optString(it) }.firstOrNull { it.isNotBlank() }
        ?: node.keys().asSequence().map { node.optString(it) }.firstOrNull { it.isNotBlank() }
    else -> null
}
