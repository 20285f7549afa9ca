/*
 * Holds one snapshot of everything the home screen shows: account and subscription, connection and
 * loading flags, the selected node among the node list, traffic, an error message and split-tunnel
 * settings.
 */
package ru.welteria.vpn.ui

import ru.welteria.vpn.net.AccountProfile
import ru.welteria.vpn.net.Sub
import ru.welteria.vpn.net.VpnNode
import ru.welteria.vpn.vpn.Traffic

/**
 * The subscription, profile and error are nullable, so anything reading this state must handle
 * them being absent.
 */
data class HomeState(
    val nick: String,
    val sub: Sub?,
    val ready: Boolean,
    val connected: Boolean,
    val busy: Boolean,
    val nodeTitle: String,
    val currentNodeId: String,
    val nodes: List<VpnNode>,
    val profile: AccountProfile?,
    val address: String,
    val traffic: Traffic,
    val error: String?,
    val loading: Boolean,
    val splitEnabled: Boolean,
    val splitDomains: String,
    val splitApplications: Set<String>,
    val installedApps: List<InstalledApp>
)
