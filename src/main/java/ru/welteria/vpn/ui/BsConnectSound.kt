package ru.welteria.vpn.ui

import android.content.Context
import android.media.MediaPlayer
import androidx.compose.runtime.mutableStateOf
import ru.welteria.vpn.PixelApp
import ru.welteria.vpn.R

/** Настройки звука подключения: включён ли (по умолчанию вкл.) и громкость. Синглтон;
 *  сохраняется в [Store.bsConnect] / [Store.bsConnectVolume]. */
object BsConnectSound {
    private val onState = mutableStateOf(true)
    private val volumeState = mutableStateOf(0.8f)

    val on: Boolean get() = onState.value
    val volume: Float get() = volumeState.value

    /**
     * Overwrites the in-memory defaults (on, 0.8) with the saved values; call it before the first
     * read.
     */
    fun restore() {
        val s = PixelApp.instance.store
        onState.value = s.bsConnect
        volumeState.value = s.bsConnectVolume
    }

    fun setOn(value: Boolean) {
        onState.value = value
        PixelApp.instance.store.bsConnect = value
    }

    fun setVolume(value: Float) {
        // The value is clamped to 0..1 before it is stored, so the store never holds an
        // out-of-range level.
        volumeState.value = value.coerceIn(0f, 1f)
        PixelApp.instance.store.bsConnectVolume = volumeState.value
    }

    /** Проиграть звук с текущей громкостью — только если включён и этот звук, и [NfSound]. */
    fun play(context: Context) {
        // Both the own switch and the global NfSound switch must be on; either one off mutes this
        // sound.
        if (!on || !NfSound.on) return
        val v = volume
        try {
            // MediaPlayer.create returns null when the resource can't be prepared; then nothing
            // plays. The application context keeps the player from holding an Activity.
            val mp = MediaPlayer.create(context.applicationContext, R.raw.bs_connect) ?: return
            mp.setVolume(v, v)
            // Each call makes its own player, and it is released only when playback completes; a
            // release failure is swallowed.
            mp.setOnCompletionListener { runCatching { it.release() } }
            mp.start()
        } catch (_: Throwable) {
            // ошибки проигрывания игнорируются
        }
    }
}
