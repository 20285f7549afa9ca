package ru.welteria.vpn.ui

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

import ru.welteria.vpn.PixelApp

// тема Berserk: включение, ambient-музыка и её громкость.
object Bs {
    const val THEME = "berserk"

    /**
     * Compose state, so UI reading these values recomposes on change.
     */
    private val onState = mutableStateOf(false)
    private val ambientState = mutableStateOf(true)
    private val volumeState = mutableStateOf(0.55f)

    // идёт ритуал включения темы; в store не сохраняется.
    private val riteState = mutableStateOf(false)

    val on: Boolean get() = onState.value
    val ambient: Boolean get() = ambientState.value
    val volume: Float get() = volumeState.value
    val riteRunning: Boolean get() = riteState.value

    private val store get() = PixelApp.instance.store

    // восстановление состояния из store; ambient запускается, если тема и музыка включены.
    fun restore(context: Context) {
        // The theme counts as on only when the saved theme is exactly THEME.
        onState.value = store.theme == THEME
        ambientState.value = store.ambient
        volumeState.value = store.ambientVolume
        BsConnectSound.restore()
        Tty.use(on)
        if (on && ambient) BsAmbient.start(context, volume)
    }

    // ритуал: тема и ambient включаются сразу, музыка стартует в finishRite.
    fun beginRite(context: Context) {
        // Repeated calls while the rite runs or the theme is already on are ignored.
        if (riteRunning || on) return
        riteState.value = true
        onState.value = true
        ambientState.value = true
        store.theme = THEME
        // Ambient is forced on and saved, but playback waits for finishRite.
        store.ambient = true
        Tty.use(true)
    }

    // ритуал доигран — ambient плавно поднимается до сохранённой громкости.
    fun finishRite(context: Context) {
        riteState.value = false
        if (ambient) {
            // Starts silent so the fade rises from 0 to the saved volume.
            BsAmbient.start(context, 0f)
            BsAmbient.fadeTo(volume, 2600)
        }
    }

    // включение/выключение
    fun setAmbient(context: Context, value: Boolean) {
        ambientState.value = value
        store.ambient = value
        if (value) BsAmbient.start(context, volume) else BsAmbient.stop()
    }

    fun setVolume(value: Float) {
        // Stored clamped to 0..1; 1.4 is kept as 1.0.
        volumeState.value = value.coerceIn(0f, 1f)
        store.ambientVolume = volumeState.value
        BsAmbient.volume(volumeState.value)
    }

    // выключение темы
    fun disable() {
        onState.value = false
        riteState.value = false
        store.theme = ""
        Tty.use(false)
        // Stops playback, but the saved ambient preference is left as it was.
        BsAmbient.stop()
    }
}
