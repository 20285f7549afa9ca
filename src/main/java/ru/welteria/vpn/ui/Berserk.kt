/*
 * Builds a themed screen from three visual layers and a theme picker: a cropped background scene
 * with gradient shading, an animated power dial whose halo follows the connection state, and a
 * full-screen intro video that reports when it ends. BsPowerDial keeps all of its animation state
 * locally (an infinite transition, state-animated glow and press scale, and a one-shot burst) and
 * passes the current values to drawMarkHalo on every frame. BsThemeCard lays out tiles that call
 * quitOthers before turning on the chosen theme. After any running intro sequence finishes, it
 * sets ThemeGate.openAt, and BsThemeTile ignores taps until that moment has passed.
 */
package ru.welteria.vpn.ui

import android.net.Uri
import android.widget.VideoView
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.res.imageResource
import ru.welteria.vpn.R

/**
 * Used as the width-to-height ratio of the background art. BsScene computes the image width as
 * height × ART_ASPECT × 1.06.
 */
private const val ART_ASPECT = 0.5569307f
/**
 * Shared palette. BONE is used for strokes, text and tints. EMBER and EMBER_DEEP are used for
 * glows, the burst and slider tracks.
 */
private val BONE = Color(0xFFECE5D8)
private val EMBER = Color(0xFFEA2B3D)
private val EMBER_DEEP = Color(0xFFC4162A)

/**
 * Picks between two wordings by reading Bs.on at the moment of the call. Callers pass both strings
 * every time.
 */
fun bsWord(plain: String, dark: String): String = if (Bs.on) dark else plain

/**
 * Paints three layers in order, each over the last: the image, a red radial glow and a dark
 * vertical gradient. awake and live only set the glow target (live 0.9, awake 0.7, otherwise
 * 0.25), and the glow animates there over 900 ms.
 */
@Composable
fun BsScene(
    awake: Boolean,
    live: Boolean,
    modifier: Modifier = Modifier,
) {
    val bg = ImageBitmap.imageResource(R.drawable.bs_bg)
    // Keyed on the bitmap, so the painter is rebuilt only when a different bitmap instance is
    // returned.
    val bgPainter = remember(bg) { BitmapPainter(bg, filterQuality = FilterQuality.High) }
    val glow by animateFloatAsState(
        targetValue = if (live) 0.9f else if (awake) 0.7f else 0.25f,
        animationSpec = tween(900),
        label = "bsSceneGlow",
    )
    BoxWithConstraints(modifier.clipToBounds()) {
        // The image width is derived from the height, not the width, so the art keeps its ratio at
        // any screen width.
        val h = maxHeight
        // requiredWidth ignores the parent's width limit, and the image is centred, so the sides
        // overflow and the clipToBounds above cuts them off. Example: with maxHeight 800 dp the
        // width is 800 × 0.5569307 × 1.06 ≈ 472 dp, so on a 400 dp wide box about 36 dp is cut on
        // each side.
        Image(
            bgPainter,
            null,
            Modifier
                .align(Alignment.TopCenter)
                .fillMaxHeight()
                .requiredWidth(h * ART_ASPECT * 1.06f),
            Alignment.TopCenter,
            ContentScale.Crop,
        )
        // The centre sits at half the width and 16% down, in pixels from constraints. The radius
        // is a fixed 900 px whatever the screen size. The alpha peaks at 0.9 × 0.16 = 0.144 when
        // live and fades to transparent at 55% of the radius.
        Box(
            Modifier
                .fillMaxSize()
                .background(
                    Brush.radialGradient(
                        0f to EMBER_DEEP.copy(alpha = glow * 0.16f),
                        0.55f to Color.Transparent,
                        center = Offset(constraints.maxWidth * 0.5f, constraints.maxHeight * 0.16f),
                        radius = 900f,
                    )
                )
        )
        // Darkest at the very top (0.62), lightest at 12% (0.2), then darkening steadily to opaque
        // black at the bottom. Content in the lower part therefore sits on near-black.
        Box(
            Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        0f to Color.Black.copy(alpha = 0.62f),
                        0.12f to Color.Black.copy(alpha = 0.2f),
                        0.44f to Color.Black.copy(alpha = 0.44f),
                        0.72f to Color.Black.copy(alpha = 0.86f),
                        1f to Color.Black,
                    )
                )
        )
    }
}

/**
 * Three visual states come from the flags: active, ready (connected and not active), and idle.
 * enabled only gates the click and greys the tint. The 216 dp box scales down while pressed, and
 * its click shows no indication because the indication is null.
 */
@Composable
fun BsPowerDial(
    connected: Boolean,
    active: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    val brand = ImageBitmap.imageResource(R.drawable.bs_brand)
    val brandPainter = remember(brand) { BitmapPainter(brand, filterQuality = FilterQuality.High) }

    // One infinite transition drives three loops. spin makes a full turn in 2.2 s while active and
    // in 26 s otherwise.
    val inf = rememberInfiniteTransition(label = "bsMark")
    val spin by inf.animateFloat(
        0f,
        360f,
        infiniteRepeatable(tween(if (active) 2200 else 26000, easing = LinearEasing)),
        label = "bsSpin",
    )
    // A linear 0→1 sawtooth used as the phase of the expanding rings. It takes 1.5 s while active
    // and 4.6 s otherwise.
    val wave by inf.animateFloat(
        0f,
        1f,
        infiniteRepeatable(tween(if (active) 1500 else 4600, easing = LinearEasing)),
        label = "bsWave",
    )
    // Swings between 0.72 and 1 and back every 2.7 s. It is only applied in the ready state, to
    // the halo glow and the brand scale.
    val breath by inf.animateFloat(
        0.72f,
        1f,
        infiniteRepeatable(tween(2700), RepeatMode.Reverse),
        label = "bsBreath",
    )
    // The glow targets 1 when active, 0.9 when ready and 0.16 when idle. In the ready state the
    // halo receives glow × breath, so it pulses between about 0.65 and 0.9.
    val ready = connected && !active
    val glow by animateFloatAsState(
        targetValue = if (active) 1f else if (ready) 0.9f else 0.16f,
        animationSpec = tween(700),
        label = "bsGlow",
    )
    // burst rests at 1, which drawMarkHalo skips. Whenever connected is true at first composition
    // or becomes true, it snaps to 0 and runs linearly back to 1 over 1050 ms, drawing one flash.
    // A false value restarts the effect, which cancels any running flash and snaps it back to 1.
    val burst = remember { Animatable(1f) }
    LaunchedEffect(connected) {
        if (connected) {
            burst.snapTo(0f)
            burst.animateTo(1f, tween(1050, easing = LinearEasing))
        } else {
            burst.snapTo(1f)
        }
    }
    // The dial reads the pressed state from its own interaction source and scales to 0.955 over
    // 120 ms while held.
    val itx = remember { MutableInteractionSource() }
    val pressed by itx.collectIsPressedAsState()
    val press by animateFloatAsState(
        if (pressed) 0.955f else 1f,
        tween(120),
        label = "bsPress",
    )

    Box(
        Modifier
            .size(216.dp)
            .scale(press)
            .clickable(itx, null, enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Canvas(Modifier.fillMaxSize()) {
            // The radius is 0.31 of the smaller side, about 67 dp in the 216 dp box. The outer
            // dark disc (2.1×) and the glow (2.6×) therefore reach past the box edges. Three rings
            // show while active, two while ready and none when idle. Arcs show in both the active
            // and ready states.
            drawMarkHalo(
                center = Offset(size.width / 2f, size.height / 2f),
                radius = 0.31f * size.minDimension,
                glow = glow * (if (ready) breath else 1f),
                spin = spin,
                wave = wave,
                waves = if (active) 3 else if (ready) 2 else 0,
                arcs = active || ready,
                arcAlpha = if (active) 0.95f else 0.5f,
                burst = burst.value,
            )
        }

        // Fills 62% of the dial height at a fixed aspect. In the ready state the scale 0.98 +
        // breath × 0.03 moves between about 1.002 and 1.01, in step with the halo.
        Image(
            brandPainter,
            null,
            Modifier
                .fillMaxHeight(0.62f)
                .aspectRatio(0.64220184f)
                .alpha(if (ready) 1f else if (active) 0.9f else 0.62f)
                .scale(if (ready) 0.98f + breath * 0.03f else 1f),
            colorFilter = ColorFilter.tint(
                when {
                    !enabled -> Tty.mid
                    ready -> Color(0xFFFFD9C8)
                    active -> BONE
                    else -> BONE.copy(alpha = 0.55f)
                }
            ),
        )
    }
}

/**
 * Paints back to front: two dark discs, an optional radial glow, a thin ring, optional rotating
 * arcs, the expanding rings, then the optional burst. Every size is a multiple of radius, and
 * stroke widths never drop below 1 px.
 */
private fun DrawScope.drawMarkHalo(
    center: Offset,
    radius: Float,
    glow: Float,
    spin: Float,
    wave: Float,
    waves: Int,
    arcs: Boolean,
    arcAlpha: Float,
    burst: Float,
) {
    // Nothing is drawn when the radius is 1 px or less.
    if (radius <= 1f) return

    drawCircle(Color.Black.copy(alpha = 0.42f), radius * 2.1f, center)
    drawCircle(Color.Black.copy(alpha = 0.34f), radius * 1.5f, center)
    // The glow gradient is skipped at near-zero strength. Its stops peak at 42% of 2.6 × radius.
    if (glow > 0.02f) {
        val glowRadius = radius * 2.6f
        drawCircle(
            Brush.radialGradient(
                0f to EMBER_DEEP.copy(alpha = glow * 0.2f),
                0.42f to Color(0xFFFF6060).copy(alpha = glow * 0.34f),
                0.62f to EMBER_DEEP.copy(alpha = glow * 0.24f),
                1f to Color.Transparent,
                center = center,
                radius = glowRadius,
            ),
            glowRadius,
            center,
        )
    }
    // The ring colour switches at a glow of 0.5. The idle target of 0.16 falls below it, while the
    // ready minimum of about 0.65 stays above it.
    val ring = if (glow > 0.5f) Color(0xFFFF8A78).copy(alpha = 0.65f) else BONE.copy(alpha = 0.14f)
    drawCircle(ring, radius * 1.42f, center, style = Stroke(width = (radius * 0.012f).coerceAtLeast(1f)))

    // три вращающиеся дуги; третья нарезана на 16 штрихов
    if (arcs) {
        // Each triple holds a radius factor, a sweep in degrees and an alpha factor. The first arc
        // turns with spin, the second turns the other way at 0.7 of that speed, and the third
        // turns at 0.32.
        listOf(
            Triple(1.62f, 44f, 1f),
            Triple(1.5f, 20f, 0.7f),
            Triple(1.78f, 5f, 0.42f),
        ).forEachIndexed { i, (rr, sweep, fade) ->
            val rotation = when (i) {
                0 -> spin
                1 -> -spin * 0.7f
                else -> 0.32f * spin
            }
            val ar = rr * radius
            // For the first two arcs the loop draws once, then adds 360 and exits. For the third
            // it draws 16 dashes of 5°, one every 22.5° (16 × 22.5 = 360).
            val pieces = if (i == 2) 16 else 1
            var start = 0f
            while (start < 360f && pieces > 0) {
                withTransform({ rotate(rotation, center) }) {
                    drawArc(
                        color = BONE.copy(alpha = arcAlpha * fade),
                        startAngle = start + if (i == 1) 120f else 0f,
                        sweepAngle = sweep,
                        useCenter = false,
                        topLeft = Offset(center.x - ar, center.y - ar),
                        size = Size(2 * ar, 2 * ar),
                        style = Stroke(width = (radius * 0.018f).coerceAtLeast(1f), cap = StrokeCap.Round),
                    )
                }
                start += if (i == 2) 22.5f else 360f
            }
        }
    }

    for (i in 0 until waves) {
        // Ring i is shifted in phase by i/waves. With three rings and wave = 0.5, t is 0.5, 0.833
        // and 0.167. Each ring grows from 1.4 to 2.7 × radius while its alpha 0.45(1−t)² falls. At
        // t = 0.5 the alpha is 0.1125.
        val t = ((wave + i.toFloat() / waves) % 1f)
        drawCircle(
            BONE.copy(alpha = (1f - t) * (0.45f * (1f - t))),
            radius * (t * 1.3f + 1.4f),
            center,
            style = Stroke(width = (radius * 0.011f).coerceAtLeast(1f)),
        )
    }

    // Drawn only while burst is strictly between 0 and 1. It grows from 0.6 to 3.2 × radius as its
    // alpha fades with (1 − burst).
    if (burst > 0.001f && burst < 0.999f) {
        val burstRadius = radius * (burst * 2.6f + 0.6f)
        drawCircle(
            Brush.radialGradient(
                0f to Color(0xFFFFECE2).copy(alpha = 0.9f * (1f - burst)),
                0.55f to EMBER.copy(alpha = (1f - burst) * 0.5f),
                1f to Color.Transparent,
                center = center,
                radius = burstRadius,
            ),
            burstRadius,
            center,
        )
    }
}

/**
 * Fills the screen with a VideoView playing a raw resource. onDone is called on completion, on a
 * playback error, or when the label is tapped.
 */
@Composable
fun BsRite(onDone: () -> Unit) {
    Box(Modifier.fillMaxSize().background(Color.Black), Alignment.TopStart) {
        AndroidView(
            factory = {
                VideoView(it).apply {
                    // Builds an android.resource URI from the package name and the raw resource
                    // id.
                    setVideoURI(Uri.parse("android.resource://${it.packageName}/${R.raw.bs_rite}"))
                    NfSound.muteVideo(this)
                    setOnCompletionListener { onDone() }
                    // Returning true marks the error as handled, so MediaPlayer does not also call
                    // the completion listener.
                    setOnErrorListener { _, _, _ ->
                        onDone()
                        true
                    }
                    // Playback starts inside factory, which runs when the view is created.
                    start()
                }
            },
            modifier = Modifier.fillMaxSize(),
        )
        // The outer 20 dp padding sits outside the clickable and acts as a margin. The inner 10 dp
        // padding enlarges the touch area around the text.
        Text(
            t("[ ПРОПУСТИТЬ ]"),
            color = BONE,
            style = TtyType.small,
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(20.dp)
                .clickable { onDone() }
                .padding(10.dp),
        )
    }
}

// новая тема выключает все остальные, кроме keep
fun quitOthers(keep: String) {
    // Each theme is disabled only if its on flag is set. A keep value starting with "nf:" spares
    // Nc. The empty string matches no id, so every active theme is switched off.
    if (!keep.startsWith("nf:") && Nc.on) Nc.disable()
    if (keep != "cicada" && Cc.on) Cc.disable()
    if (keep != "globe" && Gb.on) Gb.disable()
    if (keep != "berserk" && Bs.on) Bs.disable()
    if (keep != "cyber" && Cp.on) Cp.disable()
    if (keep != "smesh" && Sm.on) Sm.disable()
}

@Composable
fun BsThemeCard(modifier: Modifier = Modifier) {
    // Read inside the tile onClick lambdas for Bs.beginRite and Bs.setAmbient.
    val ctx = LocalContext.current
    // True while any of the listed intro sequences is running or Cc.booting is set. Gb is not
    // included, since its tile calls enable() and does not start a rite.
    val riteNow = Bs.riteRunning || Cp.riteRunning || Sm.riteRunning || Cc.riteRunning || Cc.booting
    // Starts equal to riteNow so that the first composition never sets the gate.
    var wasBusy by remember { mutableStateOf(riteNow) }
    LaunchedEffect(riteNow) {
        // Only the change from busy to idle sets the gate, to 1.5 s from now. BsThemeTile ignores
        // taps until then.
        if (wasBusy && !riteNow) ThemeGate.openAt = System.currentTimeMillis() + 1500L
        wasBusy = riteNow
    }
    Column(modifier) {
        PxCard(Modifier.fillMaxWidth(), padding = 14.dp) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Every theme tile follows the same order: check the theme's own flag, disable the
                // others through quitOthers, then start this theme.
                BsThemeTile(
                    title = "НИИ ИЗНАНКА",
                    subtitle = t("Главная тема"),
                    selected = Cc.on,
                    onClick = {
                        if (!Cc.on) {
                            quitOthers(keep = "cicada")
                            Cc.beginRite()
                        }
                    },
                    modifier = Modifier.weight(1f),
                    icon = { CcPreview() },
                )
                // Selected only when none of the six flags is set. Its click passes an empty keep,
                // which disables everything.
                BsThemeTile(
                    title = t("КЛАССИКА"),
                    subtitle = t("Прежний тёмный терминал"),
                    selected = !Bs.on && !Cp.on && !Sm.on && !Gb.on && !Cc.on && !Nc.on,
                    onClick = { quitOthers(keep = "") },
                    modifier = Modifier.weight(1f),
                    icon = { BsPreviewDefault() },
                )
            }
            Spacer(Modifier.height(12.dp))
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                BsThemeTile(
                    title = "BERSERK",
                    subtitle = t("Клеймо и обряд"),
                    selected = Bs.on,
                    onClick = {
                        if (!Bs.on) {
                            quitOthers(keep = "berserk")
                            Bs.beginRite(ctx)
                        }
                    },
                    modifier = Modifier.weight(1f),
                    icon = { BsPreviewBerserk() },
                )
                BsThemeTile(
                    title = "CYBERPUNK",
                    subtitle = t("Живые обои и помехи"),
                    selected = Cp.on,
                    onClick = {
                        if (!Cp.on) {
                            quitOthers(keep = "cyber")
                            Cp.beginRite()
                        }
                    },
                    modifier = Modifier.weight(1f),
                    icon = { CpPreview() },
                )
            }
            Spacer(Modifier.height(12.dp))
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                BsThemeTile(
                    title = "СМЕШАРИКИ",
                    subtitle = t("Ромашка и полянка"),
                    selected = Sm.on,
                    onClick = {
                        if (!Sm.on) {
                            quitOthers(keep = "smesh")
                            Sm.beginRite()
                        }
                    },
                    modifier = Modifier.weight(1f),
                    icon = { SmPreview() },
                )
                BsThemeTile(
                    title = "ORBITAL",
                    subtitle = t("Глобус и 3D-города"),
                    selected = Gb.on,
                    onClick = {
                        if (!Gb.on) {
                            quitOthers(keep = "globe")
                            Gb.enable()
                        }
                    },
                    modifier = Modifier.weight(1f),
                    icon = { GbPreview() },
                )
            }
            // Each extra settings block depends on its own flag, so more than one block appears if
            // more than one flag is true.
            if (Cp.on) {
                Spacer(Modifier.height(14.dp))
                ConnectSoundRow("cyber", t("сигнал на подъём канала"))
            }
            if (Sm.on) {
                Spacer(Modifier.height(14.dp))
                ConnectSoundRow("smesh", t("колокольчик на подъём канала"))
            }
            if (Cc.on) {
                Spacer(Modifier.height(14.dp))
                CcSettings()
            }
            if (Bs.on) {
                Spacer(Modifier.height(14.dp))
                PxRow(
                    null,
                    t("ЭМБИЕНТ"),
                    if (Bs.ambient) t("играет по кругу") else t("выключен"),
                    trailing = {
                        Switch(
                            checked = Bs.ambient,
                            onCheckedChange = { Bs.setAmbient(ctx, it) },
                        )
                    },
                )
                Spacer(Modifier.height(6.dp))
                PxRow(
                    null,
                    t("ЗВУК КЛЕЙМА"),
                    if (BsConnectSound.on) t("играет на подъём канала") else t("выключен"),
                    trailing = {
                        Switch(
                            checked = BsConnectSound.on,
                            onCheckedChange = { BsConnectSound.setOn(it) },
                        )
                    },
                )
                // The first slider controls BsConnectSound.volume and is disabled while that sound
                // is off.
                Row(Modifier, Arrangement.Start, Alignment.CenterVertically) {
                    Slider(
                        value = BsConnectSound.volume,
                        onValueChange = { BsConnectSound.setVolume(it) },
                        modifier = Modifier.weight(1f),
                        enabled = BsConnectSound.on,
                        colors = SliderDefaults.colors(
                            thumbColor = BONE,
                            activeTrackColor = EMBER,
                            inactiveTrackColor = Tty.line,
                            disabledThumbColor = Tty.mid,
                            disabledActiveTrackColor = Tty.line,
                        ),
                    )
                    Spacer(Modifier.width(10.dp))
                    // The label truncates rather than rounds, so a volume of 0.537 shows 53%.
                    // Slider's default range is 0..1.
                    Text(
                        "${(BsConnectSound.volume * 100).toInt()}%",
                        color = Tty.mid,
                        style = TtyType.small,
                        modifier = Modifier.width(48.dp),
                        textAlign = TextAlign.End,
                    )
                }
                // The second slider controls Bs.volume and is enabled only while ambient playback
                // is on.
                Row(Modifier, Arrangement.Start, Alignment.CenterVertically) {
                    Slider(
                        value = Bs.volume,
                        onValueChange = { Bs.setVolume(it) },
                        modifier = Modifier.weight(1f),
                        enabled = Bs.ambient,
                        colors = SliderDefaults.colors(
                            thumbColor = BONE,
                            activeTrackColor = EMBER,
                            inactiveTrackColor = Tty.line,
                            disabledThumbColor = Tty.mid,
                            disabledActiveTrackColor = Tty.line,
                        ),
                    )
                    Spacer(Modifier.width(10.dp))
                    Text(
                        "${(Bs.volume * 100).toInt()}%",
                        color = Tty.mid,
                        style = TtyType.small,
                        modifier = Modifier.width(48.dp),
                        textAlign = TextAlign.End,
                    )
                }
            }
        }
    }
}

/**
 * A bordered tile that cannot be clicked once selected. Even when clickable, a tap runs onClick
 * only after ThemeGate.openAt has passed.
 */
@Composable
private fun BsThemeTile(
    title: String,
    subtitle: String,
    selected: Boolean,
    modifier: Modifier = Modifier,
    icon: @Composable () -> Unit,
    onClick: () -> Unit,
) {
    Column(
        modifier = modifier
            .border(1.dp, if (selected) Tty.hi else Tty.line)
            .clickable(enabled = !selected) {
                if (System.currentTimeMillis() >= ThemeGate.openAt) onClick()
            }
            .padding(1.dp),
    ) {
        // The preview area is fixed at a 0.62 aspect and clipped, so previews cannot spill over
        // the title.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(0.62f)
                .clipToBounds(),
            contentAlignment = Alignment.TopStart,
        ) { icon() }
        Column(Modifier.padding(horizontal = 9.dp, vertical = 8.dp)) {
            Text(
                title,
                color = if (selected) Tty.hi else Tty.fg,
                style = TtyType.small,
            )
            Spacer(Modifier.height(3.dp))
            // When selected, the subtitle is replaced by a fixed label.
            Text(
                if (selected) t("сейчас") else subtitle,
                color = Tty.mid,
                style = TtyType.tiny,
            )
        }
    }
}

/**
 * Draws a miniature of the default look using the TTY_NOTFOUND palette: a gradient, a mark and two
 * bars.
 */
@Composable
private fun BsPreviewDefault() {
    Box(
        Modifier.fillMaxSize().background(TTY_NOTFOUND.bg),
        contentAlignment = Alignment.Center,
    ) {
        Box(
            Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        0f to TTY_NOTFOUND.cardHi,
                        1f to TTY_NOTFOUND.bg,
                    )
                )
        )
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            TtyMark(22, color = TTY_NOTFOUND.hi)
            Spacer(Modifier.height(8.dp))
            Box(Modifier.width(44.dp).height(4.dp).background(TTY_NOTFOUND.hi))
            Spacer(Modifier.height(5.dp))
            Box(Modifier.width(30.dp).height(3.dp).background(TTY_NOTFOUND.line))
        }
    }
}

/**
 * Reuses the bitmaps from BsScene and BsPowerDial. The brand is shown at 34% of the height with
 * the same tint as the dial's ready state.
 */
@Composable
private fun BsPreviewBerserk() {
    val bg = ImageBitmap.imageResource(R.drawable.bs_bg)
    val brand = ImageBitmap.imageResource(R.drawable.bs_brand)
    Box(Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.Center) {
        val bgP = remember(bg) { BitmapPainter(bg, filterQuality = FilterQuality.High) }
        Image(bgP, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        Box(
            Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        0f to Color.Black.copy(alpha = 0.45f),
                        0.5f to Color.Black.copy(alpha = 0.25f),
                        1f to Color.Black.copy(alpha = 0.8f),
                    )
                )
        )
        val brandP = remember(brand) { BitmapPainter(brand, filterQuality = FilterQuality.High) }
        Image(brandP, null, Modifier.fillMaxHeight(0.34f).aspectRatio(0.64220184f), colorFilter = ColorFilter.tint(Color(0xFFFFD9C8)))
    }
}
