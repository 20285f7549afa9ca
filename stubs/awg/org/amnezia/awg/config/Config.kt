/*
 * STAND-IN for outside code: the AmneziaWG Android library's config parser (org.amnezia.awg), which
 * is not part of this project. It really parses wg-quick text: [Interface] (with AmneziaWG's
 * Jc/Jmin/Jmax/S1/S2/H1-H4 and ExcludedApplications) and [Peer] sections; a bad line throws.
 */
package org.amnezia.awg.config

import java.io.InputStream
import java.net.InetAddress
import java.util.Base64

/**
 * Keys, addresses and DNS entries stay as the text that was read, whereas the library's Interface
 * holds parsed key and address objects.
 */
class Interface(
    val privateKey: String,
    val addresses: List<String>,
    val dnsServers: List<String>,
    val excludedApplications: Set<String>,
    val mtu: Int?,
    /** Jc, Jmin, Jmax, S1, S2, H1-H4. */
    val obfuscation: Map<String, Long>,
)

class Peer(
    val publicKey: String,
    val presharedKey: String?,
    val endpoint: String?,
    val allowedIps: List<String>,
    val persistentKeepalive: Int?,
)

class Config(val `interface`: Interface, val peers: List<Peer>) {
    companion object {
        private val OBFUSCATION = listOf("jc", "jmin", "jmax", "s1", "s2", "h1", "h2", "h3", "h4")

        /**
         * Bad input throws IllegalArgumentException here, whereas the library's parse throws its
         * own checked BadConfigException.
         */
        @JvmStatic
        fun parse(stream: InputStream): Config {
            val sections = mutableListOf<Pair<String, MutableMap<String, MutableList<String>>>>()
            stream.bufferedReader(Charsets.UTF_8).readLines().forEachIndexed { i, raw ->
                val line = raw.substringBefore('#').trim()
                when {
                    line.isEmpty() -> Unit
                    line.startsWith("[") -> {
                        val name = line.removeSurrounding("[", "]").lowercase()
                        require(name == "interface" || name == "peer") { "line ${i + 1}: unknown section $line" }
                        sections += name to mutableMapOf()
                    }
                    else -> {
                        require('=' in line && sections.isNotEmpty()) { "line ${i + 1}: not key = value" }
                        // Повторённый ключ дописывает значения (несколько строк AllowedIPs).
                        sections.last().second.getOrPut(line.substringBefore('=').trim().lowercase()) { mutableListOf() } +=
                            line.substringAfter('=').split(',').map { it.trim() }.filter { it.isNotEmpty() }
                    }
                }
            }
            val iface = sections.filter { it.first == "interface" }.map { it.second }.singleOrNull()
                ?: throw IllegalArgumentException("exactly one [Interface] is needed")
            known(iface, listOf("privatekey", "address", "dns", "mtu", "listenport", "excludedapplications") + OBFUSCATION)
            val peers = sections.filter { it.first == "peer" }.map { (_, p) ->
                known(p, listOf("publickey", "presharedkey", "endpoint", "allowedips", "persistentkeepalive"))
                Peer(key(one(p, "publickey") ?: throw IllegalArgumentException("[Peer] without PublicKey")),
                    one(p, "presharedkey")?.let(::key),
                    one(p, "endpoint")?.also { require(Regex("^(\\[[0-9a-fA-F:.]+]|[^:\\[\\]]+):\\d{1,5}$").matches(it)) { "bad Endpoint $it" } },
                    p["allowedips"].orEmpty().map(::cidr),
                    one(p, "persistentkeepalive")?.let(::number)?.toInt())
            }
            return Config(Interface(
                key(one(iface, "privatekey") ?: throw IllegalArgumentException("[Interface] without PrivateKey")),
                iface["address"].orEmpty().map(::cidr),
                iface["dns"].orEmpty(),
                iface["excludedapplications"].orEmpty().toSet(),
                one(iface, "mtu")?.let(::number)?.toInt(),
                OBFUSCATION.mapNotNull { k -> one(iface, k)?.let { k to number(it) } }.toMap(),
            ), peers)
        }

        private fun known(section: Map<String, List<String>>, keys: List<String>) =
            section.keys.forEach { require(it in keys) { "unknown key $it" } }

        private fun one(section: Map<String, List<String>>, k: String) = section[k]?.singleOrNull()

        private fun number(v: String) = v.toLongOrNull()?.takeIf { it >= 0 } ?: throw IllegalArgumentException("bad number $v")

        private fun key(v: String) = v.also {
            require(runCatching { Base64.getDecoder().decode(it).size == 32 }.getOrDefault(false)) { "bad key" }
        }

        /** Адрес-литерал с необязательной длиной префикса; имена не резолвятся. */
        private fun cidr(v: String): String {
            val address = v.substringBefore('/')
            require(Regex("^[0-9.]+$|^[0-9a-fA-F:.]*:[0-9a-fA-F:.]*$").matches(address)) { "bad address $v" }
            val bits = runCatching { InetAddress.getByName(address).address.size * 8 }.getOrNull()
                ?: throw IllegalArgumentException("bad address $v")
            val prefix = if ('/' in v) v.substringAfter('/').toIntOrNull() else bits
            require(prefix != null && prefix in 0..bits) { "bad prefix $v" }
            return v
        }
    }
}
