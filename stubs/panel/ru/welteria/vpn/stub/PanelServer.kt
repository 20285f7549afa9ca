/*
 * STAND-IN for outside code: the VPN panel server (client API and self-update), which is not part
 * of this project. Compiled only with the tests and the start command; it serves on 127.0.0.1
 * (port 0 = any free port) with the JDK's com.sun.net.httpserver and computes every answer from
 * its own data and the request, in the shapes net/Api.kt and net/Updater.kt read.
 */
package ru.welteria.vpn.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.Base64

class PanelServer(private val port: Int = 0) : Closeable {

    /** Выпуск, который отдаёт сервер; [sha256] по умолчанию — настоящая сумма байтов [apk]. */
    class Release(
        val version: String, val versionCode: Int, val apk: ByteArray,
        val notes: String = "Исправления и улучшения", val mandatory: Boolean = false, val beta: Boolean = false,
        val sha256: String = hex(MessageDigest.getInstance("SHA-256").digest(apk)),
    )

    private class Plan(val title: String, val active: Boolean, val deviceLimit: Int, val expiresAt: String)
    private class Node(val id: String, val title: String, val country: String, val port: Int, val premium: Boolean)
    private class Bound(val address: String, val name: String, var node: String)

    private val plans = mapOf(
        KEY to Plan("Годовой", true, 10, "2099-12-31"),
        INACTIVE_KEY to Plan("Пробный", false, 1, "2020-01-01"),
        FULL_KEY to Plan("Базовый", true, 1, "2099-12-31"),
    )
    private val nodes = listOf(
        Node("de-fra", "Frankfurt", "DE", 51820, false),
        Node("nl-ams", "Amsterdam", "NL", 51821, true),
    )
    // Устройства по ключам: у FULL_KEY лимит уже занят чужим устройством.
    private val devices = plans.keys.associateWith { mutableMapOf<String, Bound>() }.also {
        it.getValue(FULL_KEY)["other-device"] = Bound("10.8.0.2", "Other phone", "de-fra")
    }
    private var nextHost = 3

    @Volatile var release: Release? = Release("6.3.0", 58, ByteArray(64 * 1024) { (it * 31 % 251).toByte() })

    private var server: HttpServer? = null
    val url: String get() = "http://127.0.0.1:${server!!.address.port}"

    fun start(): PanelServer = apply {
        server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0).apply {
            createContext("/") { ex -> try { synchronized(this@PanelServer) { handle(ex) } } finally { ex.close() } }
            start()
        }
    }

    override fun close() { server?.stop(0); server = null }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val r = release
        if (ex.requestMethod == "GET" && r != null && path == "/download/${fileName(r)}") {
            ex.sendResponseHeaders(200, r.apk.size.toLong())
            ex.responseBody.write(r.apk)
            return
        }
        val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        val key = field(body, "key").orEmpty()
        val (code, answer) = when (path) {
            "/api/v1/client/update" -> 200 to update(r, field(body, "versionCode")?.toIntOrNull() ?: 0)
            "/api/v1/client/releases" -> 200 to releases(r)
            "/api/v1/client/status", "/api/v1/client/nodes", "/api/v1/client/activate" -> {
                val plan = plans[key]
                when {
                    plan == null -> 403 to fail("unknown-key", "Ключ не найден")
                    path.endsWith("/status") -> 200 to status(key, plan)
                    !plan.active -> 403 to fail("inactive-subscription", "")
                    path.endsWith("/nodes") -> 200 to nodes()
                    else -> activate(key, plan, body)
                }
            }
            else -> 404 to fail("not-found", "")
        }
        val bytes = answer.toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private fun status(key: String, plan: Plan) = json("ok" to true, "subscription" to mapOf(
        "planTitle" to plan.title, "expiresAt" to plan.expiresAt, "devices" to devices.getValue(key).size,
        "deviceLimit" to plan.deviceLimit, "maxMbit" to 100, "trafficUsedBytes" to 0L, "trafficLimitBytes" to null,
    ))

    private fun nodes() = json("ok" to true, "nodes" to nodes.map { n ->
        mapOf("id" to n.id, "title" to n.title, "country" to n.country, "host" to "127.0.0.1", "port" to n.port,
            "premium" to n.premium, "maintenance" to false, "load" to devices.values.sumOf { d -> d.values.count { it.node == n.id } })
    })

    private fun activate(key: String, plan: Plan, body: String): Pair<Int, String> {
        val id = field(body, "device_id") ?: return 400 to fail("bad-request", "Нет device_id")
        val own = devices.getValue(key)
        // Узел из запроса, иначе прежний узел устройства, иначе первый.
        val wanted = field(body, "node_id") ?: own[id]?.node ?: nodes.first().id
        val node = nodes.firstOrNull { it.id == wanted } ?: return 404 to fail("unknown-node", "Узел не найден")
        // Одно устройство — один адрес; новое устройство сверх лимита получает 409 без текста.
        val bound = own[id] ?: run {
            if (own.size >= plan.deviceLimit) return 409 to fail("device-limit", "")
            Bound("10.8.0.${nextHost++}", field(body, "device_name").orEmpty(), node.id).also { own[id] = it }
        }
        bound.node = node.id
        val config = """
            |[Interface]
            |PrivateKey = ${key32("device:$key:$id")}
            |Address = ${bound.address}/32
            |DNS = 10.8.0.1
            |MTU = 1280
            |Jc = 4
            |Jmin = 40
            |Jmax = 70
            |S1 = 0
            |S2 = 0
            |H1 = 1
            |H2 = 2
            |H3 = 3
            |H4 = 4
            |
            |[Peer]
            |PublicKey = ${key32("node:${node.id}")}
            |Endpoint = 127.0.0.1:${node.port}
            |AllowedIPs = 0.0.0.0/0, ::/0
            |PersistentKeepalive = 25
            |""".trimMargin()
        return 200 to json("ok" to true, "config" to config, "device" to mapOf("id" to id, "name" to bound.name),
            "node" to mapOf("id" to node.id, "country" to node.country, "title" to node.title))
    }

    private fun update(r: Release?, versionCode: Int) = json("ok" to true, "update" to r?.takeIf { it.versionCode > versionCode }?.let {
        mapOf("version" to it.version, "versionCode" to it.versionCode, "url" to "$url/download/${fileName(it)}",
            "fileName" to fileName(it), "sha256" to it.sha256, "sizeBytes" to it.apk.size.toLong(), "notes" to it.notes,
            "mandatory" to it.mandatory, "beta" to it.beta)
    })

    private fun releases(r: Release?) = json("ok" to true, "channel" to if (r?.beta == true) "beta" else "stable",
        "releases" to listOfNotNull(r).map {
            mapOf("version" to it.version, "channel" to if (it.beta) "beta" else "stable", "notes" to it.notes, "publishedAt" to "2025-01-15")
        })

    private fun fileName(r: Release) = "vpn-${r.version}.apk"

    private fun fail(code: String, error: String) = json("ok" to false, "code" to code, "error" to error)

    companion object {
        /** Активная подписка, лимит 10 устройств. */
        const val KEY = "NFVPN-A1B2C-3D4E5-F6A7B-8C9D0-E1F2A-3B4C5-D6E7F-8A9B0"
        /** Подписка закончилась: status отвечает, nodes и activate — inactive-subscription. */
        const val INACTIVE_KEY = "NFVPN-0F0F0-0F0F0-0F0F0-0F0F0-0F0F0-0F0F0-0F0F0-0F0F0"
        /** Лимит в одно устройство уже занят: activate нового устройства — 409. */
        const val FULL_KEY = "NFVPN-FFFFF-EEEEE-DDDDD-CCCCC-BBBBB-AAAAA-99999-88888"

        private fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }
        private fun key32(seed: String) =
            Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(seed.toByteArray()))

        /** Строковое или числовое поле плоского JSON-запроса. */
        private fun field(body: String, name: String): String? =
            Regex("\"$name\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|(-?\\d+))").find(body)?.let { m ->
                m.groupValues[2].ifEmpty { m.groupValues[1].replace(Regex("\\\\(.)")) { it.groupValues[1] } }
            }

        private fun json(vararg pairs: Pair<String, Any?>) = value(mapOf(*pairs))

        private fun value(v: Any?): String = when (v) {
            null -> "null"
            is String -> "\"" + v.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\""
            is Map<*, *> -> v.entries.joinToString(",", "{", "}") { value(it.key) + ":" + value(it.value) }
            is List<*> -> v.joinToString(",", "[", "]") { value(it) }
            else -> v.toString()
        }
    }
}
