/*
 * Lays out the CICADA overlay that sits above the normal screen, choosing one set of layers on
 * each recomposition. While the briefing runs, only CcRite shows, then only CcBoot while
 * Cc.booting is set. Otherwise it shows the subtitle and traffic line plus whichever toast, deploy
 * card and exfil card CcLive holds. The cards never end a run: a tap only sets the run's hidden
 * flag, and CcStage's filters then drop that card. The toast clears itself after four seconds, and
 * the subtitle fades after five.
 */
package ru.welteria.vpn.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

/**
 * Сцена CICADA поверх экрана (под шторкой CcFxLayer): брифинг и загрузка после него, экран высадки,
 * карточка эвакуации, тосты, субтитры AEGIS-017 и лента трафика.
 */
@Composable
internal fun CcStage() {
    when {
        // The when order is a priority. A running rite hides the boot and every live layer, and
        // booting hides the live layers.
        Cc.riteRunning -> CcRite()
        // The boot after the rite reuses the cold-start boot; CcBoot calls Cc.finishBoot itself.
        Cc.booting -> CcBoot(loggedIn = true, connected = CcFx.phase == "live") {}
        else -> {
            CcLine()
            CcLive.toast?.let { CcToastCard(it) }
            CcLive.deploy?.takeIf { it.visible && !it.hidden }?.let { CcDeployHud(it) }
            // Each card needs visible true and hidden false. Hiding one card does not touch the
            // other.
            CcLive.exfil?.takeIf { it.visible && !it.hidden }?.let { CcExfilCard(it) }
        }
    }
}

// Тап по полноэкранной карточке прячет её; прогон при этом доходит до конца.
@Composable
private fun CcCover(color: Color, onHide: () -> Unit, content: @Composable () -> Unit) {
    val ix = remember { MutableInteractionSource() }
    // Modifier order matters here. Background and clickable come before the inset and 24 dp
    // paddings, so the colour and the tap area cover the whole screen, bars included, while only
    // the content is inset.
    Box(
        Modifier.fillMaxSize().background(color).clickable(interactionSource = ix, indication = null) { onHide() }
            .statusBarsPadding().navigationBarsPadding().padding(24.dp),
        contentAlignment = Alignment.Center,
    ) {
        Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.Start) {
            content()
            Spacer(Modifier.height(24.dp))
            Text(t("[ ТАП - СКРЫТЬ ]"), color = NF_MUTE, style = ccStyle(CcPix, 11f, 1.5f))
        }
    }
}

@Composable
private fun CcDeployHud(run: CcDeployRun) {
    // Until the run is done, the card shows the generic deploy description. Afterwards it shows
    // run.line, drawn in red when the run is done but not ok.
    CcCover(NF_PANEL, { run.hidden = true }) {
        // A missing CC_STATE or CC_DESC key falls back to an empty string before translation.
        Text(t(CC_STATE["deploy"] ?: ""), color = NF_RED_HI, style = ccStyle(CcPix, 12f, 1.5f))
        Spacer(Modifier.height(10.dp))
        Text("SPHERE ${run.code}", color = NF_MUTE, style = ccStyle(CcPix, 11f, 1.2f))
        Text(run.name, color = NF_INK, style = ccStyle(CcWide, 26f, 1f))
        Text(run.node, color = NF_INK2, style = ccStyle(CcSans, 13f))
        Spacer(Modifier.height(18.dp))
        Text(
            if (run.done) run.line else t(CC_DESC["deploy"] ?: ""),
            color = if (run.done && !run.ok) NF_RED_HI else NF_INK,
            style = ccStyle(CcMata, 17f, 0.3f),
        )
        Spacer(Modifier.height(18.dp))
        Text(run.tip, color = NF_MUTE, style = ccStyle(CcSans, 12f))
    }
}

@Composable
private fun CcExfilCard(run: CcExfilRun) {
    CcCover(NF_VOID, { run.hidden = true }) {
        Text(t(CC_STATE["exfil"] ?: ""), color = NF_RED_HI, style = ccStyle(CcPix, 12f, 1.5f))
        Spacer(Modifier.height(10.dp))
        Text(t("ВРЕМЯ В СФЕРЕ: ") + ccClock(run.seconds), color = NF_INK, style = ccStyle(CcMata, 16f))
        Text(t("ПРИНЯТО: ") + ccBytes(run.rx), color = NF_INK2, style = ccStyle(CcSans, 13f))
        Text(t("ОТДАНО: ") + ccBytes(run.tx), color = NF_INK2, style = ccStyle(CcSans, 13f))
        Text(t("СФЕРА: ") + run.sphere, color = NF_INK2, style = ccStyle(CcSans, 13f))
        Spacer(Modifier.height(16.dp))
        // The rank appears only when it is non-empty, and the best-result line only when run.best
        // is set. The summary line always comes last.
        if (run.rank.isNotEmpty()) Text(run.rank, color = ccRankColor(run.rank), style = ccStyle(CcWide, 34f, 2f))
        if (run.best) Text(t(CC_VO["best"] ?: ""), color = CC_YELLOW, style = ccStyle(CcPix, 12f, 1.2f))
        Spacer(Modifier.height(10.dp))
        Text(run.line, color = NF_INK, style = ccStyle(CcMata, 16f, 0.3f))
    }
}

@Composable
private fun CcToastCard(toast: CcToast) {
    // Each toast times out on its own creation time; a newer toast is left in place.
    LaunchedEffect(toast) {
        // The wait counts from toast.at, not from composition, so a toast composed late still ends
        // on time. A toast created at 10 000 and composed at 11 500 waits 2 500 ms; a toast older
        // than 4 s is cleared at once.
        delay((toast.at + 4000L - System.currentTimeMillis()).coerceAtLeast(0L))
        // The identity check leaves a newer toast in CcLive untouched. The effect is keyed on the
        // toast, so the newer one starts its own timer.
        if (CcLive.toast === toast) CcLive.toast = null
    }
    Box(Modifier.fillMaxSize().statusBarsPadding().padding(top = 56.dp, start = 16.dp, end = 16.dp), contentAlignment = Alignment.TopCenter) {
        Row(
            Modifier.fillMaxWidth().background(NF_PANEL2).border(1.dp, if (toast.red) NF_RED else NF_LINE2).padding(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Image(painterResource(toast.art), null, Modifier.size(40.dp))
            Spacer(Modifier.width(10.dp))
            Column {
                Text(toast.title, color = if (toast.red) NF_RED_HI else NF_INK, style = ccStyle(CcPix, 12f, 1.2f))
                Text(toast.text, color = NF_INK2, style = ccStyle(CcSans, 12f))
            }
        }
    }
}

// Субтитр AEGIS-017 и лента трафика над доком; строка гаснет через 5 с.
@Composable
private fun CcLine() {
    // The clock is only a repaint subscription; its frame time is not wall time.
    rememberCcClock(2).value
    // A line counts as live only if it is non-empty and was set less than 5 000 ms ago. With
    // lineAt 20 000, it shows until 24 999 and is gone on the first repaint after that.
    val line = CcLive.line.takeIf { it.isNotEmpty() && System.currentTimeMillis() - CcLive.lineAt < 5000L }
    // Nothing is emitted when there is neither a live line nor any feed entry.
    if (line == null && CcLive.feed.isEmpty()) return
    Box(Modifier.fillMaxSize().navigationBarsPadding().padding(bottom = 92.dp, start = 16.dp, end = 16.dp), contentAlignment = Alignment.BottomCenter) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Feed items with tx set use the secondary ink; the rest use NF_OK.
                CcLive.feed.forEach { f ->
                    Text(f.amount + " " + f.label, color = if (f.tx) NF_INK2 else NF_OK, style = ccStyle(CcPix, 10f, 1f))
                }
            }
            // A voiced line is drawn in full ink and a silent one in the dimmer ink, both on a 70%
            // void backing.
            if (line != null) Text(
                line, color = if (CcLive.voiced) NF_INK else NF_INK2, textAlign = TextAlign.Center,
                modifier = Modifier.background(NF_VOID.copy(alpha = 0.7f)).padding(horizontal = 8.dp, vertical = 4.dp),
                style = ccStyle(CcSans, 13f),
            )
        }
    }
}

// ─── Брифинг AEGIS-017 ─────────────────────────────────────────────────────
// Реплики CC_BRIEF по времени поверх трека rite (его играет MainActivityContent);
// последняя пустая реплика или тап завершают ритуал.
@Composable
private fun CcRite() {
    var elapsed by remember { mutableLongStateOf(0L) }
    // end is the time of the last CC_BRIEF entry in milliseconds. With a last entry at 9 seconds,
    // the loop runs until elapsed reaches 9 000.
    val end = (CC_BRIEF.last().first * 1000).toLong()
    LaunchedEffect(Unit) {
        var start = 0L
        while (elapsed < end) {
            // Same first-frame origin as CcBoot: elapsed counts from the first frame this effect
            // sees.
            withFrameMillis { if (start == 0L) start = it; elapsed = it - start }
        }
        // Reached only when the timer runs out; a tap calls finishRite directly from the click
        // handler.
        Cc.finishRite()
    }
    // The shown line is the latest entry whose start time has passed. With entries at 0, 4 and 9
    // s, an elapsed of 5 000 shows the 4-second line; before the first entry the line is empty.
    val line = CC_BRIEF.lastOrNull { elapsed >= it.first * 1000 }?.second.orEmpty()
    val ix = remember { MutableInteractionSource() }
    Box(
        Modifier.fillMaxSize().background(NF_VOID).clickable(interactionSource = ix, indication = null) { Cc.finishRite() }
            .navigationBarsPadding().padding(24.dp),
        contentAlignment = Alignment.Center,
    ) {
        CcForest("link", Modifier.fillMaxSize(), alpha = 0.35f)
        if (line.isNotEmpty()) Text(t(line), color = NF_INK, textAlign = TextAlign.Center, style = ccStyle(CcMata, 18f, 0.3f))
        Text(t("[ ТАП - ПРОПУСТИТЬ ]"), color = NF_MUTE, style = ccStyle(CcPix, 11f, 1.5f), modifier = Modifier.align(Alignment.BottomCenter))
    }
}
