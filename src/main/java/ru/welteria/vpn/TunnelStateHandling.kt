/*
 * Reacts to a tunnel state: Nc always learns whether the tunnel is UP, and on UP each theme whose
 * flag is on plays its connect sound.
 */
package ru.welteria.vpn

import org.amnezia.awg.backend.Tunnel

import ru.welteria.vpn.ui.Bs
import ru.welteria.vpn.ui.BsConnectSound
import ru.welteria.vpn.ui.Cp
import ru.welteria.vpn.ui.CpSound
import ru.welteria.vpn.ui.Nc
import ru.welteria.vpn.ui.Sm
import ru.welteria.vpn.ui.SmSound
import ru.welteria.vpn.ui.ThemeConnect

fun MainActivity.handleTunnelState(state: androidx.compose.runtime.State<Tunnel.State?>) {
    Nc.onTunnel(this, state.value == Tunnel.State.UP)
    if (state.value == Tunnel.State.UP && Cp.on) {
        // Only a positive level from ThemeConnect plays the sound; zero or less stays silent.
        val lvl = ThemeConnect.level("cyber", 0.85f)
        if (lvl > 0f) CpSound.connect(this, lvl)
    }

    if (state.value == Tunnel.State.UP && Sm.on) {
        val lvl = ThemeConnect.level("smesh", 1.0f)
        if (lvl > 0f) SmSound.chime(level = lvl)
    }
    // Unlike the two above, Bs plays without any level check.
    if (state.value == Tunnel.State.UP && Bs.on) {
        BsConnectSound.play(this)
    }
}
