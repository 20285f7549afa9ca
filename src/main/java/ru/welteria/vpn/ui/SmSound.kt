package ru.welteria.vpn.ui

import android.media.AudioFormat
import android.media.AudioTrack
import kotlin.math.PI
import kotlin.math.exp
import kotlin.math.sin

/**
 * Колокольчик темы «Смешарики» на подъём канала. Своего звукового файла у темы нет,
 * поэтому звон синтезируется; играет только при включённом [NfSound.on].
 */
object SmSound {
    /**
     * Sample rate in Hz for a mono 16-bit clip.
     */
    private const val RATE = 22050

    fun chime(level: Float) {
        // No track is built when sound is off or the level is zero or below.
        if (!NfSound.on || level <= 0f) return
        runCatching {
            // Two partials with an exponential decay, 0.9 s.
            val n = RATE * 9 / 10
            val pcm = ShortArray(n) { i ->
                val t = i.toDouble() / RATE
                // The second partial is exactly one octave up. The peak is 0.6 + 0.25 = 0.85, so
                // scaling by Short.MAX_VALUE can't overflow. At 0.9 s the envelope is about 0.007.
                val v = (sin(2 * PI * 1318.5 * t) * 0.6 + sin(2 * PI * 2637.0 * t) * 0.25) * exp(-t * 5.5)
                (v * Short.MAX_VALUE).toInt().toShort()
            }
            // Static mode holds the whole clip in the buffer, at two bytes per 16-bit sample: n *
            // 2.
            val track = AudioTrack.Builder()
                .setAudioFormat(
                    AudioFormat.Builder().setSampleRate(RATE)
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build()
                )
                .setTransferMode(AudioTrack.MODE_STATIC)
                .setBufferSizeInBytes(n * 2)
                .build()
            // In static mode the data must be written before play.
            track.write(pcm, 0, n)
            track.setVolume(level.coerceIn(0f, 1f))
            // The track frees itself once the last frame has played.
            track.setNotificationMarkerPosition(n)
            track.setPlaybackPositionUpdateListener(object : AudioTrack.OnPlaybackPositionUpdateListener {
                override fun onMarkerReached(t: AudioTrack) { runCatching { t.release() } }
                override fun onPeriodicNotification(t: AudioTrack) {}
            })
            track.play()
        }
    }
}
