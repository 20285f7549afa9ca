/*
 * Holds process-wide Compose state for the CICADA mode: whether it is on, whether the rite or the
 * boot phase after it is running, and the sound and music settings. Each setting is mirrored into
 * Store. restore() rebuilds this state from Store at startup. The expected order of calls is
 * beginRite() or replay(), then finishRite(), then finishBoot(). The setters write both the state
 * and Store, and clamp volumes to 0..1. disable() clears every flag and the theme, silences
 * CcMusic and CcSound, resets the other effects and brings back the monospace font.
 */
package ru.welteria.vpn.ui

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.text.font.FontFamily
import ru.welteria.vpn.PixelApp
import ru.welteria.vpn.data.Store

/**
 * Режим «CICADA»: тема, ритуал включения, звук и музыка режима.
 * Состояние — синглтон на процесс, настройки хранятся в [Store].
 */
object Cc {
    const val THEME = "cicada"

    /**
     * Only restore(), beginRite() and disable() change this, so it tracks whether Store.theme
     * equals THEME.
     */
    private val onState = mutableStateOf(false)
    private val riteState = mutableStateOf(false)
    private val bootState = mutableStateOf(false)

    private val soundState = mutableStateOf(true)
    private val volumeState = mutableStateOf(0.8f)
    private val musicState = mutableStateOf(true)
    private val musicVolumeState = mutableStateOf(0.35f)

    val on: Boolean get() = onState.value
    val riteRunning: Boolean get() = riteState.value
    val booting: Boolean get() = bootState.value

    /** Звук режима; при выключении глушит голос [CcSound]. */
    val sound: Boolean get() = soundState.value
    val volume: Float get() = volumeState.value
    val music: Boolean get() = musicState.value
    val musicVolume: Float get() = musicVolumeState.value

    private val store: Store get() = PixelApp.instance.store

    /** Поднять режим из настроек при старте. */
    fun restore() {
        onState.value = store.theme == THEME
        soundState.value = store.ccSound
        volumeState.value = store.ccVolume
        musicState.value = store.ccMusic
        musicVolumeState.value = store.ccMusicVolume
        if (on) dress()
    }

    /** Палитра и шрифты CICADA. */
    private fun dress() {
        Tty.palette = TTY_CICADA
        TtyType.family = CcSans
        TtyType.display = CcMata
    }

    /** Запустить ритуал и включить режим, если он ещё не включён. */
    fun beginRite() {
        // When the mode is already on, this does nothing; replay() is the way to run the rite
        // again.
        if (riteRunning || on) return
        riteState.value = true
        onState.value = true
        store.theme = THEME
        dress()
    }

    /** Повторить ритуал в уже включённом режиме. */
    fun replay() {
        // Replay needs the mode on and neither phase running. It stops music and voice first, and
        // leaves theme and fonts alone because they are already applied.
        if (!on || riteRunning || booting) return
        CcMusic.stop()
        CcSound.stopVoice()
        riteState.value = true
    }

    fun finishRite() {
        // Hands over from rite to boot: booting stays true until finishBoot() is called.
        riteState.value = false
        bootState.value = true
    }

    fun finishBoot() {
        bootState.value = false
    }

    fun setSound(value: Boolean) {
        soundState.value = value
        store.ccSound = value
        if (!value) CcSound.stopVoice()
    }

    fun setVolume(value: Float) {
        // For example, 1.3 becomes 1.0, and the clamped value is what reaches Store.
        volumeState.value = value.coerceIn(0f, 1f)
        store.ccVolume = volumeState.value
    }

    fun setMusic(value: Boolean) {
        musicState.value = value
        store.ccMusic = value
        if (!value) CcMusic.stop()
    }

    fun setMusicVolume(value: Float) {
        musicVolumeState.value = value.coerceIn(0f, 1f)
        store.ccMusicVolume = musicVolumeState.value
        // The new level is applied to CcMusic after it is saved.
        CcMusic.applyLevel()
    }

    /** Выключить режим и вернуть обычный вид. */
    fun disable() {
        onState.value = false
        riteState.value = false
        bootState.value = false
        // Any theme other than THEME keeps restore() from turning the mode back on at the next
        // start.
        store.theme = ""
        CcMusic.stop()
        CcSound.stopVoice()
        CcLive.reset()
        CcWipe.clear()
        CcFx.calm()
        TtyType.family = FontFamily.Monospace
        TtyType.display = null
        Tty.use(false)
    }
}
