/*
 * Builds the sign-in screen as one scrolling column inside PixelScene: a brand header with an
 * account badge, an animated hero panel, a credential panel, three trust chips and a registration
 * hint. One infinite transition drives four looping values: a rotation angle, a pulse scale, a
 * scan position and a vertical float. These values are read only inside graphicsLayer and Canvas
 * lambdas, so each frame redraws those layers without recomposing LoginScreen. The login and
 * password states live here and are passed, with busy, error and onSignIn, to LoginPanelContent,
 * whose Content() becomes the panel body. AnimatedLoginButton is a separate button that runs its
 * own transition and accepts clicks only when active and not loading.
 */
package ru.welteria.vpn.ui

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * These two accents are internal so other files in the module can use them, while the panel and
 * line colours below stay private to this file.
 */
internal val LoginPink = Color(0xFFFF3D91)
internal val LoginPinkHi = Color(0xFFFF7BB5)
/**
 * The alpha byte F2 makes the panel about 95% opaque, so a little of the scene behind it shows
 * through.
 */
private val LoginPanel = Color(0xF20A0718)
private val LoginLine = Color(0xFF4B2149)

@Composable
fun LoginScreen(busy: Boolean, error: String?, onSignIn: (String, String) -> Unit) {
    // Plain remember keeps the typed text across recompositions but not across a configuration
    // change, because these states are not saveable.
    val login = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val transition = rememberInfiniteTransition(label = "login")
    // This runs one full turn every 10 s in restart mode; since 360° and 0° look the same, the
    // jump back is not visible on the rotating ring.
    val orbit by transition.animateFloat(0f, 360f, infiniteRepeatable(tween(10_000)), label = "orbit")
    // Reverse mode eases from 0.96 up to 1.06 and back, taking 1.5 s each way, so one heartbeat
    // cycle lasts 3 s.
    val pulse by transition.animateFloat(0.96f, 1.06f, infiniteRepeatable(tween(1_500), RepeatMode.Reverse), label = "pulse")
    // The range runs past 0..1 so the beam enters and leaves off-panel. For a 300 px panel, x goes
    // from -60 to 360 px, and the 32 dp half-width hides the edges.
    val scan by transition.animateFloat(-0.2f, 1.2f, infiniteRepeatable(tween(3_100)), label = "scan")
    // translationY is in pixels, so the hearts bob between 4 px up and 5 px down.
    val float by transition.animateFloat(-4f, 5f, infiniteRepeatable(tween(2_200), RepeatMode.Reverse), label = "float")

    PixelScene {
        // The background comes before verticalScroll so it fills the viewport. The insets and
        // padding come after it, so they scroll along with the content.
        Column(
            modifier = Modifier.fillMaxSize().background(Color(0xFF050611))
                .verticalScroll(rememberScrollState()).statusBarsPadding().navigationBarsPadding()
                .padding(horizontal = 18.dp, vertical = 12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Top area: brand and tagline on the left, account badge on the right.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    Row(verticalAlignment = Alignment.Top) {
                        Text("PIXEL", color = Color.White, style = PixelType.title.copy(fontSize = 29.sp))
                        Text("VPN", color = LoginPink, style = PixelType.title.copy(fontSize = 29.sp))
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("твоя свобода. без границ.", color = Color(0xFFD9CEE3), style = PixelType.small)
                        Spacer(Modifier.width(5.dp))
                        // Scaling inside graphicsLayer leaves the measured 11 dp size unchanged,
                        // so the pulse never shifts the tagline text.
                        PixelHeart(LoginPink, Modifier.size(11.dp).graphicsLayer { scaleX = pulse; scaleY = pulse })
                    }
                }
                // The fixed 114 dp width keeps the badge from taking space away from the brand
                // column in the SpaceBetween row.
                Column(
                    Modifier.width(114.dp).pixelBox(Color(0xFF10091E), LoginLine).padding(7.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text("PIXEL ACCOUNT", color = LoginPinkHi, style = PixelType.small.copy(fontSize = 8.sp))
                    Text("SECURE LOGIN", color = Px.dim, style = PixelType.small.copy(fontSize = 7.sp))
                }
            }

            Spacer(Modifier.height(14.dp))
            // 236 dp minus 4 dp of padding on each side leaves 228 dp, which matches the hero
            // height, so the art fills the panel vertically.
            Box(
                modifier = Modifier.fillMaxWidth().height(236.dp)
                    .pixelBox(LoginPanel, LoginPink.copy(alpha = .65f)).padding(4.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // Hero art on the right, with a sweeping scan beam, sparks and accent lines drawn on top.
                ReferenceHero(Modifier.align(Alignment.CenterEnd).fillMaxWidth(0.64f).height(228.dp))
                Canvas(Modifier.fillMaxSize()) {
                    val x = size.width * scan
                    // With the default clamp tiling, the transparent ends extend across the rest
                    // of the rect, so only a 64 dp band around x is tinted.
                    drawRect(Brush.horizontalGradient(listOf(Color.Transparent, LoginPink.copy(.16f), Color.Transparent), x - 32.dp.toPx(), x + 32.dp.toPx()))
                    // Nine sparks get fixed pseudo-scattered spots from modular arithmetic. For
                    // example, i=3 gives 69%49=20 and 93%84=9, so (0.68w, 0.15h). All x values
                    // fall in 0.48–0.96 of the width, over the hero side.
                    repeat(9) { i ->
                        val px = size.width * (.48f + ((i * 23) % 49) / 100f)
                        val py = size.height * ((.06f + ((i * 31) % 84) / 100f))
                        // Opacity rises with the index, from 0.15 at i=0 to 0.35 at i=8.
                        drawRect(LoginPink.copy(alpha = .15f + i * .025f), Offset(px, py), Size(2.dp.toPx(), 2.dp.toPx()))
                    }
                    // The top and bottom accent rules sit on the left, framing the text column
                    // rather than the hero art.
                    drawLine(LoginPink.copy(alpha = .55f), Offset(size.width * .04f, size.height * .08f), Offset(size.width * .39f, size.height * .08f), 1.dp.toPx())
                    drawLine(LoginPink.copy(alpha = .35f), Offset(size.width * .04f, size.height * .92f), Offset(size.width * .46f, size.height * .92f), 1.dp.toPx())
                }
                // The two small hearts use opposite signs of float, so they bob in counter-phase.
                PixelHeart(LoginPink, Modifier.align(Alignment.TopEnd).offset(x = (-12).dp, y = 12.dp).size(15.dp).graphicsLayer { translationY = float })
                PixelHeart(LoginPinkHi, Modifier.align(Alignment.Center).offset(x = 82.dp, y = (-62).dp).size(10.dp).graphicsLayer { translationY = -float })
                Column(Modifier.align(Alignment.CenterStart).fillMaxWidth(.5f).padding(start = 10.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("PRIVATE ACCESS", color = LoginPinkHi, style = PixelType.small.copy(fontSize = 8.sp))
                    // rotationZ pivots around the layer centre by default, so the rings and arcs
                    // spin in place around the static heart.
                    Box(Modifier.size(94.dp), contentAlignment = Alignment.Center) {
                        Canvas(Modifier.fillMaxSize().graphicsLayer { rotationZ = orbit }) {
                            // With no radius given, the outer circle uses half the min dimension,
                            // about 47 dp; the inner ring is 0.38 of the full dimension, about 36
                            // dp.
                            drawCircle(LoginLine, style = Stroke(1.dp.toPx()))
                            drawCircle(LoginPink.copy(alpha = .35f), radius = size.minDimension * .38f, style = Stroke(1.dp.toPx()))
                            // -90° starts at 12 o'clock and sweeps 78° clockwise. With useCenter
                            // false, this draws an open arc rather than a pie slice.
                            drawArc(LoginPink, -90f, 78f, false, style = Stroke(2.dp.toPx()))
                            drawArc(LoginPink.copy(alpha = .5f), 130f, 92f, false, style = Stroke(1.dp.toPx()))
                        }
                        PixelHeart(LoginPink, Modifier.size(55.dp).graphicsLayer { scaleX = pulse; scaleY = pulse })
                    }
                    Text("Один аккаунт WelteRia", color = Color.White, style = PixelType.small.copy(fontSize = 9.sp))
                    Text("твой секрет под защитой", color = LoginPinkHi, style = PixelType.small.copy(fontSize = 7.sp), textAlign = TextAlign.Center)
                    Text("ближе. тише. безопаснее.", color = Px.dim, style = PixelType.small.copy(fontSize = 6.sp), textAlign = TextAlign.Center)
                }
            }

            Spacer(Modifier.height(12.dp))
            PixelPanel(Modifier.fillMaxWidth(), panel = LoginPanel, line = LoginLine) {
                // Field state is held here and passed down as MutableState, so the panel content
                // never owns the credentials.
                with(LoginPanelContent(error, busy, onSignIn, login, password)) { Content() }
            }

            Spacer(Modifier.height(10.dp))
            // Equal weights split the width left after the two 7 dp gaps evenly among the three
            // chips.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.Top) {
                TrustChip("AMNEZIAWG", Modifier.weight(1f))
                TrustChip("NO LOGS", Modifier.weight(1f))
                TrustChip("PIXEL API", Modifier.weight(1f))
            }
            Text(
                "Нет аккаунта? Создай его на messenger.example - отдельная регистрация для VPN не нужна.",
                Modifier.padding(16.dp),
                color = Px.dim,
                style = PixelType.small.copy(fontSize = 8.sp),
                textAlign = TextAlign.Center,
            )
        }
    }
}

/**
 * The button uses its own transition, so its shimmer and breathing run at their own timings,
 * independent of the screen's animations.
 */
@Composable
internal fun AnimatedLoginButton(
    text: String,
    active: Boolean,
    loading: Boolean,
    onClick: () -> Unit,
) {
    val transition = rememberInfiniteTransition(label = "login-button")
    // As with the scan beam, the range overshoots 0..1 so the 80 dp glint fully enters and exits
    // the button.
    val shimmer by transition.animateFloat(-.35f, 1.35f, infiniteRepeatable(tween(2_400)), label = "login-button-shimmer")
    // The button breathes by only ±0.8%, so the edges move by well under a pixel per side on
    // narrow buttons.
    val breathe by transition.animateFloat(0.992f, 1.008f, infiniteRepeatable(tween(1_300), RepeatMode.Reverse), label = "login-button-breathe")

    // graphicsLayer comes before pixelBox, so the fill and border scale together. Clicks stay
    // disabled while loading even when active; loading alters nothing visible in this function.
    Box(
        modifier = Modifier.fillMaxWidth().height(62.dp)
            .graphicsLayer { scaleX = breathe; scaleY = breathe }
            .pixelBox(
                if (active) Color(0xFF971C60) else Color(0xFF2B203E),
                if (active) LoginPink else LoginLine,
            )
            .clickable(enabled = active && !loading, onClick = { onClick() }),
        contentAlignment = Alignment.Center,
    ) {
        Canvas(Modifier.fillMaxSize()) {
            // This overlay is drawn whether or not the button is active, so only the pixelBox fill
            // and border colours mark the state.
            drawRect(Brush.verticalGradient(listOf(LoginPink.copy(.40f), Color.Transparent, Color(0xFF4A0C38).copy(.65f))))
            val x = size.width * shimmer
            drawRect(Brush.horizontalGradient(listOf(Color.Transparent, Color.White.copy(.18f), Color.Transparent), x - 40.dp.toPx(), x + 40.dp.toPx()))
            // These are three mirrored streak pairs that thin and fade as i grows. i=0 is at 0.28h
            // with alpha 0.45 and 3 dp; i=2 is at 0.58h with alpha 0.25 and 1 dp, and its left
            // streak ends at 0.19w. Each pair rises 5 dp toward the middle.
            repeat(3) { i ->
                val y = size.height * (.28f + i * .15f)
                val alpha = .45f - i * .10f
                drawLine(LoginPinkHi.copy(alpha), Offset(size.width * .08f, y), Offset(size.width * (.24f - i * .025f), y - 5.dp.toPx()), (3 - i).dp.toPx())
                drawLine(LoginPinkHi.copy(alpha), Offset(size.width * .92f, y), Offset(size.width * (.76f + i * .025f), y - 5.dp.toPx()), (3 - i).dp.toPx())
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The heart and the label both dim to the inactive palette, matching the border colour
            // switch above.
            PixelHeart(if (active) LoginPinkHi else LoginLine, Modifier.size(22.dp))
            Spacer(Modifier.width(9.dp))
            Text(text, color = if (active) Color.White else Px.dim, style = PixelType.head.copy(fontSize = 16.sp))
        }
    }
}
