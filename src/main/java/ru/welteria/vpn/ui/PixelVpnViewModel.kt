/*
 * Holds the Compose-observable state for the VPN screens: navigation section and page, server
 * search, favorites, recents, settings, live traffic speed and per-node pings. Preference fields
 * start from the app Store, and each setter writes its new value back to it. Ping results feed
 * nodeCost, which bestNodeId and moveTarget use to choose a server. monitor runs a 15-second ping
 * loop, and sample must be called repeatedly with a running traffic total to derive speed.
 */
package ru.welteria.vpn.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import java.net.InetSocketAddress
import java.net.Socket

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import ru.welteria.vpn.PixelApp
import ru.welteria.vpn.data.Store
import ru.welteria.vpn.net.VpnNode

class PixelVpnViewModel : ViewModel() {
    private val store: Store get() = PixelApp.instance.store
    var section by mutableStateOf(PixelSection.VPN); private set
    var page by mutableStateOf(PixelPage.HOME); private set
    var pings by mutableStateOf<Map<String, Int?>>(emptyMap()); private set
    var query by mutableStateOf("")
    var tab by mutableStateOf(ServerTab.ALL)
    var favorites by mutableStateOf(store.favorites); private set
    var recents by mutableStateOf(store.recents); private set
    var autoConnect by mutableStateOf(store.autoConnect); private set
    var advanced by mutableStateOf(store.advanced); private set
    var speed by mutableStateOf(0L); private set
    var samples by mutableStateOf<List<Float>>(emptyList()); private set
    private var nodeSignature = ""
    private var pingJob: Job? = null
    private var lastTotal = 0L
    private var lastAt = 0L
    var refreshedAt by mutableLongStateOf(0L); private set

    fun noteRefresh() { refreshedAt = System.currentTimeMillis() }
    fun selectSection(value: PixelSection) { section = value }
    fun open(value: PixelPage) { page = value }
    /**
     * Turning advanced mode off while on the servers page also returns to the home page.
     */
    fun applyAdvanced(value: Boolean) { advanced = value; store.advanced = value; if (!value && page == PixelPage.SERVERS) page = PixelPage.HOME }
    // Nodes without a measured ping rank behind every measured one; unknown load counts as 45.
    fun nodeCost(node: VpnNode): Int = if (node.maintenance) Int.MAX_VALUE else (pings[node.id] ?: 0).let { ping -> if (ping <= 0) (node.load ?: 45) + 100_000 else ping + (node.load ?: 45) * 2 }
    /**
     * Maintenance nodes are skipped; if every node is in maintenance the first node's id is still
     * returned, and an empty list gives an empty string.
     */
    fun bestNodeId(nodes: List<VpnNode>) = nodes.filter { nodeCost(it) < Int.MAX_VALUE }.minByOrNull { nodeCost(it) }?.id ?: nodes.firstOrNull()?.id.orEmpty()
    fun moveTarget(nodes: List<VpnNode>, currentId: String, connected: Boolean): String {
        // An empty result means stay on the current node; advanced mode never switches
        // automatically.
        if (advanced || nodes.isEmpty()) return ""
        val best = bestNodeId(nodes)
        if (best.isBlank() || best == currentId) return ""
        val current = nodes.firstOrNull { it.id == currentId }
        // A healthy current node is only left while disconnected and when the best one is at least 15% cheaper.
        return if (current == null || current.maintenance || (!connected && nodeCost(nodes.first { it.id == best }) < nodeCost(current) * 0.85)) best else ""
    }
    fun toggleFavorite(nodeId: String) { favorites = if (nodeId in favorites) favorites - nodeId else favorites + nodeId; store.favorites = favorites }
    /**
     * Newest first, without duplicates, capped at eight entries.
     */
    fun noteVisit(nodeId: String) { if (nodeId.isBlank()) return; recents = (listOf(nodeId) + recents.filterNot { it == nodeId }).take(8); store.recents = recents }
    fun changeAutoConnect(value: Boolean) { autoConnect = value; store.autoConnect = value }
    fun sample(total: Long, connected: Boolean) {
        val now = System.currentTimeMillis()
        if (!connected) { lastTotal = 0; lastAt = 0; speed = 0; if (samples.isNotEmpty()) samples = emptyList(); return }
        // A drop in total only resets the baseline. Example: 300,000 more over 1,500 ms gives
        // 200,000 per second; the graph keeps the last 48 values.
        if (lastAt != 0L && total >= lastTotal) { speed = ((total - lastTotal) * 1000 / (now - lastAt).coerceAtLeast(1)); samples = (samples + speed.toFloat()).takeLast(48) }
        lastTotal = total; lastAt = now
    }

    fun monitor(nodes: List<VpnNode>, serverProbe: suspend (String) -> Int?) {
        val signature = nodes.joinToString("|") { "${it.id}:${it.host}:${it.port}" }
        // The same ids, hosts and ports in the same order keep the running loop; any change
        // cancels it and starts a new one.
        if (signature == nodeSignature) return
        nodeSignature = signature
        pingJob?.cancel()
        pingJob = viewModelScope.launch {
            while (isActive) {
                // Each node is probed in its own child coroutine, so a slow host does not hold up
                // the others; serverProbe runs only when both local measurements fail, and entries
                // for removed nodes stay in pings.
                nodes.forEach { node -> launch { val value = measurePing(node) ?: serverProbe(node.id); pings = pings + (node.id to value) } }
                delay(15_000)
            }
        }
    }

    // ICMP ping first; falls back to timing a TCP connect on port 443.
    private suspend fun measurePing(node: VpnNode): Int? = withContext(Dispatchers.IO) {
        runCatching<Int?> {
            val process = ProcessBuilder("/system/bin/ping", "-c", "1", "-W", "2", node.host).redirectErrorStream(true).start()
            val output = process.inputStream.bufferedReader().use { it.readText() }
            process.waitFor()
            // Output such as time=23.7 yields 23; no match gives null and falls through to the TCP
            // check.
            Regex("time[=<]([0-9.]+)").find(output)?.groupValues?.get(1)?.toDouble()?.toInt()
        }.getOrNull() ?: runCatching {
            // Timed from here, so only the TCP connect counts, not the failed ping process.
            val started = System.nanoTime()
            Socket().use { it.connect(InetSocketAddress(node.host, 443), 1_800) }
            ((System.nanoTime() - started) / 1_000_000).toInt()
        }.getOrNull()
    }
}
