package ru.welteria.vpn.ui

import android.content.Context
import android.media.MediaPlayer

/**
 * Фоновая музыка темы. Мьютится тем же флагом, что и звуки.
 */
object NcMusic {

    private var player: MediaPlayer? = null
    private var playing: String? = null
    private var resumed = true

    /** Привести состояние плеера в соответствие с темой, флагом и видимостью окна. */
    fun refresh(context: Context) {
        val music = Nc.theme?.music
        val active = music != null && NfSound.on && resumed

        if (!active) {
            // With a theme that has music but is muted or in the background, the player is only
            // paused, so resuming continues from the same position.
            if (music == null) stop() else player?.let { if (it.isPlaying) it.pause() }
            return
        }
        val (file, volume) = music
        // The player is rebuilt only when the file path changes; if preparing fails, player stays
        // null while playing still holds the path, so that same file is not retried on later
        // calls.
        if (playing != file.path) {
            stop()
            val mp = MediaPlayer()
            player = runCatching {
                mp.apply {
                    setDataSource(file.path)
                    isLooping = true
                    setVolume(volume, volume)
                    prepare()
                }
            }.onFailure { mp.release() }.getOrNull()
            playing = file.path
        }
        player?.takeIf { !it.isPlaying }?.start()
    }

    /** Свернули окно — музыка встаёт, вернулись — продолжает с того же места. */
    fun lifecycle(context: Context, isResumed: Boolean) {
        resumed = isResumed
        refresh(context)
    }

    fun stop() {
        player?.run { runCatching { stop(); release() } }
        player = null
        playing = null
    }
}
