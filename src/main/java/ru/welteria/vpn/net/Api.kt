/*
 * Wraps a JSON-over-HTTP client API. Each public suspend call moves to the IO dispatcher through
 * io, builds a JSON body with the access key, and sends it through call, which posts it, parses
 * the reply and turns failed replies into ApiError. Activation checks the status with the
 * normalized key before storing it, so later calls that use requireKey only see a key the server
 * accepted. Replies are mapped into Sub, VpnNode and DeviceConfig values.
 */
package ru.welteria.vpn.net

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import ru.welteria.vpn.data.Dbg
import ru.welteria.vpn.data.Store
import ru.welteria.vpn.ui.t
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/** JSON-клиент API. */
class Api(private val base: String, private val store: Store) {

    /**
     * Normalizing first means bad input fails as "badkey" without a request. The key is stored
     * only after readStatus returns, so a rejected key leaves the previously stored key in place.
     */
    suspend fun activateKey(raw: String): Sub = io {
        val key = normalizeKey(raw)
        val sub = readStatus(key)
        store.key = key
        sub
    }

    suspend fun status(): Sub = io { readStatus(requireKey()) }

    suspend fun nodes(): List<VpnNode> = io {
        val response = call("POST", "/api/v1/client/nodes", JSONObject().put("key", requireKey()))
        // A missing "nodes" array gives an empty range and an empty list, so the !! below only
        // runs when list is non-null.
        val list = response.optJSONArray("nodes")
        (0 until (list?.length() ?: 0)).map { index ->
            val node = list!!.getJSONObject(index)
            VpnNode(
                id = node.getString("id"),
                title = node.optString("title"),
                country = node.optString("country"),
                host = node.optString("host"),
                port = node.optInt("port", 0),
                enabled = true,
                premium = node.optBoolean("premium"),
                maintenance = node.optBoolean("maintenance"),
                load = if (node.isNull("load")) null else node.optInt("load")
            )
        }
    }

    suspend fun activateDevice(deviceId: String, name: String, nodeId: String?): DeviceConfig = io {
        val body = JSONObject()
            .put("key", requireKey())
            .put("device_id", deviceId)
            .put("platform", "android")
            .put("device_name", name)
        // node_id is left out for null, "" or whitespace-only values.
        if (!nodeId.isNullOrBlank()) body.put("node_id", nodeId)

        val response = call("POST", "/api/v1/client/activate", body)
        // Missing device or node objects become empty objects, so their fields read as empty
        // strings. A missing config makes getString throw.
        val device = response.optJSONObject("device") ?: JSONObject()
        val node = response.optJSONObject("node") ?: JSONObject()
        val config = response.getString("config")
        DeviceConfig(
            peer = Device(
                id = device.optString("id"),
                name = device.optString("name"),
                address = addressOf(config),
                node = node.optString("id")
            ),
            config = config,
            nodeTitle = listOf(node.optString("country"), node.optString("title"))
                .filter { it.isNotBlank() }
                .joinToString(" · ")
        )
    }

    /**
     * A null or blank stored key throws "nokey" before any network request.
     */
    private fun requireKey(): String = store.key?.takeIf { it.isNotBlank() }
        ?: throw ApiError("nokey", t("Введите ключ доступа"))

    private fun readStatus(key: String): Sub {
        val response = call("POST", "/api/v1/client/status", JSONObject().put("key", key))
        val info = response.getJSONObject("subscription")
        return Sub(
            active = true,
            plan = info.optString("planTitle").ifBlank { info.optString("plan") },
            until = info.optString("expiresAt").takeIf { it.isNotBlank() },
            forever = false,
            devices = info.optInt("devices", 0),
            deviceLimit = info.optInt("deviceLimit", 0),
            maxMbit = info.optInt("maxMbit", 0),
            trafficUsed = info.optLong("trafficUsedBytes", 0L),
            trafficLimit = if (info.isNull("trafficLimitBytes")) null else info.optLong("trafficLimitBytes"),
        )
    }

    private fun addressOf(config: String): String =
        Regex("^Address\\s*=\\s*([0-9.]+)", RegexOption.MULTILINE)
            .find(config)?.groupValues?.getOrNull(1).orEmpty()

    /** Пинг узлов не выполняется: всегда null. */
    suspend fun pingNode(nodeId: String): Int? = null

    private suspend fun <T> io(block: suspend () -> T): T = withContext(Dispatchers.IO) { block() }

    private fun call(method: String, path: String, body: JSONObject?): JSONObject {
        val connection = (URL(base + path).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 12_000
            readTimeout = 20_000
            setRequestProperty("Accept", "application/json")
            setRequestProperty("User-Agent", "ExampleClient-Android")
            if (body != null) {
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
            }
        }
        try {
            body?.let { payload ->
                connection.outputStream.use { it.write(payload.toString().toByteArray(Charsets.UTF_8)) }
            }
            val code = connection.responseCode
            // Non-2xx replies are read from errorStream, which may be null. In that case text is
            // empty.
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            // An empty or unparsable body becomes an empty object. Then "ok" defaults to true and
            // the error code falls back to the HTTP status.
            val json = runCatching { JSONObject(text) }.getOrDefault(JSONObject())
            // неактивная подписка — отдельная ошибка с подсказкой про бота
            if (json.optString("code") == "inactive-subscription") {
                val error = ApiError(
                    "inactive-subscription",
                    t("Доступ закрыт. Ключ бесплатный: возьмите его в боте")
                )
                Dbg.log("api", "$method $path -> $code ${error.code}")
                throw error
            }
            // A 2xx reply with "ok": false also fails. The error code comes from the reply or
            // falls back to "http<status>", and the message comes from "error" or httpError.
            if (code !in 200..299 || !json.optBoolean("ok", true)) {
                val error = ApiError(json.optString("code", "http$code"),
                    json.optString("error").ifBlank { httpError(code) })
                Dbg.log("api", "$method $path -> $code ${error.code} ${error.message}")
                throw error
            }
            Dbg.log("api", "$method $path -> $code")
            return json
        } catch (error: IOException) {
            Dbg.error("api", error)
            throw error
        } finally {
            // Runs on every path, including after the successful return.
            connection.disconnect()
        }
    }

    /**
     * For example, 409 maps to the device-limit message, while 500 falls to the generic text with
     * "500" appended.
     */
    private fun httpError(code: Int) = when (code) {
        403 -> t("Нет доступа")
        404 -> t("Не найдено")
        409 -> t("Лимит устройств исчерпан, сбросьте их в боте")
        503 -> t("Сервер занят, попробуйте позже")
        else -> t("Сервер ответил ") + "$code"
    }

    /** Канонический ключ — строго 40 hex. */
    fun normalizeKey(raw: String): String =
        canonicalAccessKey(raw) ?: throw ApiError("badkey", t("Ключ состоит из 40 символов 0-9 A-F"))
}
