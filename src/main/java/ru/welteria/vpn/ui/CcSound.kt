package ru.welteria.vpn.ui

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.SoundPool

/**
 * Звук cicada: голоса на событиях (CC_VO/CC_VO_RES) и короткие эффекты через SoundPool
 * (CC_SFX_ALL, CC_SFX_GLITCH). Общий NfSound.on гейтит всё, плюс собственный Cc.sound;
 * громкость = base × Cc.volume / 0.8.
 */
internal object CcSound {
    private var pool: SoundPool? = null
    private var voice: MediaPlayer? = null
    private val samples = HashMap<Int, Int>()
    private val ready = HashSet<Int>()
    // время последнего запуска каждого эффекта: один и тот же звук не чаще, чем раз в gap мс
    private val lastAt = HashMap<Int, Long>()

    private fun pool(context: Context): SoundPool {
        pool?.let { return it }
        val p = SoundPool.Builder().setMaxStreams(6)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            ).build()
        // Status 0 means a successful load; only loaded ids go into ready, and play() is skipped
        // until then. The listener may run on another thread, hence the lock.
        p.setOnLoadCompleteListener { _, id, status -> if (status == 0) synchronized(ready) { ready.add(id) } }
        pool = p
        return p
    }

    /** Заранее загрузить все эффекты CC_SFX_ALL в пул; голоса не загружаются. */
    fun warm(context: Context) {
        val app = context.applicationContext
        val p = pool(app)
        for (res in CC_SFX_ALL) {
            if (!samples.containsKey(res)) samples[res] = p.load(app, res, 1)
        }
    }

    fun level(base: Float): Float =
        if (!Cc.sound || !NfSound.on) 0f else (base * Cc.volume / 0.8f).coerceIn(0f, 1f)

    fun sfx(context: Context, res: Int, base: Float, gap: Long = 40L) {
        val l = level(base)
        if (l <= 0f) return
        val now = System.currentTimeMillis()
        // Per-resource throttle: a second call for the same res within gap ms is dropped; a res
        // never played counts from time 0.
        if (now - (lastAt[res] ?: 0L) < gap) return
        lastAt[res] = now
        val app = context.applicationContext
        val p = pool(app)
        // An unwarmed sound starts loading here, but this first call stays silent because its id
        // is not ready yet.
        val id = samples.getOrPut(res) { p.load(app, res, 1) }
        // play args: left/right volume, priority 1, no loop, normal rate.
        if (synchronized(ready) { id in ready }) p.play(id, l, l, 1, 0, 1f)
    }

    fun glitch(context: Context, base: Float) {
        sfx(context, CC_SFX_GLITCH.random(), base, gap = 60L)
    }

    /** Реплика по ключу key: субтитр (если subtitle) и голос. connect=true — громкость по ThemeConnect. */
    fun voice(context: Context, key: String, connect: Boolean = false, subtitle: Boolean = true) {
        val phrase = CC_VO[key]
        if (subtitle && phrase != null) CcLive.say(t(phrase), true)
        // Voice at base 0.9; with default Cc.volume 0.8 this gives 0.9.
        val l = if (connect) ThemeConnect.level("cicada", 0.9f) else level(0.9f)
        // The subtitle is shown even for keys without audio or when sound is muted.
        val res = CC_VO_RES[key] ?: return
        if (l <= 0f) return
        // Only one voice plays at a time; a new line cuts off the previous one.
        stopVoice()
        runCatching {
            MediaPlayer.create(context.applicationContext, res)?.apply {
                setVolume(l, l)
                // Clears the field only if it still holds this player, so it never drops a newer
                // voice.
                setOnCompletionListener { if (voice === it) voice = null; runCatching { it.release() } }
                start()
                voice = this
                // пока звучит голос, приглушаем музыку: длительность в пределах 0.8–6 с плюс 300 мс хвоста
                CcMusic.duckVoice(duration.toLong().coerceIn(800L, 6000L) + 300L)
            }
        }
    }

    fun stopVoice() {
        voice?.let { v ->
            voice = null
            runCatching { v.stop(); v.release() }
        }
    }
}
