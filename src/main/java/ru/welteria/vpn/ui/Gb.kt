package ru.welteria.vpn.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

import ru.welteria.vpn.PixelApp
import ru.welteria.vpn.data.Store

/**
 * Тема «глобус»: восстановление из [Store] ([restore]), включение ([enable]) и выключение ([disable]).
 */
object Gb {
    /** Значение темы в [Store]. */
    const val THEME = "globe"

    private val onState = mutableStateOf(false)

    /** Показана ли карта. */
    private val mapState = mutableStateOf(false)
    var map: Boolean
        get() = mapState.value
        set(value) { mapState.value = value }

    /**
     * The store is looked up on the application instance at each access, so it is never cached
     * here.
     */
    private val store get() = PixelApp.instance.store

    val on: Boolean get() = onState.value

    /** Восстанавливает состояние из сохранённой темы. */
    fun restore() {
        // Any other saved theme value, including an empty one, leaves the theme off without
        // touching the palette.
        onState.value = store.theme == THEME
        if (onState.value) Tty.palette = TTY_ORBITAL
    }

    /** Включает тему, скрывает карту и ставит орбитальную палитру. */
    fun enable() {
        // The early return keeps a repeat call from hiding an open map and rewriting the store.
        if (onState.value) return
        onState.value = true
        mapState.value = false
        store.theme = THEME
        Tty.palette = TTY_ORBITAL
    }

    /** Выключает тему и сбрасывает сохранённое значение. */
    fun disable() {
        // This runs even when the theme is already off, and clears the saved theme every time.
        onState.value = false
        mapState.value = false
        store.theme = ""
        Tty.use(false)
    }
}
