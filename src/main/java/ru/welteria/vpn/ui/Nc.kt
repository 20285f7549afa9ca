/*
 * Holds the active custom theme as Compose state and applies it: build turns an installed theme's
 * JSON manifest into an NcTheme, and dress pushes its palette and fonts into Tty and TtyType.
 * restore runs at startup from the stored theme id, enable builds before it persists anything, and
 * disable clears the state, the stored id, the music and the fonts. word and sceneWords read the
 * active theme's per-language words. Every file the manifest names is resolved through fileOf,
 * which keeps paths inside the theme folder.
 */
package ru.welteria.vpn.ui

import android.content.Context
import android.graphics.Typeface
import android.util.Log
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.text.font.FontFamily
import org.json.JSONObject
import ru.welteria.vpn.PixelApp
import ru.welteria.vpn.themes.InstalledTheme
import ru.welteria.vpn.themes.NfThemes
import java.io.File

/**
 * Кастомная тема. Из манифеста она превращается во всё сразу: палитру, шрифты,
 * фон, звуки, музыку, подписи, сцену.
 */
object Nc {

    /** Состояние темы. */
    private val themeState = mutableStateOf<NcTheme?>(null)

    /**
     * Reads Compose state, so composables that read theme or on recompose when dress or disable
     * changes it.
     */
    val theme: NcTheme? get() = themeState.value
    val on: Boolean get() = themeState.value != null

    /**
     * A stored id with this prefix names an installed theme; for example "nf:abc" loads theme
     * "abc".
     */
    const val PREFIX = "nf:"
    private const val TAG = "NcTheme"
    private val app get() = PixelApp.instance

    /** Восстановление при старте. Битая тема не должна ронять приложение. */
    fun restore(context: Context) {
        val id = app.store.theme
        if (!id.startsWith(PREFIX)) return
        val installed = NfThemes.load(context, id.removePrefix(PREFIX))
        // A theme that no longer loads is replaced in the store by "cicada", so the next start
        // does not try it again.
        if (installed == null) {
            app.store.theme = "cicada"
            return
        }
        runCatching { dress(build(installed)) }.onFailure {
            Log.w(TAG, "тема ${installed.id} не собралась: ${it.message}")
            app.store.theme = "cicada"
        }
    }

    /** Включить конкретную тему. */
    fun enable(context: Context, installed: InstalledTheme) {
        // build runs first, so if it throws, the exception reaches the caller before the store or
        // the state changes.
        val built = build(installed)
        app.store.theme = PREFIX + installed.id
        dress(built)
        NcMusic.refresh(context)
    }

    /** Выключить тему. */
    fun disable() {
        // With no active theme this returns early, and the stored id is left as it is.
        if (!on) return
        themeState.value = null
        app.store.theme = ""
        NcMusic.stop()
        TtyType.family = FontFamily.Monospace
        TtyType.display = null
        Tty.use(false)
    }

    private fun dress(t: NcTheme) {
        themeState.value = t
        Tty.palette = t.palette
        TtyType.family = t.body ?: FontFamily.Monospace
        TtyType.display = t.display
    }

    // ── применение ─────────────────────────────────────────────────────────

    /** Подпись из темы на текущем языке или null. */
    fun word(text: String): String? {
        val t = themeState.value ?: return null
        // Returns null when the text has no key in NC_SOURCES or the theme has no word for
        // I18n.lang, so the caller falls back to its own text.
        val key = NC_SOURCES[text] ?: return null
        return t.words[I18n.lang]?.get(key)
    }

    /** Слова сцены на текущем языке: из темы, иначе встроенный перевод. */
    fun sceneWords(): org.json.JSONObject = org.json.JSONObject().apply {
        // orEmpty gives an empty map when there is no theme or no entry for the language, so every
        // NC_WORDS key then falls back to t(value).
        val active = theme?.words?.get(I18n.lang).orEmpty()
        for ((key, value) in NC_WORDS) {
            val word = active[key] ?: t(value)
            put(key, word)
        }
    }

    /**
     * Stays null until the first report, so the first state after launch never plays a sound.
     */
    private var lastUp: Boolean? = null

    /** Звук подключения или отключения — только при смене состояния туннеля и включённой теме. */
    fun onTunnel(context: Context, up: Boolean) {
        val previous = lastUp
        lastUp = up
        // For reports true, true, false, only the third call plays, and it plays "disconnect",
        // provided a theme is on.
        if (previous != null && previous != up && on) {
            NcSound.play(context, if (up) "connect" else "disconnect")
        }
    }

    // ── сборка из манифеста ─────────────────────────────────────────────────

    /** Сборка темы из манифеста. Все файлы идут через [fileOf]. */
    private fun build(installed: InstalledTheme): NcTheme {
        val m = installed.manifest
        val dir = installed.dir

        // Акцент берётся из tokens, иначе из корня манифеста.
        val tokens = m.optJSONObject("tokens") ?: JSONObject()
        // ncColor yields null when the value does not parse, and the root-level "accent" is then
        // tried.
        val accent = tokens.optString("accent").ncColor()
        val palette = ncPalette(tokens, accent ?: m.optString("accent").ncColor())

        val fonts = m.optJSONObject("fonts")

        val bgObj = m.optJSONObject("background")
        // dim is clamped to 0..1 and blur to 0..40, so a dim of 1.5 becomes 1; fit defaults to
        // "cover".
        val background = bgObj?.let {
            NcBackground(
                image = fileOf(dir, it.optString("image")),
                video = fileOf(dir, it.optString("video")),
                color = it.optString("color").ncColor(),
                fit = it.optString("fit", "cover"),
                dim = it.optDouble("dim", 0.0).toFloat().coerceIn(0f, 1f),
                blur = it.optDouble("blur", 0.0).toFloat().coerceIn(0f, 40f),
            )
        }

        // Only sounds whose file resolves inside the theme folder are kept.
        val sounds = buildMap {
            m.optJSONObject("sounds")?.let { obj ->
                obj.keys().forEach { key ->
                    fileOf(dir, obj.optString(key))?.let { put(key, it) }
                }
            }
        }

        // Музыка: путь строкой или объект с src и volume.
        val music = when (val node = m.opt("music")) {
            is String -> fileOf(dir, node)?.let { it to 0.4f }
            is JSONObject -> fileOf(dir, node.optString("src"))
                ?.let { it to node.optDouble("volume", 0.4).toFloat().coerceIn(0f, 1f) }
            else -> null
        }

        // Languages whose value is not an object are skipped; only NC_WORDS keys are kept, each
        // cut to 40 characters, and blank values are dropped.
        val words = buildMap {
            m.optJSONObject("words")?.let { obj ->
                obj.keys().forEach { lang ->
                    val node = obj.optJSONObject(lang) ?: return@forEach
                    put(lang, buildMap {
                        node.keys().forEach { key ->
                            if (key in NC_WORDS) put(key, node.optString(key).take(40))
                        }
                    }.filterValues { it.isNotBlank() })
                }
            }
        }

        // The scene is kept only if its entry file exists; only mode "backdrop" sets the flag.
        val scene = m.optJSONObject("scene")?.let {
            val entry = it.optString("entry")
            if (fileOf(dir, entry) == null) null
            else NcSceneSpec(entry, it.optString("mode") == "backdrop")
        }

        // When "body" is absent or unusable, the "mono" font is used instead.
        val body = fontFile(fonts, dir, "body") ?: fontFile(fonts, dir, "mono")
        val display = fontFile(fonts, dir, "display")

        return NcTheme(
            id = installed.id, version = installed.version,
            manifest = m, dir = dir,
            palette = palette, body = body,
            display = display,
            background = background, sounds = sounds,
            music = music, words = words, scene = scene,
        )
    }

    private fun fontFile(fonts: JSONObject?, dir: File, key: String): FontFamily? {
        val file = fileOf(dir, fonts?.optString(key)) ?: return null
        if (file.extension.lowercase() !in setOf("ttf", "otf")) return null
        // A font file that Typeface cannot read gives null instead of an exception.
        return runCatching { FontFamily(Typeface.createFromFile(file)) }.getOrNull()
    }

    /**
     * Файл внутри папки темы. Пути, которые после разрешения уходят за её
     * пределы, отбрасываются.
     */
    private fun fileOf(dir: File, relative: String?): File? {
        if (relative.isNullOrBlank()) return null
        val file = File(dir, relative)
        // isFile rejects directories and missing paths before the canonical check.
        if (!file.isFile) return null
        val root = dir.canonicalPath
        // The separator is appended so that a sibling folder such as "theme2" does not pass as a
        // child of "theme".
        return file.takeIf { it.canonicalPath.startsWith(root + File.separator) }
    }
}
