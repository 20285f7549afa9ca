package ru.welteria.vpn.vpn

import org.amnezia.awg.backend.Tunnel

/** Единственный тоннель приложения; смену состояния бэкенд сообщает через [onState]. */
class PixelTunnel(private val onState: (Tunnel.State) -> Unit) : Tunnel {
    override fun getName(): String = "pixel"
    override fun onStateChange(newState: Tunnel.State) = onState(newState)
}
