/*
 * STAND-IN for outside code: the AmneziaWG Android library's userspace backend (org.amnezia.awg),
 * which is not part of this project. No packets move: it only keeps which tunnel is up with which
 * parsed config, reports that through the app's own Tunnel, and counts the handshakes a live peer
 * would make.
 */
package org.amnezia.awg.backend

import android.content.Context
import android.net.VpnService
import org.amnezia.awg.config.Config

class NoopTunnelActionHandler

class GoBackend(private val context: Context, @Suppress("UNUSED_PARAMETER") handler: NoopTunnelActionHandler) : Backend {
    private var current: Tunnel? = null
    private var upAt = 0L

    @Synchronized
    override fun setState(tunnel: Tunnel, state: Tunnel.State, config: Config?): Tunnel.State {
        if (state == Tunnel.State.UP) {
            requireNotNull(config) { "no config" }
            check(VpnService.prepare(context) == null) { "VPN not authorized" }
            current?.takeIf { it !== tunnel }?.let { down(it) }
            if (current == null) upAt = System.currentTimeMillis()
            current = tunnel
            running = config
            tunnel.onStateChange(Tunnel.State.UP)
        } else if (current === tunnel) {
            down(tunnel)
        }
        return getState(tunnel)
    }

    private fun down(tunnel: Tunnel) {
        current = null
        running = null
        tunnel.onStateChange(Tunnel.State.DOWN)
    }

    @Synchronized
    override fun getState(tunnel: Tunnel) = if (current === tunnel) Tunnel.State.UP else Tunnel.State.DOWN

    /** Каждый пир рукопожимается при подъёме и далее раз в 120 с: 148 байт инициации наружу, 92 байта ответа внутрь. */
    @Synchronized
    override fun getStatistics(tunnel: Tunnel): Statistics {
        val config = running?.takeIf { current === tunnel } ?: return Statistics(emptyMap())
        // Counters here are computed from time since the tunnel came up, not from traffic. The
        // library reads real per-peer counters from the running tunnel.
        val rounds = 1 + (System.currentTimeMillis() - upAt) / 120_000L
        return Statistics(config.peers.associate { it.publicKey to PeerStats(92L * rounds, 148L * rounds, upAt + (rounds - 1) * 120_000L) })
    }

    companion object {
        /** Config of the tunnel that is up (what the device would be given), null while down; tests read it. */
        @Volatile var running: Config? = null
            private set
    }
}
