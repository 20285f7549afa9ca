/*
 * Plays the looping Berserk background track through one shared MediaPlayer, which start creates
 * and stop releases. volume and fadeTo only adjust the player that exists at the time. fadeTo
 * ramps the level on a daemon thread and interrupts any earlier ramp first.
 */
package ru.welteria.vpn.ui

import android.content.Context
import android.media.MediaPlayer

import ru.welteria.vpn.R

// фоновая музыка темы Berserk.
object BsAmbient {
    private var player: MediaPlayer? = null
    private var fade: Thread? = null

    // если уже играет — не пересоздавать.
    fun start(context: Context, volume: Float) {
        // при выключенном звуке ambient не запускается
        if (!NfSound.on) return
        // An existing player is reused: its volume is updated and it is resumed only if it is not
        // already playing.
        if (player != null) { volume(volume); runCatching { if (player?.isPlaying != true) player?.start() }; return }
        runCatching {
            player = MediaPlayer.create(context.applicationContext, R.raw.bs_ambient)?.apply {
                isLooping = true
                setVolume(volume, volume)
                start()
            }
        }
    }

    fun volume(value: Float) {
        val v = value.coerceIn(0f, 1f)
        runCatching { player?.setVolume(v, v) }
    }

    // плавный подъём громкости до target за millis, в 40 шагов.
    fun fadeTo(target: Float, millis: Long) {
        fade?.interrupt()
        fade = Thread {
            // An interrupt during sleep is caught here and ends the ramp.
            runCatching {
                val steps = 40
                // Integer division: 2600 ms gives 65 ms per step, and step i sets target*i/40.
                val dt = millis / steps
                for (i in 1..steps) {
                    Thread.sleep(dt)
                    volume(target * i / steps)
                }
            }
        }.apply { isDaemon = true; start() }
    }

    fun stop() {
        fade?.interrupt()
        fade = null
        runCatching { player?.stop(); player?.release() }
        // Clearing the player makes the next start create a new one.
        player = null
    }
}
