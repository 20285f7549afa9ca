/*
 * Draws the cold-start splash of the CICADA mode and times it with a frame loop. A LaunchedEffect
 * counts elapsed milliseconds from the first frame, fires the reveal effects once at CC_REVEAL and
 * calls finish at CC_TOTAL. A tap anywhere calls the same finish early. finish plays the click,
 * starts the CcWipe transition, tells Cc the boot is over and then calls onDone, in that order,
 * guarded so it runs once.
 */
package ru.welteria.vpn.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import ru.welteria.vpn.R

// ─── Заставка CICADA ────────────────────────────────────────────────────────
// 0      .. 1400ms  лес, бренд и предупреждение о мерцании
// 1400ms            проявление FAWN: печать, глитч и реплика AEGIS-017
// 6000ms            onDone(); тап в любом месте пропускает заставку.
private const val CC_REVEAL = 1400L
private const val CC_TOTAL = 6000L

/**
 * Заставка режима вместо TtyBoot. [connected] выбирает фазу картинки, [loggedIn] и [connected] —
 * реплику. onDone вызывается ровно один раз, уход — через CcWipe.passOn, который CcFxLayer снимает.
 */
@Composable
fun CcBoot(loggedIn: Boolean, connected: Boolean, onDone: () -> Unit) {
    val ctx = LocalContext.current
    val phase = if (connected) "live" else "open"
    var elapsed by remember { mutableLongStateOf(0L) }
    // A plain remembered array: writing it does not trigger recomposition, and both the frame loop
    // and the tap handler read it.
    val done = remember { BooleanArray(1) }   // [0] — заставка уже закончилась
    val finish = {
        if (!done[0]) {
            done[0] = true
            CcSound.sfx(ctx, R.raw.cc_sfx_startclick, 0.5f)
            CcWipe.passOn(CcWipe.CELLS, NF_VOID)
            Cc.finishBoot()
            onDone()
        }
    }
    LaunchedEffect(Unit) {
        CcSound.warm(ctx)
        CcSound.sfx(ctx, R.raw.cc_sfx_introstart, 0.5f)
        var start = 0L
        var revealed = false
        // The loop also stops once a tap has set done[0]; the closing finish() is then a no-op.
        while (elapsed < CC_TOTAL && !done[0]) {
            withFrameMillis { frameTime ->
                if (start == 0L) start = frameTime
                elapsed = frameTime - start
            }
            // revealed limits the reveal effects to one run, although elapsed stays above
            // CC_REVEAL on every later frame. A tap before 1400 ms skips them entirely.
            if (!revealed && elapsed >= CC_REVEAL) {
                revealed = true
                CcSound.sfx(ctx, R.raw.cc_sfx_introreveal, 0.55f)
                CcFx.print(900)
                CcFx.glitch(ctx, 0.8f, quiet = true)
                // Connected wins with somewhere. Otherwise a user who is not logged in gets setup,
                // and everyone else gets follow.
                CcSound.voice(ctx, if (connected) "somewhere" else if (!loggedIn) "setup" else "follow")
            }
        }
        finish()
    }

    val ix = remember { MutableInteractionSource() }
    // indication = null removes the ripple, so a skip tap leaves no visual trace on the splash.
    Box(
        Modifier
            .fillMaxSize()
            .background(NF_VOID)
            .clickable(interactionSource = ix, indication = null) { finish() },
        contentAlignment = Alignment.Center,
    ) {
        CcForest(phase, Modifier.fillMaxSize(), alpha = 0.55f)
        Column(
            Modifier.fillMaxWidth().padding(horizontal = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            Text("НИИ ИЗНАНКА", color = NF_INK, style = ccStyle(CcWide, 20f, 2f))
            Spacer(Modifier.height(6.dp))
            Text("CICADA-76 · " + ccCcid() + " · " + ccDate(), color = NF_MUTE, style = ccStyle(CcPix, 10f, 1.2f))
            Spacer(Modifier.height(14.dp))
            Box(Modifier.fillMaxWidth().aspectRatio(0.9f)) {
                // elapsed is state, so every frame recomposes. The fawn appears on the first frame
                // at or past CC_REVEAL, together with the sound cue fired by the loop.
                if (elapsed >= CC_REVEAL) CcFawn(phase, Modifier.fillMaxSize().ccGlitch())
            }
            Spacer(Modifier.height(14.dp))
            Text(t("следуй за белым кроликом"), color = NF_RED_HI, style = ccStyle(CcMata, 16f, 0.5f))
            Spacer(Modifier.height(10.dp))
            CcBarcode(ccCcid(), NF_INK2, Modifier.fillMaxWidth(0.6f).height(18.dp))
            Spacer(Modifier.height(18.dp))
            Text(
                t("на заставке есть мерцание. Если неприятно, отведите взгляд и сделайте перерыв"),
                color = NF_MUTE, textAlign = TextAlign.Center, style = ccStyle(CcSans, 11f, 0.1f),
            )
            Spacer(Modifier.height(10.dp))
            Text(t("[ ТАП - ПРОПУСТИТЬ ]"), color = NF_INK2, style = ccStyle(CcPix, 11f, 1.5f))
        }
    }
}
