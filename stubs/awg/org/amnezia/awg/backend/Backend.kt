/*
 * STAND-IN for outside code: the AmneziaWG Android library (org.amnezia.awg), which is not part of
 * this project. Only the members the app calls.
 */
package org.amnezia.awg.backend

import org.amnezia.awg.config.Config

interface Backend {
    fun setState(tunnel: Tunnel, state: Tunnel.State, config: Config?): Tunnel.State
    fun getState(tunnel: Tunnel): Tunnel.State
    fun getStatistics(tunnel: Tunnel): Statistics
}

/** Счётчики пира: принятые и отправленные байты, последнее рукопожатие (epoch ms, 0 — не было). */
data class PeerStats(val rxBytes: Long, val txBytes: Long, val latestHandshakeEpochMillis: Long)

/** Статистика тоннеля по пирам; ключ пира — его PublicKey. */
class Statistics(private val peers: Map<String, PeerStats>) {
    fun peers(): Array<String> = peers.keys.toTypedArray()
    /**
     * Peers are keyed by String here; the library's Statistics uses its Key class.
     */
    fun peer(key: String): PeerStats? = peers[key]
    fun totalRx(): Long = peers.values.sumOf { it.rxBytes }
    fun totalTx(): Long = peers.values.sumOf { it.txBytes }
}
