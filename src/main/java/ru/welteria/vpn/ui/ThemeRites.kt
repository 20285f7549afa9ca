package ru.welteria.vpn.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

/** Столько длится ритуал тем без своего видео (Cyberpunk, Смешарики), мс. */
const val THEME_RITE_MS = 8000L

/**
 * Слой ритуалов поверх всего экрана: пока ритуал темы идёт, он на экране; по концу или
 * пропуску зовётся finishRite темы.
 */
@Composable
fun ThemeRiteLayer() {
    val ctx = LocalContext.current
    // Only the first running rite is shown, so Bs wins over Cp and Cp wins over Sm.
    when {
        Bs.riteRunning -> BsRite { Bs.finishRite(ctx) }
        Cp.riteRunning -> ThemeRite(null) { Cp.finishRite(ctx) }
        Sm.riteRunning -> ThemeRite(t("РОМАШКА РАСКРЫВАЕТСЯ")) { Sm.finishRite() }
    }
}

// Ритуал без видео: экран палитры темы под музыку ритуала; тап — пропустить.
@Composable
private fun ThemeRite(title: String?, onDone: () -> Unit) {
    // The timer calls whatever onDone the latest composition passed, not the one captured at
    // start.
    val done by rememberUpdatedState(onDone)
    // Keyed on Unit, so recomposition doesn't restart the 8 s timer. It starts again only when the
    // rite re-enters composition.
    LaunchedEffect(Unit) {
        delay(THEME_RITE_MS)
        done()
    }
    Box(
        Modifier
            .fillMaxSize()
            .background(Tty.bg)
            .clickable(remember { MutableInteractionSource() }, null) { done() },
        Alignment.Center,
    ) {
        // The title is centred in the box, and the skip hint is pinned to the bottom-right.
        if (title != null) Text(title, color = Tty.hi, style = TtyType.head)
        Text(
            t("[ТАП] ПРОПУСТИТЬ"),
            color = Tty.mid,
            style = TtyType.small,
            modifier = Modifier.align(Alignment.BottomEnd).padding(30.dp),
        )
    }
}
