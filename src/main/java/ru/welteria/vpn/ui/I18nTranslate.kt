package ru.welteria.vpn.ui

/** Список поддерживаемых языков. */
val LANGS = listOf(
    AppLang("ru", "Русский", "🇷🇺"),
    AppLang("en", "English", "🇬🇧"),
    AppLang("zh", "中文", "🇨🇳", true),
    AppLang("ja", "日本語", "🇯🇵", true),
)

/**
 * Position of each language inside a DICT list, in the RU → EN, ZH, JA order. Russian has no entry
 * here.
 */
private val LANG_INDEX = mapOf("en" to 0, "zh" to 1, "ja" to 2)

/**
 * Later maps override earlier ones on duplicate keys, so DICT_NC entries win over DICT_GEO and
 * DICT_CORE.
 */
private val DICT: Map<String, List<String>> =
    DICT_CORE + DICT_HOME + DICT_GEO + DICT_CICADA + DICT_NC

/** Функция t: перевод строки по I18n.lang. RU -> как есть. */
fun t(text: String): String {
    // Nc подменяет слова поверх выбранного языка.
    Nc.word(text)?.let { return it }
    // Russian, or any language missing from LANG_INDEX, returns the text unchanged.
    val idx = LANG_INDEX[I18n.lang] ?: return text
    // Missing key, short list or empty translation all fall back to the original text.
    return DICT[text]?.getOrNull(idx)?.takeIf { it.isNotEmpty() } ?: text
}
