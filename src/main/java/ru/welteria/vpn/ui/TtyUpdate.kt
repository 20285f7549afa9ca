/*
 * Draws the app-update UI in Compose: a slim banner that fades and slides in to announce a new
 * version, and a full-screen overlay that offers the update and then tracks its progress. The
 * overlay reads everything from one UpdateUi value: its stage, byte counts, message and flags.
 * From the stage it derives the status line, the progress bar and the set of buttons. It keeps no
 * update state of its own. Taps go out through onStart and onDismiss, or onOpen and onHide on the
 * banner, so the caller must advance the stage and recompose with a new UpdateUi. Both views share
 * the megabytes formatter, the nfGlow frame and UpdateBadge.
 */
package ru.welteria.vpn.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import kotlin.math.roundToInt

/**
 * The three stages shown as steps under the progress bar. A stage's position in this list is its
 * step index. Stages not listed (OFFER, FAILED) give indexOf -1, so no step is marked for them.
 */
private val STEPS = listOf(
    UpdateStage.DOWNLOAD,
    UpdateStage.VERIFY,
    UpdateStage.INSTALL,
)

/**
 * Formats a byte count in mebibyte units with one decimal and a dot separator, because of
 * Locale.US. For example, 5_242_880 gives "5.0 МБ". Zero or a negative value, such as an unknown
 * total, gives "-".
 */
private fun megabytes(value: Long): String =
    if (value <= 0) "-" else String.format(Locale.US, "%.1f МБ", value / 1_048_576.0)

// Мягкое красное свечение вокруг рамки: несколько обводок, затухающих наружу.
private fun Modifier.nfGlow(strength: Float = 1f): Modifier = drawBehind {
    // Draws six stroked rectangles at growing distances outside the bounds, each fainter than the
    // last. Ring i sits i*3dp out with alpha 0.07*strength*(7-i)/6, so at strength 1 the first
    // ring is 0.07 at 3dp and the last about 0.012 at 18dp. Because it paints in drawBehind before
    // the later background modifier, the glow stays under the panel fill and spills past the
    // layout bounds without taking layout space.
    val steps = 6
    for (i in 1..steps) {
        val spread = i * 3.dp.toPx()
        drawRect(
            color = NF_RED.copy(alpha = 0.07f * strength * (steps + 1 - i) / steps),
            topLeft = Offset(-spread, -spread),
            size = Size(size.width + spread * 2, size.height + spread * 2),
            style = Stroke(width = 3.dp.toPx()),
        )
    }
}

@Composable
fun UpdateBanner(
    version: String,
    beta: Boolean,
    onOpen: () -> Unit,
    onHide: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Starts false so the first frame renders at alpha 0. The effect then flips it once to true,
    // which makes animateFloatAsState run from 0 to 1 over 420 ms instead of the banner appearing
    // at full opacity.
    val shown = remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { shown.value = true }
    val alpha = animateFloatAsState(
        targetValue = if (shown.value) 1f else 0f,
        animationSpec = tween(420),
        label = "banner",
    )
    // Modifier order matters here. Padding and the width cap come first, so the glow, fill and
    // border wrap the capped width. clickable comes before the inner padding, so a tap anywhere on
    // the panel opens the update. The inner ОБНОВИТЬ and × have their own click handlers, which
    // take taps on them, so × calls onHide without opening.
    Row(
        modifier = modifier
            .padding(horizontal = 14.dp)
            .widthIn(max = 520.dp)
            .fillMaxWidth()
            .graphicsLayer {
                // Read inside the graphicsLayer block, the animated value updates the layer each
                // frame. At alpha 0 the banner sits 24dp lower and rises into place as alpha
                // reaches 1.
                this.alpha = alpha.value
                translationY = (1f - alpha.value) * 24.dp.toPx()
            }
            .nfGlow()
            .background(NF_PANEL)
            .border(1.dp, NF_RED)
            .clickable(onClick = onOpen)
            .padding(start = 12.dp, top = 9.dp, end = 6.dp, bottom = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Красная полоса-маркер слева.
        Box(Modifier.width(3.dp).height(30.dp).background(NF_RED_HI))
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(
                "+ " + t("ЕСТЬ ОБНОВЛЕНИЕ"),
                color = NF_RED_HI,
                style = ccStyle(CcPix, 9.5f, 1.2f),
                maxLines = 1,
            )
            Spacer(Modifier.height(3.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight with fill = false lets a long version string shrink and end in an
                // ellipsis, keeping room for the badge, while a short one stays at its natural
                // width.
                Text(
                    "NII Iznanka $version",
                    color = Color.White,
                    style = ccStyle(CcSans, 12.5f, 0.3f),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f, fill = false),
                )
                if (beta) {
                    Spacer(Modifier.width(6.dp))
                    UpdateBadge(beta = true)
                }
            }
        }
        Spacer(Modifier.width(8.dp))
        Text(
            t("ОБНОВИТЬ"),
            modifier = Modifier
                .background(NF_RED)
                .border(1.dp, NF_RED_HI)
                .clickable(onClick = onOpen)
                .padding(horizontal = 12.dp, vertical = 9.dp),
            color = Color.White,
            style = ccStyle(CcPix, 11.5f, 1.2f),
            maxLines = 1,
        )
        Text(
            "×",
            modifier = Modifier
                .clickable(onClick = onHide)
                .padding(horizontal = 9.dp, vertical = 4.dp),
            color = NF_MUTE,
            style = ccStyle(CcSans, 18f),
        )
    }
}

/**
 * Beta is a filled red tag with white text. Stable is an outlined tag in NF_OK, with a 60% alpha
 * border and no fill.
 */
@Composable
private fun UpdateBadge(beta: Boolean) {
    Text(
        if (beta) "BETA" else "STABLE",
        color = if (beta) Color.White else NF_OK,
        style = ccStyle(CcPix, 9f, 1f),
        maxLines = 1,
        modifier = Modifier
            .then(
                if (beta) Modifier.background(NF_RED)
                else Modifier.border(1.dp, NF_OK.copy(alpha = 0.6f)),
            )
            .padding(horizontal = 6.dp, vertical = 2.dp),
    )
}

@Composable
private fun UpdateLabel(text: String) {
    Text(text, color = NF_MUTE, style = ccStyle(CcPix, 9.5f, 1.4f), maxLines = 1)
}

@Composable
private fun UpdateProgress(ui: UpdateUi) {
    // Fraction of bytes received, clamped to 0..1 so an overshoot cannot overfill the bar. With an
    // unknown total (0 or less) it stays 0.
    val ratio = if (ui.total > 0) (ui.received.toFloat() / ui.total).coerceIn(0f, 1f) else 0f
    // Maps the stage to one bar position: download fills only the first 80%, verify jumps to 90%
    // and install to full. For example, 50 of 100 bytes while downloading gives 0.40. A failure
    // keeps the download position if any bytes had arrived, and otherwise resets the bar to empty.
    val overall = when (ui.stage) {
        UpdateStage.OFFER -> 0f
        UpdateStage.DOWNLOAD -> ratio * 0.80f
        UpdateStage.VERIFY -> 0.90f
        UpdateStage.INSTALL -> 1f
        UpdateStage.FAILED -> if (ui.received > 0) ratio * 0.80f else 0f
    }
    // Animated over 300 ms, so jumps between stages or byte updates slide rather than snap.
    val animated = animateFloatAsState(
        targetValue = overall,
        animationSpec = tween(300),
        label = "progress",
    )
    val failed = ui.stage == UpdateStage.FAILED
    Box(
        Modifier.fillMaxWidth().height(8.dp)
            .background(NF_PANEL2)
            .border(1.dp, NF_LINE2),
    ) {
        // The inner box uses the animated value as its width fraction. On failure, a two-stop
        // gradient of the same warning color gives a solid fill in place of the red gradient.
        Box(
            Modifier.fillMaxHeight().fillMaxWidth(animated.value).background(
                if (failed) Brush.horizontalGradient(listOf(NF_WARN, NF_WARN))
                else Brush.horizontalGradient(listOf(NF_RED, NF_RED_HI)),
            ),
        )
    }
    Spacer(Modifier.height(8.dp))
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        val stageIndex = STEPS.indexOf(ui.stage)
        listOf(
            t("ЗАГРУЗКА"),
            t("ПРОВЕРКА"),
            t("УСТАНОВКА"),
        ).forEachIndexed { index, title ->
            // Шаг считаем пройденным, если текущий ушёл дальше или это шаг
            // установки на стадии установки.
            val reached = stageIndex > index || (stageIndex == index && ui.stage == UpdateStage.INSTALL)
            // Worked case: in VERIFY stageIndex is 1, so step 0 shows "✓" in NF_INK, step 1 shows
            // "▸" in NF_RED_HI and step 2 stays muted. Because current is tested first in both
            // when blocks, the current step always gets the arrow and highlight, even when reached
            // is also true, as in INSTALL.
            val current = stageIndex == index
            Text(
                text = when {
                    reached && !current -> "✓ $title"
                    current -> "▸ $title"
                    else -> title
                },
                color = when {
                    current -> NF_RED_HI
                    reached -> NF_INK
                    else -> NF_MUTE
                },
                style = ccStyle(CcPix, 9.5f, 1f),
                maxLines = 1,
            )
        }
    }
}

@Composable
private fun UpdateAction(
    label: String,
    primary: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // Passes every argument through to SoundButton unchanged and in the same order.
    SoundButton(label, primary, modifier, onClick)
}

@Composable
fun TtyUpdateOverlay(
    ui: UpdateUi,
    onStart: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Busy covers the three running stages. While it holds, the action buttons are not composed,
    // so the user cannot restart or dismiss the overlay mid-update.
    val busy = ui.stage == UpdateStage.DOWNLOAD ||
        ui.stage == UpdateStage.VERIFY ||
        ui.stage == UpdateStage.INSTALL
    // The same clamped ratio as in UpdateProgress, used here for the percentage. For example,
    // 3_145_728 of 10_485_760 bytes reads "3.0 МБ" of "10.0 МБ" at 30%.
    val ratio = if (ui.total > 0) (ui.received.toFloat() / ui.total).coerceIn(0f, 1f) else 0f
    val statusText = when (ui.stage) {
        UpdateStage.OFFER -> t("Готово к загрузке.")
        UpdateStage.DOWNLOAD -> t("Загружено ") + megabytes(ui.received) +
            t(" из ") + megabytes(ui.total) + " · " + (ratio * 100).roundToInt() + "%"
        UpdateStage.VERIFY -> t("Сверяю контрольную сумму.")
        UpdateStage.INSTALL -> t("Android попросит подтвердить установку.")
        // On failure the status text comes straight from ui.message and is drawn in NF_WARN below.
        UpdateStage.FAILED -> ui.message
    }
    // Drops only an exact trailing " BETA", so "7.0 BETA" shows as "7.0". The beta state is shown
    // by the badge instead.
    val shortVersion = ui.version.removeSuffix(" BETA")

    // The clickable with no indication and an empty handler takes taps on the dimmed backdrop.
    // Such taps neither close the overlay nor reach the screen beneath it.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xF2060606))
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = {},
            ),
        contentAlignment = Alignment.Center,
    ) {
        // Insets are applied before verticalScroll, so the content scrolls within the area between
        // the system bars. The width cap keeps the panel at most 440dp wide on large screens,
        // centered by the outer Box.
        Column(
            modifier = Modifier
                .statusBarsPadding()
                .navigationBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 16.dp)
                .widthIn(max = 440.dp),
        ) {
            // Панель с градиентной подложкой, свечением и четырьмя «+» по углам.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .nfGlow(strength = 0.7f)
                    .background(Brush.verticalGradient(0f to NF_PANEL2, 1f to NF_PANEL))
                    .border(1.dp, NF_LINE2),
            ) {
                CcPlus(size = 12.dp, color = NF_RED, modifier = Modifier.align(Alignment.TopStart).padding(6.dp))
                CcPlus(size = 12.dp, color = NF_RED, modifier = Modifier.align(Alignment.TopEnd).padding(6.dp))
                CcPlus(size = 12.dp, color = NF_RED, modifier = Modifier.align(Alignment.BottomStart).padding(6.dp))
                CcPlus(size = 12.dp, color = NF_RED, modifier = Modifier.align(Alignment.BottomEnd).padding(6.dp))
                Column(modifier = Modifier.padding(horizontal = 22.dp, vertical = 24.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            "+ " + t("ОБНОВЛЕНИЕ"),
                            color = NF_RED_HI,
                            style = ccStyle(CcPix, 10.5f, 1.5f),
                        )
                        Spacer(Modifier.weight(1f))
                        UpdateBadge(beta = ui.beta)
                    }
                    Spacer(Modifier.height(10.dp))
                    Text("НИИ ИЗНАНКА", color = NF_MUTE, style = ccStyle(CcPix, 10f, 1.5f))
                    Text(shortVersion, color = NF_INK, style = ccStyle(CcMata, 34f, 0.5f), maxLines = 1)
                    Spacer(Modifier.height(14.dp))
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .border(1.dp, NF_LINE)
                            .padding(horizontal = 12.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(Modifier.weight(1f)) {
                            UpdateLabel(t("БЫЛО"))
                            Text("6.2.1", color = NF_INK2, style = ccStyle(CcMata, 17f), maxLines = 1)
                        }
                        Text("→", color = NF_RED_HI, style = ccStyle(CcSans, 20f), modifier = Modifier.padding(horizontal = 10.dp))
                        Column(Modifier.weight(1f), horizontalAlignment = Alignment.End) {
                            UpdateLabel(t("СТАЛО"))
                            Text(shortVersion, color = NF_RED_HI, style = ccStyle(CcMata, 17f), maxLines = 1)
                        }
                    }
                    Spacer(Modifier.height(16.dp))
                    UpdateLabel(t("ЧТО НОВОГО"))
                    Spacer(Modifier.height(6.dp))
                    // ifBlank also replaces notes made only of whitespace with the default text.
                    Text(
                        ui.notes.ifBlank { t("Исправления и улучшения.") },
                        color = NF_INK2,
                        style = ccStyle(CcSans, 13f, 0.1f),
                        lineHeight = 18.sp,
                    )
                    Spacer(Modifier.height(12.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        UpdateLabel(t("РАЗМЕР"))
                        Spacer(Modifier.weight(1f))
                        // Shows the total in megabytes, or "-" while the size is unknown.
                        Text(megabytes(ui.total), color = NF_INK, style = ccStyle(CcSans, 12.5f, 0.3f))
                    }
                    // The mandatory flag adds this warning line and, further down, removes the
                    // ПОЗЖЕ button.
                    if (ui.mandatory) {
                        Spacer(Modifier.height(10.dp))
                        Text(t("Это обязательное обновление."), color = NF_WARN, style = ccStyle(CcSans, 12f, 0.2f))
                    }
                    Spacer(Modifier.height(18.dp))
                    UpdateProgress(ui)
                    Spacer(Modifier.height(10.dp))
                    Text(
                        statusText,
                        color = if (ui.stage == UpdateStage.FAILED) NF_WARN else NF_MUTE,
                        style = ccStyle(CcSans, 12f, 0.2f),
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // Buttons appear only in OFFER and FAILED. In FAILED the primary label becomes
                    // ПОВТОРИТЬ, but the button still calls onStart.
                    if (!busy) {
                        Spacer(Modifier.height(18.dp))
                        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                            // Weights of 1.4 to 1 give the primary button about 58% of the row
                            // when both buttons are shown. When the update is mandatory it is
                            // alone and takes the whole row.
                            UpdateAction(
                                label = t(
                                    if (ui.stage == UpdateStage.FAILED) {
                                        "ПОВТОРИТЬ"
                                    } else {
                                        "ОБНОВИТЬ СЕЙЧАС"
                                    },
                                ),
                                primary = true,
                                modifier = Modifier.weight(1.4f),
                                onClick = onStart,
                            )
                            if (!ui.mandatory) {
                                UpdateAction(
                                    label = t("ПОЗЖЕ"),
                                    primary = false,
                                    modifier = Modifier.weight(1f),
                                    onClick = onDismiss,
                                )
                            }
                        }
                    }
                    Spacer(Modifier.height(14.dp))
                    Text(
                        t("Ключ, настройки и темы сохранятся."),
                        color = NF_MUTE,
                        style = ccStyle(CcSans, 11f, 0.2f),
                        textAlign = TextAlign.Center,
                        modifier = Modifier.fillMaxWidth().alpha(0.9f),
                    )
                }
            }
        }
    }
}
