/*
 * Keeps whether the cyber theme is on and whether its switch-on rite runs as Compose state,
 * persisting the choice in the store's theme. restore reads it back, beginRite enables it with the
 * hero palette, and finishRite ends the rite with CpSound.voice.
 */
package ru.welteria.vpn.ui

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import ru.welteria.vpn.PixelApp
import ru.welteria.vpn.data.Store

object Cp {
    const val THEME = "cyber"
    val hero: CpHero get() = CP_HERO
    private val onState = mutableStateOf(false)
    private val riteState = mutableStateOf(false)
    val on: Boolean get() = onState.value
    val riteRunning: Boolean get() = riteState.value
    private val store: Store get() = PixelApp.instance.store

    fun restore() {
        onState.value = store.theme == THEME
        if (on) Tty.palette = hero.palette
    }

    fun beginRite() {
        // A second start is ignored while a rite runs or the theme is already on.
        if (riteRunning || on) return
        riteState.value = true
        onState.value = true
        store.theme = THEME
        Tty.palette = hero.palette
    }

    fun finishRite(context: Context) {
        if (!riteRunning) return
        riteState.value = false
        CpSound.voice(context)
    }

    fun disable() {
        onState.value = false
        riteState.value = false
        store.theme = ""
        Tty.use(false)
    }
}
