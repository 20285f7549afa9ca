package ru.welteria.vpn.ui

import androidx.compose.runtime.mutableStateOf
import ru.welteria.vpn.PixelApp
import ru.welteria.vpn.data.Store

// тема «Смешарики»: ромашка и полянка; устроена как Cp.
object Sm {
    /**
     * Value written to store.theme. restore turns the theme on only when the stored value equals
     * this.
     */
    const val THEME = "smesh"
    private val onState = mutableStateOf(false)
    private val riteState = mutableStateOf(false)
    val on: Boolean get() = onState.value
    val riteRunning: Boolean get() = riteState.value
    private val store: Store get() = PixelApp.instance.store

    fun restore() {
        // The palette is set only when on, so the palette an earlier restore applied stays.
        onState.value = store.theme == THEME
        if (on) Tty.palette = TTY_SMESH
    }

    fun beginRite() {
        // A repeat call while the rite runs, or while the theme is already on, does nothing.
        if (riteRunning || on) return
        riteState.value = true
        onState.value = true
        store.theme = THEME
        Tty.palette = TTY_SMESH
    }

    /**
     * Only ends the rite; the theme stays on with its palette.
     */
    fun finishRite() {
        riteState.value = false
    }

    fun disable() {
        onState.value = false
        riteState.value = false
        // Clearing the stored theme keeps a later restore from turning it back on.
        store.theme = ""
        Tty.use(false)
    }
}
