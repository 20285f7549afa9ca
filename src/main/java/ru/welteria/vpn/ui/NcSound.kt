/*
 * Plays one pack sound by name, creating a new MediaPlayer for each call. It returns silently when
 * NfSound.on is false or the current pack has no sound with that name.
 */
package ru.welteria.vpn.ui

import android.content.Context
import android.media.MediaPlayer
import android.util.Log

/** Проигрывание короткого звука пака по имени, громкость 0..1. */
object NcSound {
    fun play(context: Context, name: String, volume: Float = 0.8f) {
        if (!NfSound.on) return
        val file = Nc.theme?.sounds?.get(name) ?: return
        val mp = MediaPlayer()
        runCatching {
            mp.setDataSource(file.path)
            mp.setVolume(volume, volume)
            // Each player releases itself on completion or error; a failure during setup releases
            // it in onFailure instead.
            mp.setOnCompletionListener { it.release() }
            mp.setOnErrorListener { p, _, _ -> p.release(); true }
            mp.prepare()
            mp.start()
        }.onFailure { mp.release(); Log.w("NcTheme", "звук $name: ${it.message}") }
    }
}
