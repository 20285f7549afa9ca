/*
 * Runs one AmneziaWG tunnel through a lazily built GoBackend and publishes its state, traffic
 * counters and a readable error as StateFlows. Connect can first rewrite the config for split
 * tunnelling: it excludes chosen apps and carves the resolved addresses of chosen sites out of the
 * default routes. Both the tunnel callback and the suspend methods write the same flows and
 * connectedAtMillis. refreshTraffic uses that timestamp to decide when a missing handshake becomes
 * an error.
 */
package ru.welteria.vpn.vpn

import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.util.Log
import java.io.ByteArrayInputStream
import java.math.BigInteger
import java.net.InetAddress
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import org.amnezia.awg.backend.Backend
import org.amnezia.awg.backend.GoBackend
import org.amnezia.awg.backend.NoopTunnelActionHandler
import org.amnezia.awg.backend.Tunnel
import org.amnezia.awg.config.Config
import ru.welteria.vpn.data.Dbg
import ru.welteria.vpn.net.humanError
import ru.welteria.vpn.ui.t

class TunnelManager(private val context: Context) {

    private val backend: Backend by lazy { GoBackend(context, NoopTunnelActionHandler()) }
    /**
     * The callback records the connect time only while it is still 0, so it does not overwrite the
     * value connect already set. DOWN resets traffic and the timer.
     */
    private val tunnel = PixelTunnel { st ->
        _state.value = st
        if (st == Tunnel.State.UP && connectedAtMillis == 0L) connectedAtMillis = System.currentTimeMillis()
        if (st == Tunnel.State.DOWN) { _traffic.value = Traffic(); connectedAtMillis = 0L }
        // сервис уведомления следует за состоянием тоннеля
        NoticeService.sync(context, st == Tunnel.State.UP)
    }

    /**
     * VpnService.prepare returns null once the user has granted VPN consent, otherwise an Intent
     * to request it.
     */
    fun needsPermission(): Intent? = VpnService.prepare(context)

    private val _state = MutableStateFlow(Tunnel.State.DOWN)
    val state: StateFlow<Tunnel.State> = _state.asStateFlow()
    private val _traffic = MutableStateFlow(Traffic())
    val traffic: StateFlow<Traffic> = _traffic.asStateFlow()
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()
    private var connectedAtMillis = 0L
    /**
     * refreshTraffic compares against this exact string, so it only ever clears its own error and
     * leaves other errors in place.
     */
    private val handshakeError = t("Сервер не отвечает. Выберите другую локацию.")

    val connected: Boolean
        get() = _state.value == Tunnel.State.UP

    suspend fun connect(configText: String, splitEnabled: Boolean = false, domains: Set<String> = emptySet(),
                        applications: Set<String> = emptySet()): Unit = withContext(Dispatchers.IO) {
        _error.value = null
        try {
            // Split-config validation failures are thrown as IllegalStateException from check, and
            // the catch below turns them into the error flow.
            val text = prepareSplitConfig(configText, splitEnabled, domains, applications)
            val config = Config.parse(ByteArrayInputStream(text.toByteArray(Charsets.UTF_8)))
            backend.setState(tunnel, Tunnel.State.UP, config)
            // The state is read back from the backend instead of assumed to be UP.
            _state.value = backend.getState(tunnel)
            if (_state.value == Tunnel.State.UP) connectedAtMillis = System.currentTimeMillis()
        } catch (e: Throwable) {
            Log.w("НИИ ИЗНАНКА", t("не поднялся тоннель"), e); Dbg.error("tunnel", e); _error.value = humanError(e)
            _state.value = Tunnel.State.DOWN
        }
    }

    suspend fun disconnect(): Unit = withContext(Dispatchers.IO) {
        // A teardown failure is reported, but the local state is reset to DOWN regardless.
        try { backend.setState(tunnel, Tunnel.State.DOWN, null) } catch (e: Throwable) { Log.w("НИИ ИЗНАНКА", t("не опустился тоннель"), e); Dbg.error("tunnel", e); _error.value = humanError(e) }
        _state.value = Tunnel.State.DOWN
        _traffic.value = Traffic()
        connectedAtMillis = 0L
    }

    /**
     * Обновляет счётчики трафика и время последнего рукопожатия; если рукопожатия нет
     * дольше 35 секунд после подключения, показывает ошибку о недоступном сервере.
     */
    suspend fun refreshTraffic() = withContext(Dispatchers.IO) {
        if (_state.value != Tunnel.State.UP) return@withContext
        try {
            val stats = backend.getStatistics(tunnel)
            // Takes the newest handshake across all peers, or 0 when no peer has one.
            val latest = stats.peers().maxOfOrNull { stats.peer(it)?.latestHandshakeEpochMillis ?: 0L } ?: 0L
            _traffic.value = Traffic(stats.totalRx(), stats.totalTx(), latest)
            // A handshake counts as fresh for 180 seconds. Example: connected at T with no
            // handshake yet, polling at T+40s sets handshakeError, while polling at T+20s does
            // nothing.
            val fresh = latest > 0L && System.currentTimeMillis() - latest <= 180_000L
            if (fresh) {
                if (_error.value == handshakeError) _error.value = null
            } else if (connectedAtMillis > 0L && System.currentTimeMillis() - connectedAtMillis > 35_000L) {
                _error.value = handshakeError
            }
        } catch (_: Throwable) { /* статистика недоступна — пропускаем обновление */ }
    }

    /**
     * Failures come back inside the Result instead of being thrown.
     */
    suspend fun syncState(): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching { _state.value = backend.getState(tunnel) }
    }

    fun clearError() { _error.value = null }

    /**
     * Returns the config unchanged when split tunnelling is off; otherwise it requires at least
     * one site or app.
     */
    private fun prepareSplitConfig(source: String, enabled: Boolean, selectedDomains: Set<String>, selectedApps: Set<String>): String {
        if (!enabled) return source
        check(selectedDomains.isNotEmpty() || selectedApps.isNotEmpty()) {
            t("Выбери хотя бы один сайт или приложение для раздельного тоннеля")
        }
        var next = source

        val excludedApplications = selectedApps.map { it.trim() }.filter { it.isNotEmpty() }.distinct()
        if (excludedApplications.isNotEmpty()) {
            // Inserts the exclusion line only after the first bare [Interface] header; a config
            // without one is left as is.
            next = next.replaceFirst(Regex("(?m)^\\[Interface]\\s*$"), "[Interface]\nExcludedApplications = ${excludedApplications.joinToString(", ")}")
        }

        val addresses = selectedDomains.mapNotNull { domain ->
            domain.trim().lowercase()
                .removePrefix("https://").removePrefix("http://")
                .substringBefore('/').removePrefix("www.")
                .takeIf { it.isNotBlank() }
        }.flatMap { hostname ->
            runCatching { InetAddress.getAllByName(hostname).toList() }.getOrDefault(emptyList())
        }.distinctBy { it.address.toList() }
        // Fails only when sites were chosen but none of them resolved.
        check(selectedDomains.isEmpty() || addresses.isNotEmpty()) { t("Не удалось найти адреса выбранных сайтов") }
        if (addresses.isNotEmpty()) {
            val ipv4 = addresses.filter { it.address.size == 4 }.map { BigInteger(1, it.address) }.toSet()
            val ipv6 = addresses.filter { it.address.size == 16 }.map { BigInteger(1, it.address) }.toSet()
            // Rewrites every AllowedIPs line. Only the exact default routes are expanded, and
            // other CIDRs pass through unchanged. If no IPv6 addresses resolved, "::/0" stays as
            // it is.
            next = Regex("(?m)^AllowedIPs\\s*=.*$").replace(next) { match ->
                val allowed = match.value.substringAfter('=').split(',').map { it.trim() }.filter { it.isNotEmpty() }
                val isolated = buildList {
                    allowed.forEach { cidr ->
                        when (cidr) {
                            "0.0.0.0/0" -> addAll(addressComplement(32, ipv4))
                            "::/0", "0:0:0:0:0:0:0:0/0" -> addAll(addressComplement(128, ipv6))
                            else -> add(cidr)
                        }
                    }
                }
                "AllowedIPs = ${isolated.distinct().joinToString(", ")}"
            }
        }
        return next
    }

    private fun addressComplement(bits: Int, excluded: Set<BigInteger>): List<String> {
        if (excluded.isEmpty()) return listOf(if (bits == 32) "0.0.0.0/0" else "::/0")
        val result = mutableListOf<String>()
        fun walk(prefix: BigInteger, depth: Int, intersecting: List<BigInteger>) {
            if (intersecting.isEmpty()) {
                // Shifts the depth-bit prefix back to full width before formatting it.
                val address = toSizedBytes(prefix.shiftLeft(bits - depth), bits / 8)
                // substringBefore('%') strips any scope suffix from an IPv6 text form.
                result += "${InetAddress.getByAddress(address).hostAddress.substringBefore('%')}/$depth"
                return
            }
            if (depth == bits) return
            val shift = bits - depth - 1
            val (zeroSide, oneSide) = intersecting.partition { !it.testBit(shift) }
            walk(prefix.shiftLeft(1), depth + 1, zeroSide)
            walk(prefix.shiftLeft(1).or(BigInteger.ONE), depth + 1, oneSide)
        }
        walk(BigInteger.ZERO, 0, excluded.sorted())
        return result
    }

    private fun toSizedBytes(value: BigInteger, size: Int): ByteArray {
        var raw = value.toByteArray()
        if (raw.size > size) raw = raw.copyOfRange(raw.size - size, raw.size)
        return ByteArray(size - raw.size) + raw
    }

    companion object {
        /** Читаемое имя устройства: производитель, модель и версия Android, не длиннее 40 символов. */
        fun deviceName(): String {
            // Blank parts are skipped. If both are blank, the name starts with " (Android".
            val maker = listOf(Build.MANUFACTURER, Build.MODEL).filter { !it.isNullOrBlank() }.joinToString(" ")
                .replaceFirstChar { it.uppercase() }
            // The 40-character cut can also truncate the Android version.
            return "$maker (Android ${Build.VERSION.RELEASE})".take(40)
        }
    }
}
