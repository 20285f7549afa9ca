/*
 * Builds the activity's whole Compose screen from the activity's fields and the tunnel's state,
 * traffic and error flows. invoke first starts music and power sounds from the rite flags and
 * tunnel state changes. It then picks one main screen in a fixed order: a boot screen until
 * ttyBooted is set, then login, then home, whose callbacks write back to the activity and its
 * store. After that come the rite layer, the update banner or overlay, the layers used when Cc.on
 * is set, and a one-time sound prompt.
 */
package ru.welteria.vpn

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.amnezia.awg.backend.Tunnel
import ru.welteria.vpn.ui.Bs
import ru.welteria.vpn.ui.Cc
import ru.welteria.vpn.ui.CcBoot
import ru.welteria.vpn.ui.CcFxLayer
import ru.welteria.vpn.ui.CcMusicHost
import ru.welteria.vpn.ui.Cp
import ru.welteria.vpn.ui.HomeState
import ru.welteria.vpn.ui.NfSound
import ru.welteria.vpn.ui.Sm
import ru.welteria.vpn.ui.SoundAsk
import ru.welteria.vpn.ui.ThemeRiteLayer
import ru.welteria.vpn.ui.TtyBoot
import ru.welteria.vpn.ui.TtyHome
import ru.welteria.vpn.ui.TtyLogin
import ru.welteria.vpn.ui.TtyUpdateOverlay
import ru.welteria.vpn.ui.UpdateBanner
import ru.welteria.vpn.ui.UpdateStage

internal class MainActivityContent(private val activity: MainActivity) {

    @Composable
    operator fun invoke() {
        val a = activity
        val riteOn = Bs.riteRunning || Sm.riteRunning || Cc.riteRunning
        val cyberArmageddon = Cp.riteRunning
        // Keyed on both flags, so this runs only when one of them changes; the rite track wins
        // over cyber_armageddon, and when neither is set the music is stopped only if
        // MusicPrefs.on.
        LaunchedEffect(riteOn, cyberArmageddon) {
            if (riteOn) a.playMusic(R.raw.rite)
            else if (cyberArmageddon) a.playMusic(R.raw.cyber_armageddon)
            else if (MusicPrefs.on) a.stopMusic()
        }
        val vpn = a.app.tunnel.state.collectAsState()
        // Runs once per distinct tunnel state; upSeen makes power_off follow only a heard
        // power_on, so a first DOWN plays nothing, while UP then DOWN plays power_on and then
        // power_off.
        LaunchedEffect(vpn.value) {
            // Theme connect sounds follow every tunnel state change.
            a.handleTunnelState(vpn)
            // Every power sound is skipped while MusicPrefs.muted is set, so upSeen is
            // left as it was.
            if (MusicPrefs.muted) return@LaunchedEffect
            if (vpn.value == Tunnel.State.UP) { a.playMusic(R.raw.power_on, 0.45f); a.upSeen = true }
            else if (a.upSeen) {
                a.playMusic(R.raw.power_off, 0.7f)
                a.upSeen = false
            }
        }
        val traffic = a.app.tunnel.traffic.collectAsState()
        val vpnErr = a.app.tunnel.error.collectAsState()

        // Held only by remember, so it starts false again, and the boot screen replays, whenever
        // this composition is created anew.
        var ttyBooted by remember { mutableStateOf(false) }
        when {
            // Both boot screens finish by setting ttyBooted, which moves the when to login or
            // home.
            !ttyBooted && Cc.on -> CcBoot(a.loggedIn, vpn.value == Tunnel.State.UP) { ttyBooted = true }
            !ttyBooted -> TtyBoot { ttyBooted = true }
            // Home receives a fresh HomeState snapshot, and its error falls back to the tunnel
            // error only when a.error is null. The domain callback keeps the raw text but stores a
            // set split on commas, semicolons and newlines, so "a.ru; b.ru,\n" stores {a.ru,
            // b.ru}. The app callback adds a package if it is absent and removes it if present.
            !a.loggedIn -> TtyLogin(a.busy, a.error, a::signIn)
            else -> TtyHome(
                HomeState(
                    nick = a.nick, sub = a.sub, ready = a.ready, connected = vpn.value == Tunnel.State.UP,
                    busy = a.busy, nodeTitle = a.nodeTitle, currentNodeId = a.currentNodeId, nodes = a.nodes,
                    profile = null,
                    address = a.address, traffic = traffic.value, error = a.error ?: vpnErr.value,
                    loading = a.loading,
                    splitEnabled = a.splitEnabled, splitDomains = a.splitDomains,
                    splitApplications = a.splitApplications, installedApps = a.installedApps,
                ),
                a::togglePower, { a.refresh(true) }, a::signOut,
                { a.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(a.SUPPORT_URL))) },
                { a.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(a.CHANNEL_URL))) },
                { a.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(a.BOT_URL))) },
                { on -> a.splitEnabled = on; a.app.store.splitEnabled = on },
                { txt -> a.splitDomains = txt; a.app.store.splitDomains = txt.split(',', ';', '\n').map { it.trim() }.filter { it.isNotEmpty() }.toSet() },
                { pkg -> a.splitApplications = if (a.splitApplications.contains(pkg)) a.splitApplications - pkg else a.splitApplications + pkg; a.app.store.splitApplications = a.splitApplications },
                a::selectNode,
                { id -> a.pingSelectedNode(id) },
            )
        }

        // Berserk, Cyberpunk and Smesh rites cover the screen until they end or are skipped.
        ThemeRiteLayer()

        // the update banner and the sound prompt stay hidden while a rite or the Cicada boot plays
        val muted = riteOn || cyberArmageddon || Cc.booting

        // An offer shows as a banner only if it is optional, not yet opened or hidden, and boot
        // has finished.
        val banner = a.updateUi?.takeIf {
            it.stage == UpdateStage.OFFER && !it.mandatory && !a.updateOpen && !a.updateBannerHidden && ttyBooted && !muted
        }
        if (banner != null) {
            Box(Modifier.fillMaxSize().navigationBarsPadding().padding(bottom = 92.dp), contentAlignment = Alignment.BottomCenter) {
                UpdateBanner(banner.version, banner.beta, onOpen = { a.updateOpen = true }, onHide = { a.updateBannerHidden = true })
            }
        }
        a.updateUi?.let { u ->
            if (a.updateOpen || u.mandatory || u.stage != UpdateStage.OFFER)
                // Dismiss clears updateUi only for optional updates; for a mandatory one the
                // condition above still holds, so the overlay stays.
                TtyUpdateOverlay(u, onStart = a::startUpdate, onDismiss = { a.updateOpen = false; if (!u.mandatory) a.updateUi = null })
        }

        if (Cc.on) {
            // The host is given false until boot ends, while a Cc rite or boot runs, or while
            // NfSound.on is off.
            CcMusicHost(ttyBooted && !Cc.riteRunning && !Cc.booting && NfSound.on)
            CcFxLayer()
        }

        // The prompt appears only after boot and keeps showing while NfSound.asked is false.
        if (ttyBooted && !NfSound.asked && !muted) SoundAsk(onAnswer = { NfSound.answer(it) })
    }
}
