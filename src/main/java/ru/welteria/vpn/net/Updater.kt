/*
 * Talks to the panel's client update endpoints and handles the APK they point to. check and
 * history post JSON through the private call helper, which turns any non-2xx status or ok=false
 * reply into an ApiError. download streams the file named by an UpdateRelease to disk, and verify
 * compares that file's SHA-256 with the hash from the same release. Every public method switches
 * to Dispatchers.IO. Every request opens its own HttpURLConnection and disconnects it in a finally
 * block, so calls share no connection state.
 */
package ru.welteria.vpn.net

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import ru.welteria.vpn.data.Dbg
import ru.welteria.vpn.ui.t
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

/*
 * Эндпоинты обновлений — в стиле API панели (POST + JSON, ответы ok/code/error как в Api.call):
 *   POST /api/v1/client/update   {"key","platform":"android","version","versionCode"}
 *        -> {"ok":true,"update":{"version","versionCode","url","fileName","sha256","sizeBytes",
 *                                "notes","mandatory","beta"} | null}
 *   POST /api/v1/client/releases {"key","platform":"android","version"}
 *        -> {"ok":true,"channel":"stable"|"beta",
 *            "releases":[{"version","channel","notes","publishedAt"}]}
 *   GET  <update.url> (полный адрес или путь от base) -> байты APK, с Content-Length
 */

/** Самообновление: проверка, история канала, загрузка APK и сверка sha256. */
class Updater(private val base: String) {

    /** Выпуск новее [versionCode] или null, если обновлять нечего. */
    suspend fun check(version: String, versionCode: Int, key: String): UpdateRelease? = withContext(Dispatchers.IO) {
        val body = JSONObject().put("key", key).put("platform", "android")
            .put("version", version).put("versionCode", versionCode)
        // A missing or null update object ends here with null. So does a 2xx reply whose body
        // failed to parse, because call then returns an empty object.
        val u = call("/api/v1/client/update", body).optJSONObject("update") ?: return@withContext null
        // Missing fields fall back to empty strings, 0 or false. The final takeIf drops a release
        // that is not newer: installed 42 and offered 42 gives null, and a reply without
        // versionCode (read as 0) is dropped for any installed code of 0 or more.
        UpdateRelease(
            version = u.optString("version"),
            versionCode = u.optInt("versionCode", 0),
            url = u.optString("url"),
            fileName = u.optString("fileName"),
            sha256 = u.optString("sha256"),
            sizeBytes = u.optLong("sizeBytes", 0L),
            notes = u.optString("notes"),
            mandatory = u.optBoolean("mandatory"),
            beta = u.optBoolean("beta", false),
        ).takeIf { it.versionCode > versionCode }
    }

    /**
     * Lists the releases of the caller's channel, falling back to stable when the reply has no
     * channel. Unlike check, it sends no versionCode and applies no filter.
     */
    suspend fun history(version: String, key: String): ReleaseHistory = withContext(Dispatchers.IO) {
        val body = JSONObject().put("key", key).put("platform", "android").put("version", version)
        val response = call("/api/v1/client/releases", body)
        // optJSONArray gives null when releases is absent or not an array. The range below is then
        // 0 until 0, so entries is empty and the !! inside the map is never reached.
        val list = response.optJSONArray("releases")
        ReleaseHistory(
            channel = response.optString("channel", "stable"),
            entries = (0 until (list?.length() ?: 0)).map { index ->
                val e = list!!.getJSONObject(index)
                ReleaseEntry(e.optString("version"), e.optString("channel"), e.optString("notes"), e.optString("publishedAt"))
            }
        )
    }

    /** Качает APK в [file] (перезаписывая); total <= 0, если размер неизвестен. */
    suspend fun download(release: UpdateRelease, file: File, progress: (done: Long, total: Long) -> Unit): Unit =
        withContext(Dispatchers.IO) {
            val connection = (URL(URL(base), release.url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 12_000
                readTimeout = 20_000
                setRequestProperty("User-Agent", "ExampleClient-Android")
            }
            try {
                val code = connection.responseCode
                // A non-2xx status throws before the output file is opened, so an existing file at
                // that path is left as it was.
                if (code !in 200..299) throw ApiError("http$code", t("Сервер ответил ") + "$code")
                // contentLengthLong is -1 when the server sends no Content-Length, which is the
                // total <= 0 case the progress callback receives.
                val total = connection.contentLengthLong
                file.parentFile?.mkdirs()
                connection.inputStream.use { input ->
                    file.outputStream().use { output ->
                        val buffer = ByteArray(64 * 1024)
                        var done = 0L
                        while (true) {
                            val n = input.read(buffer)
                            if (n < 0) break
                            output.write(buffer, 0, n)
                            done += n
                            // Runs on the IO dispatcher after every read, with the running byte
                            // count. With 64 KiB reads, a 200 000-byte file could report 65 536,
                            // 131 072, 196 608 and then 200 000.
                            progress(done, total)
                        }
                    }
                }
                Dbg.log("update", "GET ${release.url} -> $code")
            } finally {
                connection.disconnect()
            }
        }

    /** SHA-256 файла против ожидаемого hex; нет файла или не совпало — false. */
    suspend fun verify(file: File, sha256: String): Boolean = withContext(Dispatchers.IO) {
        if (!file.isFile) return@withContext false
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val n = input.read(buffer)
                if (n < 0) break
                digest.update(buffer, 0, n)
            }
        }
        // Each digest byte becomes two lowercase hex digits, giving a 64-character string. The
        // expected value is compared with whitespace removed and case ignored, so spaced or
        // uppercase hex from the server still matches.
        val actual = digest.digest().joinToString("") { "%02x".format(it) }
        actual.equals(sha256.filterNot { it.isWhitespace() }, ignoreCase = true)
    }

    /**
     * Shared POST helper for check and history. It writes body as UTF-8 JSON, reads the reply from
     * inputStream on 2xx or from errorStream otherwise, and returns the parsed object.
     */
    private fun call(path: String, body: JSONObject): JSONObject {
        val connection = (URL(base + path).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 12_000
            readTimeout = 20_000
            doOutput = true
            setRequestProperty("Accept", "application/json")
            setRequestProperty("User-Agent", "ExampleClient-Android")
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
        }
        try {
            // The body must be written before responseCode is read. Reading the status first would
            // send the request and make a later getOutputStream fail.
            connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            val code = connection.responseCode
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            // errorStream can be null, and the body can be empty or not JSON; both cases end as an
            // empty JSONObject. An error then carries http<code> and the generic text, while a 2xx
            // yields an empty object that callers read as no data.
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            val json = runCatching { JSONObject(text) }.getOrDefault(JSONObject())
            // Как в Api.call: не-2xx или явный ok=false — ошибка с кодом и текстом сервера.
            if (code !in 200..299 || !json.optBoolean("ok", true)) {
                val error = ApiError(json.optString("code", "http$code"),
                    json.optString("error").ifBlank { t("Сервер ответил ") + "$code" })
                Dbg.log("update", "POST $path -> $code ${error.code}")
                throw error
            }
            Dbg.log("update", "POST $path -> $code")
            return json
        } finally {
            connection.disconnect()
        }
    }
}
