/*
 * Keeps the connect-sound switch and volume of three themes in Compose state maps, so readers
 * recompose on change, and mirrors each write to the store. Call restore before reading, or on and
 * volume return their defaults of true and 0.8. level scales a base loudness by volume / 0.8, so
 * the default volume gives base back, and base 0.5 at volume 0.4 gives 0.25.
 */
package ru.welteria.vpn.ui

import androidx.compose.runtime.mutableStateMapOf
import ru.welteria.vpn.PixelApp

/**
 * Звук подключения тем cicada / cyber / smesh: включён ли и громкость. Сохраняется в
 * [ru.welteria.vpn.data.Store.connectOn] / [ru.welteria.vpn.data.Store.connectVolume].
 */
object ThemeConnect {
    /**
     * restore loads only these ids. Any other theme id reads the defaults until it is set.
     */
    private val themes = listOf("cicada", "cyber", "smesh")
    private val onState = mutableStateMapOf<String, Boolean>()
    private val volumeState = mutableStateMapOf<String, Float>()
    private val store get() = PixelApp.instance.store

    fun restore() {
        for (id in themes) {
            onState[id] = store.connectOn(id)
            volumeState[id] = store.connectVolume(id)
        }
    }

    fun on(theme: String): Boolean = onState[theme] ?: true
    fun volume(theme: String): Float = volumeState[theme] ?: 0.8f

    fun setOn(theme: String, value: Boolean) {
        onState[theme] = value
        store.setConnectOn(theme, value)
    }

    fun setVolume(theme: String, value: Float) {
        volumeState[theme] = value.coerceIn(0f, 1f)
        store.setConnectVolume(theme, value)
    }

    /** Громкость звука подключения: base при громкости по умолчанию 0.8; 0 — молчать. */
    fun level(theme: String, base: Float): Float =
        if (!NfSound.on || !on(theme)) 0f else (base * volume(theme) / 0.8f).coerceIn(0f, 1f)
}
