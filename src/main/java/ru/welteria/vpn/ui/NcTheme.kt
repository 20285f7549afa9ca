package ru.welteria.vpn.ui

import androidx.compose.ui.text.font.FontFamily
import org.json.JSONObject
import java.io.File

/**
 * .nft-тема — пользовательский пак: манифест, палитра, шрифты, фон, звуки, музыка,
 * словари и сцена.
 */
class NcTheme(
    val id: String,
    val version: String,
    val manifest: JSONObject,
    /** Папка распакованного пака. */
    val dir: File,
    val palette: TtyPalette,
    val body: FontFamily?,
    val display: FontFamily?,
    val background: NcBackground?,
    /** Звуки пака по имени (см. [NcSound]). */
    val sounds: Map<String, File>,
    /** `music` пака: файл + громкость. */
    val music: Pair<File, Float>?,
    /** Словари пака. */
    val words: Map<String, Map<String, String>>,
    /** null — пак без сцены. */
    val scene: NcSceneSpec?,
) {
    /**
     * Falls back to the pack id when the manifest name gives no text.
     */
    val name: String get() = ncText(manifest.opt("name")) ?: id
    val base: String get() = "https://$id.nftheme.local/"
}
