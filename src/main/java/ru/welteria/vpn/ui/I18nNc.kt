package ru.welteria.vpn.ui

/** Строки паков тем: RU → EN, ZH, JA. Слова [NC_WORDS] уже переведены в DICT_HOME. */
internal val DICT_NC: Map<String, List<String>> = emptyMap()
