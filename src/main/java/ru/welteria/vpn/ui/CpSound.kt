/*
 * Plays short interface sounds from raw resources through a fresh MediaPlayer per call, and only
 * while NfSound.on is set.
 */
package ru.welteria.vpn.ui

import android.content.Context
import android.media.MediaPlayer

import ru.welteria.vpn.R

/**
 * Короткие звуки интерфейса; играют только при включённом [NfSound.on].
 */
object CpSound {

    /** Звук подключения. */
    fun connect(context: Context, volume: Float = 0.85f) = play(context, R.raw.cp_connect, volume)

    /** Звук голоса. */
    fun voice(context: Context) = play(context, R.raw.cp_voice, 0.8f)

    private fun play(context: Context, res: Int, volume: Float) {
        if (!NfSound.on) return
        try {
            // MediaPlayer.create returns null when the resource cannot be prepared, and then
            // nothing plays.
            val mp = MediaPlayer.create(context.applicationContext, res) ?: return
            mp.setVolume(volume, volume)
            // No reference to the player is kept after play returns, so it releases itself once
            // playback finishes.
            mp.setOnCompletionListener { runCatching { mp.release() } }
            mp.start()
        } catch (_: Throwable) { /* ошибки воспроизведения игнорируются */ }
    }
}
