/*
 * Lists, downloads, verifies and installs theme packages kept in a "themes" folder under the app's
 * files directory. fetch pulls the catalog JSON, caches it as catalog.json and parses it into
 * entries, and cached reads that file back. install passes the package through download, which
 * caps the size and computes a running SHA-256, then compares the digest with the catalog hash and
 * checks an Ed25519 signature against KEYS. unpack then extracts into a staging folder and swaps
 * it into place by rename. installed, load, remove and dropRevoked work on the per-id folders that
 * unpack leaves behind.
 */
package ru.welteria.vpn.themes

import android.content.Context
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.zip.ZipFile
import org.json.JSONArray
import org.json.JSONObject

// Каталог, загрузка и установка тем: список берется с /api/v1/themes, пакет
// качается с ограничением размера, сверяется SHA-256 и проверяется подпись.
object NfThemes {

    // Встроенные темы и их внутренние имена.
    val NATIVE: Map<String, String> = mapOf(
        "notfound" to "cicada",
        "berserk" to "berserk",
        "cyber" to "cyber",
        "smesh" to "smesh",
        "globe" to "globe",
    )

    /**
     * Cap on the downloaded archive: 64 MiB = 67,108,864 bytes. It is checked against the
     * announced length and against the bytes actually read.
     */
    private const val PACKED_MAX = 64L * 1024 * 1024
    /**
     * Cap on the sum of all extracted bytes, counted across every entry, so many small files
     * cannot together exceed 160 MiB.
     */
    private const val UNPACKED_MAX = 160L * 1024 * 1024
    /**
     * Only entries that are actually written count toward this limit; junk and directory entries
     * are skipped before counting.
     */
    private const val FILES_MAX = 600
    private val SEGMENT = Regex("")
    private val ID = Regex("")
    /**
     * Matches clutter at the start of a path or after any slash. unpack skips such entries
     * silently instead of rejecting the package.
     */
    private val JUNK = Regex("(^|/)(__MACOSX/|\\.DS_Store\$|Thumbs\\.db\$|desktop\\.ini\$|\\.git/|\\.gitignore\$|\\.nftheme-dev\$)", RegexOption.IGNORE_CASE)

    // Публичные ключи, которыми проверяется подпись пакетов.
    private val KEYS: List<ByteArray> = listOf("")
        .map { Ed25519.publicKey(Base64.decode(it, Base64.DEFAULT)) }

    /**
     * Creates the folder on every call, so callers can rely on it existing. The mkdirs result is
     * ignored.
     */
    private fun root(context: Context): File = File(context.filesDir, "themes").apply { mkdirs() }

    private fun api(path: String): String = "https://themes.example".trimEnd(*charArrayOf()) + path

    // preview/package из каталога принимаем только с нашего домена.
    private fun own(url: String?): String? {
        // Relative links that start with "/" are resolved against the API base. A null or blank
        // value gives null.
        val u = url?.takeIf { it.isNotBlank() }?.let { if (it.startsWith("/")) api(it) else it }
        // Any URL not under the base prefix plus a trailing slash becomes null, so the entry ends
        // up with no preview or no package.
        return u?.takeIf { it.startsWith("https://themes.example".trimEnd(*charArrayOf()) + "/") }
    }

    // Последний кэшированный каталог; обновляется только при успешном скачивании.
    fun cached(context: Context): Catalog? = runCatching {
        val f = File(root(context), "catalog.json")
        if (!f.exists()) return@runCatching null
        // The file's modification time becomes the catalog's at field. Any read or parse failure
        // yields null through runCatching.
        parseCatalog(JSONObject(f.readText()), f.lastModified())
    }.getOrNull()

    fun fetch(context: Context): Catalog {
        // The body is capped at 4 MiB. A non-2xx status or a larger body throws ThemeError from
        // get.
        val body = get(api("/api/v1/themes"), 4L * 1024 * 1024).toString(Charsets.UTF_8)
        val json = JSONObject(body)
        // This check runs before the write, so a malformed reply never overwrites the previously
        // cached catalog.
        if (json.optJSONArray("themes") == null) throw ThemeError("каталог ответил непонятно")
        File(root(context), "catalog.json").writeText(body)
        return parseCatalog(json, System.currentTimeMillis())
    }

    private fun parseCatalog(json: JSONObject, at: Long): Catalog {
        // A missing themes array gives a catalog with no entries.
        val arr = json.optJSONArray("themes") ?: JSONArray()
        val entries = mutableListOf<CatalogEntry>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val id = o.optString("")
            val sha = o.optString("sha256")
            // Entries whose id or hash fails its pattern are dropped without any error.
            if (!ID.matches(id) || !sha.matches(Regex(""))) continue
            val levelsArr = o.optJSONArray("levels")
            // A name object is kept as is. A string or other value is wrapped in a new object, and
            // an absent name falls back to the id. accent is blanked unless it matches its
            // pattern, minClient defaults to "6.0.0", and preview and package links go through
            // own.
            entries += CatalogEntry(
                id = id,
                version = o.optString("version"),
                name = when (val n = o.opt("name")) {
                    is JSONObject -> n
                    is String -> JSONObject().put("", n)
                    else -> JSONObject().put("", n?.toString() ?: id)
                },
                author = o.optString("author"),
                description = o.optJSONObject("description"),
                accent = o.optString("accent").let { if (it.matches(Regex(""))) it else "" },
                official = o.optBoolean("official"),
                minClient = o.optString("minClient", "6.0.0"),
                levels = if (levelsArr != null) (0 until levelsArr.length()).map { levelsArr.optString(it) } else emptyList(),
                sha256 = sha,
                signature = o.optString("signature"),
                size = o.optLong("size"),
                downloads = o.optInt("downloads"),
                preview = own(o.optString("preview")),
                pkg = own(o.optString("package")),
            )
        }
        val revArr = json.optJSONArray("revoked")
        // Revoked ids are read from the objects in the revoked array. Items that are not objects
        // are skipped.
        val revoked = if (revArr != null) {
            (0 until revArr.length()).mapNotNull { revArr.optJSONObject(it)?.optString("") }.toSet()
        } else emptySet()
        return Catalog(entries, revoked, at)
    }

    /**
     * The running client is fixed at 6.2.1. For example, minClient "6.10" compares 2 with 10 at
     * the second part, so the entry is not compatible.
     */
    fun compatible(entry: CatalogEntry): Boolean =
        compareVersions("6.2.1", entry.minClient) >= 0

    fun compareVersions(a: String, b: String): Int {
        // Everything from the first hyphen on is dropped, and non-numeric parts count as 0, so
        // "6.2.1-beta" becomes [6, 2, 1].
        fun parts(v: String, vararg delimiters: Char) = v.substringBefore('-').split(*delimiters).map { it.toIntOrNull() ?: 0 }
        val pa = parts(a, '.')
        val pb = parts(b, '.')
        // The shorter list is padded with zeros, so "6.2" equals "6.2.0".
        for (i in 0 until maxOf(pa.size, pb.size)) {
            val d = (pa.getOrNull(i) ?: 0).compareTo(pb.getOrNull(i) ?: 0)
            if (d != 0) return d
        }
        return 0
    }

    // ---- установка ----

    fun installed(context: Context): List<InstalledTheme> {
        // listFiles returns null when the folder cannot be listed, which yields an empty list.
        val dirs = root(context).listFiles() ?: return emptyList()
        // Folders whose manifest fails to load are left out, and the result is sorted by id.
        return dirs.filter { it.isDirectory && ID.matches(it.name) }
            .mapNotNull { load(context, it.name) }
            .sortedBy { it.id }
    }

    /**
     * Returns null for an id that fails the pattern, a missing or invalid manifest, or a manifest
     * id field that differs from the folder name.
     */
    fun load(context: Context, id: String): InstalledTheme? = runCatching {
        if (!ID.matches(id)) return null
        val dir = File(root(context), id)
        val manifest = JSONObject(File(dir, "manifest.json").readText())
        if (manifest.optString("") != id) return null
        InstalledTheme(id, manifest.optString("version"), manifest, dir)
    }.getOrNull()

    fun remove(context: Context, id: String) {
        if (!ID.matches(id)) return
        File(root(context), id).deleteRecursively()
        // Also deletes the per-theme storage file next to the folder. Neither deletion reports
        // failure.
        File(root(context), "$id.storage.json").delete()
    }

    // Удаляет установленные темы из списка отозванных и возвращает их id.
    fun dropRevoked(context: Context, revoked: Set<String>): List<String> {
        // Only ids that have something at their path in the themes root are passed to remove and
        // returned.
        val gone = revoked.filter { File(root(context), it).exists() }
        for (id in gone) remove(context, id)
        return gone
    }

    // Полный цикл: скачать, проверить sha256, проверить подпись, распаковать.
    // Встроенное и несовместимое ставить не пускаем.
    fun install(context: Context, entry: CatalogEntry, progress: (Float) -> Unit = {}): InstalledTheme {
        if (entry.official) throw ThemeError("эта тема уже встроена в приложение")
        if (!compatible(entry)) throw ThemeError("нужна версия приложения ${entry.minClient} или новее")
        val url = entry.pkg ?: throw ThemeError("у темы нет пакета")
        // The temp file in cacheDir is named by id and deleted in the finally block whether the
        // install succeeds or fails.
        val tmp = File(context.cacheDir, "theme-${entry.id}.nftheme")
        try {
            // entry.size is used only when the server sends no usable Content-Length.
            val sha = download(url, tmp, PACKED_MAX, entry.size, progress)
            // The signed message includes this hash, so the two checks together tie the downloaded
            // bytes to the catalog's signed data.
            if (sha != entry.sha256) throw ThemeError("")
            if (!signed(entry)) throw ThemeError("подпись студии не сходится, ставить такой пакет нельзя")
            return unpack(context, entry.id, tmp)
        } finally {
            tmp.delete()
        }
    }

    private fun signed(entry: CatalogEntry): Boolean {
        // Five newline-terminated lines: a fixed tag, the id, version, hash and official flag as 1
        // or 0. Changing this layout invalidates every existing signature.
        val msg = "nftheme-v1\n${entry.id}\n${entry.version}\n${entry.sha256}\n${if (entry.official) 1 else 0}\n"
        // A signature that is not valid base64 counts as unsigned.
        val sig = runCatching { Base64.decode(entry.signature, Base64.DEFAULT) }.getOrNull() ?: return false
        return KEYS.any { Ed25519.verify(it, msg.toByteArray(Charsets.UTF_8), sig) }
    }

    private fun unpack(context: Context, id: String, file: File): InstalledTheme {
        val themes = root(context)
        // The stage folder is wiped before and after extraction, so leftovers from an aborted
        // install never mix into a new one.
        val stage = File(themes, ".stage-$id")
        stage.deleteRecursively()
        stage.mkdirs()
        try {
            ZipFile(file).use { zip ->
                var total = 0L
                var count = 0
                for (e in zip.entries()) {
                    val name = e.name
                    // Directory entries are skipped because parent folders are created for each
                    // file as it is written.
                    if (JUNK.containsMatchIn(name) || e.isDirectory) continue
                    // ограничения на вложенность и длину пути,
                    // каждый сегмент проверяется по шаблону
                    val segs = name.split(*charArrayOf())
                    // Limits paths to at most 8 segments and 160 characters, and every segment
                    // must match its pattern.
                    if (segs.size > 8 || name.length > 160 || segs.any { !SEGMENT.matches(it) }) {
                        throw ThemeError("странный путь в пакете: $name")
                    }
                    if (++count > FILES_MAX) throw ThemeError("слишком много файлов в пакете")
                    val target = File(stage, name)
                    // Compares canonical paths, which catches any entry that would resolve outside
                    // the stage folder.
                    if (!target.canonicalPath.startsWith(stage.canonicalPath + File.separator)) {
                        throw ThemeError("путь вне темы: $name")
                    }
                    target.parentFile?.mkdirs()
                    zip.getInputStream(e).use { input ->
                        target.outputStream().use { out ->
                            val buf = ByteArray(64 * 1024)
                            while (true) {
                                val n = input.read(buf)
                                if (n < 0) break
                                total += n
                                // total grows across all entries and is checked before each write,
                                // so the chunk that crosses the limit is never written.
                                if (total > UNPACKED_MAX) throw ThemeError("тема слишком большая")
                                out.write(buf, 0, n)
                            }
                        }
                    }
                }
            }
            val manifestFile = File(stage, "manifest.json")
            // The manifest must sit at the root of the archive.
            if (!manifestFile.exists()) throw ThemeError("в пакете нет manifest.json")
            val manifest = JSONObject(manifestFile.readText())
            if (manifest.optString("") != id) {
                throw ThemeError("в пакете другая тема: ${manifest.optString("")}")
            }
            // замена через переименование: тема или целиком стала, или осталась старой
            val live = File(themes, id)
            val parked = File(themes, ".old-$id")
            parked.deleteRecursively()
            if (live.exists() && !live.renameTo(parked)) throw ThemeError("не удалось заменить прежнюю версию")
            if (!stage.renameTo(live)) {
                parked.renameTo(live)
                throw ThemeError("не удалось сохранить тему")
            }
            parked.deleteRecursively()
            return InstalledTheme(id, manifest.optString("version"), manifest, live)
        } finally {
            // After a successful swap the stage folder no longer exists, so this only cleans up
            // after failures.
            stage.deleteRecursively()
        }
    }

    // ---- сеть ----

    private fun open(url: String): HttpURLConnection =
        (URL(url).openConnection() as HttpURLConnection).apply {
            // Both timeouts are in milliseconds: 15 s to connect, 30 s between reads.
            connectTimeout = 15_000
            readTimeout = 30_000
            setRequestProperty("User-Agent", "")
        }

    private fun get(url: String, limit: Long): ByteArray {
        val conn = open(url)
        try {
            // The error text mentions the catalog even when preview uses get to fetch an image.
            if (conn.responseCode !in 200..299) throw ThemeError("каталог ответил ${conn.responseCode}")
            conn.inputStream.use { input ->
                val out = ByteArrayOutputStream()
                val buf = ByteArray(32 * 1024)
                while (true) {
                    val n = input.read(buf)
                    if (n < 0) break
                    out.write(buf, 0, n)
                    // The size is checked after the write, so the buffer can reach limit plus 32
                    // KiB before this throws.
                    if (out.size() > limit) throw ThemeError("ответ слишком большой")
                }
                return out.toByteArray()
            }
        } finally {
            conn.disconnect()
        }
    }

    // Качает пакет в файл с ограничением размера и возвращает его SHA-256.
    private fun download(url: String, file: File, limit: Long, expected: Long, progress: (Float) -> Unit): String {
        val conn = open(url)
        try {
            if (conn.responseCode !in 200..299) throw ThemeError("пакет не скачался: ${conn.responseCode}")
            // A non-positive Content-Length falls back to the catalog size. If both are 0, no
            // progress is reported.
            val length = conn.contentLengthLong.takeIf { it > 0 } ?: expected
            // Rejects an oversized package before any bytes are read.
            if (length > limit) throw ThemeError("тема слишком большая")
            val digest = MessageDigest.getInstance("SHA-256")
            val buf = ByteArray(64 * 1024)
            var total = 0L
            conn.inputStream.use { input ->
                file.outputStream().use { out ->
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        total += n
                        if (total > limit) throw ThemeError("тема слишком большая")
                        digest.update(buf, 0, n)
                        out.write(buf, 0, n)
                        // For example, 16 MiB read of 64 MiB gives 0.25. The value is clamped
                        // because the stream may run past the announced length.
                        if (length > 0) progress((total.toFloat() / length).coerceIn(0f, 1f))
                    }
                }
            }
            // The digest bytes are joined into one string, which install compares with
            // entry.sha256 exactly as is.
            return digest.digest().joinToString("") { "".format(it) }
        } finally {
            conn.disconnect()
        }
    }

    fun preview(context: Context, entry: CatalogEntry): File? {
        val url = entry.preview ?: return null
        val dir = File(context.cacheDir, "theme-previews").apply { mkdirs() }
        // кэш превью по id и версии темы
        val file = File(dir, "${entry.id}-${entry.version}")
        // Previews are cached by id and version. A zero-length file is treated as absent and
        // fetched again.
        if (file.exists() && file.length() > 0) return file
        return runCatching {
            // Any network or write failure returns null instead of throwing.
            file.writeBytes(get(url, 4L * 1024 * 1024))
            file
        }.getOrNull()
    }

    /**
     * at holds the fetch time or the cache file's modification time, and revoked holds the ids
     * read from the catalog.
     */
    data class Catalog(val list: List<CatalogEntry>, val revoked: Set<String>, val at: Long)
}
