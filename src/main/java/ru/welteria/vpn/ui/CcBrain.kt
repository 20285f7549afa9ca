/*
 * Turns successive HomeState snapshots into game-style feedback: sounds, voice lines, toasts,
 * screen wipes and the deploy and exfil runs kept in CcLive. Each tick compares the new state with
 * the connected, busy and node values remembered from the previous tick, so transitions such as
 * connecting, dropping or changing node are seen only on the tick where they happen. tap starts a
 * deploy or exfil run, tick decides when the run finishes, and coroutines launched in the given
 * scope play the wipes and later clear the run from CcLive. Because runs are checked by identity,
 * a run that has been replaced never shows or clears the newer one. The first tick, or any tick
 * after a gap longer than 2.5 s, only resyncs and plays nothing.
 */
package ru.welteria.vpn.ui

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.welteria.vpn.PixelApp
import ru.welteria.vpn.R
import kotlin.random.Random

/** Game director: reacts to connection state once per tick. */
internal object CcBrain {
    /**
     * Set from outside; while it is null, tap still plays its press feedback but cannot start a
     * run.
     */
    var scope: CoroutineScope?               = null
    /**
     * wasConnected and wasBusy hold the previous tick's values, so that rising and falling edges
     * can be detected.
     */
    private var wasConnected                 = false
    private var wasBusy                      = false
    /**
     * True once the current connection has been announced, so that deployed fires once per
     * session.
     */
    private var liveSession                  = false
    /**
     * Index of the next entry in CC_MILESTONES; it goes back to 0 whenever the state is
     * disconnected.
     */
    private var milestone                    = 0
    /**
     * Time of the last drop; a connect within 600,000 ms of it (10 minutes) picks the "restored"
     * voice.
     */
    private var lastLost                     = 0L
    private var lastNode                     = ""
    private var lastTick                     = 0L
    /**
     * A deploy is not judged failed within 1600 ms of a resume, because the state may still be
     * stale.
     */
    private var resumedAt                    = 0L
    private var feedAt                       = 0L
    /**
     * -1 means no traffic baseline yet; feed takes the next sample as its baseline.
     */
    private var feedRx                       = -1L
    private var feedTx                       = -1L
    private var lineNo                       = 0
    private var scanAt                       = 0L
    var switching                            = false
    private var paused                       = false   // set while the app is paused

    fun pause() { paused = true }

    fun resume() { paused = false; resumedAt = System.currentTimeMillis() }

    /**
     * Adopts the state without playing any transition; a sessionStart that is already set is kept
     * while connected.
     */
    private fun sync(s: HomeState) {
        wasConnected = s.connected
        wasBusy      = s.busy
        liveSession  = s.connected
        lastNode     = s.currentNodeId
        switching    = false
        if (s.connected) { if (CcLive.sessionStart == 0L) CcLive.sessionStart = System.currentTimeMillis() }
        else             CcLive.sessionStart = 0L
    }

    fun tap(context: Context, s: HomeState, enabled: Boolean) {
        CcSound.sfx(context, R.raw.cc_sfx_press, 0.5f)
        CcFx.glitch(context, 0.6f)
        val sc = scope ?: return
        if (s.busy) return
        if (s.connected) exfilStart(context, sc, s) else if (enabled) deployStart(context, sc, s)
    }

    fun scan(context: Context) {
        val now = System.currentTimeMillis()
        // Taps closer than 1500 ms apart are ignored, and the voice plays at most once a minute,
        // with a text line otherwise; scanAt starts at 0, so the first scan is voiced.
        if (now - scanAt < 1500L) return
        CcSound.sfx(context, R.raw.cc_sfx_terminal, 0.55f)
        if (now - scanAt > 60_000L) CcSound.voice(context, "scan") else CcLive.say(t("Сканирую СФЕРЫ…"))
        scanAt = now
        CcFx.sweep = now
        CcFx.glitch(context, 0.7f)
    }

    fun tick(context: Context, scope: CoroutineScope, s: HomeState) {
        val now = System.currentTimeMillis()
        // After a gap, for example 10 s in the background, a disconnect that happened meanwhile is
        // adopted silently instead of being reported as lost.
        if (lastTick == 0L || now - lastTick > 2500L) {   // first call or after a long gap
            lastTick = now; sync(s); return
        }
        lastTick = now
        CcFx.phase = ccPhase(s)

        // busy again while connected = sphere switch
        if (s.busy && !wasBusy && s.connected && CcLive.exfil == null) switching = true

        // deploy run
        CcLive.deploy?.let { d ->
            if (!d.done) {
                // Fresh stats confirm the connection right away; otherwise a connected and idle
                // state is trusted after 7 s.
                if (s.connected && ccFresh(s)) {
                    deployFinish(context, scope, d, ok = true)
                } else if (s.connected && !s.busy) {
                    // connected but no fresh stats yet: finish after 7 s anyway
                    if (d.up == 0L) d.up = now
                    // d.up marks the first connected and idle tick; with up=1000 the run finishes
                    // on the first tick after 8000.
                    if (now - d.up > 7_000L) deployFinish(context, scope, d, ok = true)
                } else if (!s.busy && !s.connected && !paused && now - maxOf(d.at, resumedAt) > 1600L) {
                    deployFinish(context, scope, d, ok = false)
                }
            }
        }
        // exfil run
        CcLive.exfil?.let { e ->
            if (!e.done) {
                // An exfil succeeds once disconnected; if the state is still connected and idle
                // 1600 ms after the tap, the run is dropped without a grade.
                if (!s.busy && !s.connected) exfilFinish(context, scope, e, ok = true)
                else if (!s.busy && s.connected && now - e.at > 1600L) exfilFinish(context, scope, e, ok = false)
            }
        }

        // sphere switch — the server node changed while staying online
        if (switching && !s.busy) {
            switching = false
            if (s.connected) {
                CcLive.toast(t("ВХОД В СФЕРУ ПРОРВАН"), ccSphereLabel(s.currentNodeId), R.drawable.cc_hud_zoned)
                CcSound.sfx(context, R.raw.cc_sfx_unlock, 0.5f)
                CcSound.voice(context, "breakthrough")
                CcFx.glitch(context, 0.8f); CcFx.print(700)
            }
        } else if (!s.busy && !s.connected && lastNode.isNotBlank() && s.currentNodeId != lastNode && s.currentNodeId.isNotBlank()) {
            CcLive.toast(t("СФЕРА ВЫБРАНА"), ccSphereLabel(s.currentNodeId), R.drawable.cc_hud_helm)
            CcSound.sfx(context, R.raw.cc_sfx_level, 0.45f)
        }
        // Blank ids are not stored, so a brief blank node id does not cause a false change later.
        if (s.currentNodeId.isNotBlank()) lastNode = s.currentNodeId

        // signal lost — dropped by itself, no exfil screen, not a switch
        if (wasConnected && !s.connected && !s.busy && CcLive.exfil == null && !switching) lost(context)

        // system side effects
        if (s.connected && !wasConnected) CcLive.sessionStart = now

        // connected without a deploy screen running — announce it
        if (s.connected && !liveSession && CcLive.deploy == null) { liveSession = true; deployed(context, quiet = false) }
        if (!s.connected && !s.busy) { liveSession = false; CcLive.sessionStart = 0L }

        // time milestones in a live sphere
        if (s.connected && CcLive.sessionStart > 0L) {
            // At most one milestone advances per tick; if the first mark is 300 s, secs=305 shows
            // it, but secs=500 (past 300+120) advances it silently.
            val secs = (now - CcLive.sessionStart) / 1000L
            val m = CC_MILESTONES.getOrNull(milestone)
            if (m != null && secs >= m.first) {
                milestone++
                if (secs < m.first + 120L) {   // skip marks passed long ago
                    CcLive.toast(t(m.second),
                        t(CC_VO[m.third] ?: ""),
                        if (m.third == "star") R.drawable.cc_hud_star else R.drawable.cc_hud_zoned)
                    CcSound.sfx(context, R.raw.cc_sfx_zoned, 0.5f)
                    CcSound.voice(context, m.third)
                }
            }
        } else if (!s.connected) milestone = 0

        // Runs after the transition handling, so a disconnect clears speed and chips on the same
        // tick.
        feed(s, now)

        // idle chatter: quiet while a screen owns the stage
        if (now - CcLive.lineAt > 10_000L && CcLive.deploy == null && CcLive.exfil == null) {
            // lineNo is advanced before use, so the first line shown is index 1; both pools share
            // the counter.
            val pool = if (s.connected) CC_LINES_LIVE else CC_LINES_OPEN
            lineNo = (lineNo + 1) % pool.size
            CcLive.say(t(pool[lineNo]))
        }
        wasConnected = s.connected
        wasBusy      = s.busy
    }

    /** Derives traffic deltas into data-chips + smoothed speed. Only on real change. */
    private fun feed(s: HomeState, now: Long) {
        val rx = s.traffic.rx; val tx = s.traffic.tx
        if (!s.connected) {
            feedRx = -1; CcLive.speed = 0.0
            if (CcLive.feed.isNotEmpty()) CcLive.feed = emptyList()
            return
        }
        // A falling rx counter means the counters were reset, so a new baseline is taken and no
        // delta is computed.
        if (feedRx < 0L || rx < feedRx) { feedRx = rx; feedTx = tx; feedAt = now; return }
        // Samples closer than 1800 ms are skipped, which keeps dt at 1.8 s or more.
        if (now - feedAt < 1800L) return
        if (rx == feedRx && tx == feedTx) {             // no traffic since the last sample — let speed decay
            // feedAt is not moved here, so after 5 s without traffic the speed is halved on every
            // tick.
            if (now - feedAt > 5000L) CcLive.speed *= 0.5
            return
        }
        val dt = (now - feedAt) / 1000.0
        val dRx = rx - feedRx; val dTx = tx - feedTx
        // Smoothing uses only received bytes; from speed 0, with dRx=200000 over dt=2 s, speed
        // becomes 100000*0.6 = 60000 bytes/s.
        CcLive.speed = CcLive.speed * 0.4 + (dRx / dt) * 0.6
        val add = ArrayList<CcFeed>()
        if (dRx >= 512) add += CcFeed("+" + ccBytes(dRx).replace(" ", ""), t("ПРИНЯТО"), false, now)
        if (dTx >= 512) add += CcFeed("+" + ccBytes(dTx).replace(" ", ""), t("ОТДАНО"), true, now)
        // New chips go in front, older chips expire after 3.6 s, and at most three are kept.
        if (add.isNotEmpty()) CcLive.feed = (add + CcLive.feed.filter { now - it.at < 3600L }).take(3)
        feedRx = rx; feedTx = tx; feedAt = now
    }

    private fun deployStart(ctx: Context, sc: CoroutineScope, s: HomeState) {
        if (CcLive.deploy != null) return
        // With no matching node the label falls back to the auto-select text.
        val node = s.nodes.firstOrNull { it.id == s.currentNodeId }
        val (code, name) = ccSphere(s.currentNodeId)
        val run = CcDeployRun(System.currentTimeMillis(), code, name,
            node?.let { nodeLabel(it) } ?: t("АВТОВЫБОР"),
            t(CC_TIPS.random()))
        // Clearing exfil first means only one run owns the screen at a time.
        CcLive.exfil = null
        CcLive.deploy = run
        CcSound.sfx(ctx, R.raw.cc_sfx_deployclick, 0.6f)
        CcSound.voice(ctx, "commence")
        CcMusic.duck(0.25f)
        CcFx.glitch(ctx, 0.9f)
        sc.launch {
            CcWipe.run(CcWipe.BARS, NF_PANEL, 380, 1)
            // If another run replaced this one during the wipe, its HUD and music sting are
            // skipped.
            if (CcLive.deploy === run) {          // show the HUD once the wipe covers the screen
                run.visible = true; CcMusic.sting(ctx, R.raw.cc_m_deploy)
            }
            CcWipe.run(CcWipe.BARS, NF_PANEL, 420, -1)
            delay(900)
            if (CcLive.deploy === run && !run.done) CcSound.voice(ctx, "deploying")
        }
    }

    private fun deployFinish(ctx: Context, sc: CoroutineScope, run: CcDeployRun, ok: Boolean) {
        run.done = true; run.ok = ok
        val now = System.currentTimeMillis()
        if (ok) {
            // The voice roll: restored comes first; otherwise r<0.06 (6%) picks a rare line,
            // r<0.62 (56%) picks success, and the remaining 38% picks from CC_VO_UP.
            val restored = lastLost > 0 && now - lastLost < 600_000L
            val r = Random.nextFloat()
            val voice = when {
                restored  -> "restored"
                r < 0.06f -> CC_VO_RARE.random()
                r < 0.62f -> "success"
                else      -> CC_VO_UP.random()
            }
            CcSound.voice(ctx, voice, connect = true)
            run.line = t(CC_VO["success"] ?: "")
            // Setting liveSession stops tick from announcing this same connection again through
            // deployed.
            lastLost = 0L
            liveSession = true
            CcMusic.sting(ctx, R.raw.cc_m_deployend)
        } else {
            CcSound.voice(ctx, "danger")
            CcSound.sfx(ctx, R.raw.cc_sfx_g10, 0.5f)
            run.line = t("Канал не поднялся. Попробуйте ещё раз или выберите другую СФЕРУ.")
        }
        sc.launch {
            delay(if (ok) 1900L else 2300L)
            // The closing wipe plays only while the HUD is on screen, and the deploy is cleared
            // only if no newer run took its place.
            if (run.visible && !run.hidden) CcWipe.run(CcWipe.RADIAL, if (ok) NF_INK else NF_RED, 320, 1)
            val was = run.visible && !run.hidden
            if (CcLive.deploy === run) CcLive.deploy = null
            CcMusic.duck(1f)
            if (ok) deployed(ctx, quiet = true)
            if (was) CcWipe.run(CcWipe.RADIAL, if (ok) NF_INK else NF_RED, 420, -1)
        }
    }

    /** Plays the connected cue; [quiet] skips the voice line. */
    internal fun deployed(ctx: Context, quiet: Boolean) {
        // The quiet path, used after a deploy screen, leaves lastLost alone because deployFinish
        // has already reset it.
        if (!quiet) {
            val restored = lastLost > 0 && System.currentTimeMillis() - lastLost < 600_000L
            CcSound.voice(ctx, if (restored) "restored" else "success", connect = true)
            lastLost = 0L
        }
        CcLive.flashAt = System.currentTimeMillis()
        CcFx.print(700); CcFx.glitch(ctx, 1.0f)
    }

    private fun exfilStart(ctx: Context, sc: CoroutineScope, s: HomeState) {
        if (CcLive.exfil != null) return
        val now = System.currentTimeMillis()
        // Duration is 0 when no session start was recorded; traffic totals are taken from the
        // state at the time of the tap.
        val secs = if (CcLive.sessionStart > 0) (now - CcLive.sessionStart) / 1000L else 0L
        val run = CcExfilRun(now, secs, s.traffic.rx, s.traffic.tx, ccSphereLabel(s.currentNodeId))
        CcLive.deploy = null
        CcLive.exfil = run
        CcSound.sfx(ctx, R.raw.cc_sfx_exfil, 0.5f)
        CcSound.voice(ctx, "exfilgo")
        CcMusic.duck(0.3f)
        sc.launch {
            CcWipe.run(CcWipe.CELLS, NF_VOID, 300, 1)
            if (CcLive.exfil === run) { run.visible = true; run.line = t(CC_VO["dropship"] ?: "") }
            CcWipe.run(CcWipe.CELLS, NF_VOID, 360, -1)
        }
    }

    private fun exfilFinish(ctx: Context, sc: CoroutineScope, run: CcExfilRun, ok: Boolean) {
        run.done = true
        // A failed exfil gets no grade or best record and just closes.
        if (!ok) { exfilClose(sc, run); return }
        CcSound.voice(ctx, if (Random.nextFloat() < 0.7f) "exfilok" else "exfilgreat")
        run.line = t(CC_VO["exfilok"] ?: "")
        run.rank = ccRank(run.seconds)
        val st = PixelApp.instance.store
        // Runs of 60 s or less never count as a best; 45 s never does, and 90 s does only if it
        // beats the stored ccBest.
        val best = run.seconds > 60 && run.seconds > st.ccBest
        if (best) st.ccBest = run.seconds
        run.best = best
        run.doneAt = System.currentTimeMillis()
        sc.launch {
            // the grade lands piece by piece
            delay(700); CcSound.sfx(ctx, R.raw.cc_sfx_core, 0.5f)
            // The grade is revealed by sounds spaced 700, 600 and 600 ms apart, and the panel
            // closes 2.5 s later.
            delay(600); CcSound.sfx(ctx, if (run.rank == "CCDA" || run.rank == "DMND") R.raw.cc_sfx_starstruck else R.raw.cc_sfx_obj, 0.55f)
            delay(600); if (best) CcSound.sfx(ctx, R.raw.cc_sfx_newbest, 0.5f)
            delay(2500); exfilClose(sc, run)
        }
    }

    /**
     * As with deploys, the wipe plays only if the panel is shown, and the exfil is cleared only if
     * it is still the current run.
     */
    private fun exfilClose(sc: CoroutineScope, run: CcExfilRun) {
        sc.launch {
            val was = run.visible && !run.hidden
            if (was) CcWipe.run(CcWipe.CELLS, NF_PANEL, 300, 1)
            if (CcLive.exfil === run) CcLive.exfil = null
            CcMusic.duck(1f)
            CcFx.print(900)
            if (was) CcWipe.run(CcWipe.CELLS, NF_PANEL, 420, -1)
        }
    }

    /**
     * lostAt feeds the on-screen state, and lastLost decides the "restored" voice on the next
     * connect.
     */
    private fun lost(ctx: Context) {
        CcLive.lostAt = System.currentTimeMillis()
        lastLost = CcLive.lostAt
        CcSound.voice(ctx, "lost")
        CcSound.sfx(ctx, R.raw.cc_sfx_g10, 0.6f)
        CcFx.glitch(ctx, 1.2f)
    }
}
