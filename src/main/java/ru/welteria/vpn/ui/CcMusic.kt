package ru.welteria.vpn.ui

import android.content.Context
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import ru.welteria.vpn.R
import kotlin.math.abs

/**
 * Музыка cicada: один зацикленный трек (cc_m_main), громкость = Cc.musicVolume;
 * ВЫКЛ (Cc.music или NfSound.on) = полная тишина.
 */
internal object CcMusic {
    private var player: MediaPlayer? = null
    private var duck = 1f
    private var voiceDuck = 1f
    private var voiceBack: Runnable? = null
    private var shown = 1f // текущий уровень после плавного ramp
    private val main = Handler(Looper.getMainLooper())

    fun level(): Float =
        if (Cc.music && NfSound.on) Cc.musicVolume.coerceIn(0f, 1f) else 0f

    fun start(context: Context) {
        if (!Cc.music || !NfSound.on) return
        // An existing player is reused and only resumed; create runs once per stop() cycle.
        player?.let {
            applyLevel()
            runCatching { if (!it.isPlaying) it.start() }
            return
        }
        runCatching {
            MediaPlayer.create(context.applicationContext, R.raw.cc_m_main)?.apply {
                isLooping = true
                player = this
                applyLevel()
                start()
            }
        }
    }

    fun pause() { runCatching { player?.pause() } }

    fun stop() {
        player?.let { p ->
            player = null
            runCatching { p.stop(); p.release() }
        }
    }

    fun applyLevel() {
        // Final volume is the user level times the ramped duck factor; with music off level() is
        // 0, so the result is silent whatever shown is.
        val v = (level() * shown).coerceIn(0f, 1f)
        runCatching { player?.setVolume(v, v) }
    }

    /** Плавно тянем shown к duck*voiceDuck — без резких скачков громкости. */
    private val ramp = object : Runnable {
        override fun run() {
            val target = duck * voiceDuck
            // Exponential approach: each tick closes 22% of the gap, e.g. shown 1.0 toward 0.55
            // gives 0.901, then 0.824, and so on; the last step below 0.01 snaps to the target so
            // the loop can end.
            shown += (target - shown) * 0.22f
            if (abs(target - shown) < 0.01f) shown = target
            applyLevel()
            // Re-posts itself every 40 ms until shown equals target exactly, which the snap above
            // guarantees.
            if (shown != target) main.postDelayed(this, 40L)
        }
    }

    /**
     * Removing first keeps a single ramp chain running, so repeated duck calls don't stack ticks
     * and speed up the fade.
     */
    private fun kick() { main.removeCallbacks(ramp); main.post(ramp) }

    /** Приглушить музыку до level (0..1), плавно через ramp. */
    fun duck(level: Float) { duck = level.coerceIn(0f, 1f); kick() }

    /** Пока звучит голос — глушим музыку до 0.55 громкости на ms миллисекунд, плавно через ramp. */
    fun duckVoice(ms: Long) {
        voiceDuck = 0.55f; kick()
        // A newer voice cancels the pending restore of the old one, so the earlier timer cannot
        // lift the duck while this voice still plays.
        voiceBack?.let { main.removeCallbacks(it) }
        val back = Runnable { voiceDuck = 1f; kick() }
        voiceBack = back; main.postDelayed(back, ms)
    }

    /** Одиночный звук поверх музыки, в полтора раза громче её уровня. */
    fun sting(context: Context, res: Int) {
        // The 1.5x boost is capped at 1, so at musicVolume 0.8 the sting plays at full volume.
        val l = (level() * 1.5f).coerceIn(0f, 1f)
        if (l <= 0f) return
        runCatching {
            MediaPlayer.create(context.applicationContext, res)?.apply {
                setVolume(l, l)
                setOnCompletionListener { runCatching { it.release() } }
                start()
            }
        }
    }
}
