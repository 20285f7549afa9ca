package ru.welteria.vpn.ui

/** Фаза оформления по состоянию экрана — один из ключей CC_STATE. */
fun ccPhase(s: HomeState): String = when {
    // The first match wins: running exfil and deploy runs outrank every connection state.
    CcLive.exfil != null -> "exfil"
    CcLive.deploy != null -> "deploy"
    CcBrain.switching -> "switch"
    s.connected && ccFresh(s) -> "live"
    // connected without a fresh handshake, or still connecting: the first packets are on their way
    s.connected || s.busy -> "link"
    s.sub != null && !s.sub.active -> "expired"
    !s.ready -> "noconf"
    else -> "open"
}

/** Свежая статистика: рукопожатие было и ему не больше 180 с, как в TunnelManager. */
fun ccFresh(s: HomeState): Boolean {
    val hs = s.traffic.handshake
    // A handshake of 0 means none yet. 180_000 ms is 3 minutes, so a handshake from 3 min 1 s ago
    // is stale.
    return hs > 0L && System.currentTimeMillis() - hs <= 180_000L
}
