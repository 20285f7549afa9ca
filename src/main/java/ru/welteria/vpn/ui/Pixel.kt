/*
 * Provides the shared drawing vocabulary for the pixel-styled screens. Px and PixelType expose
 * colors and text styles, most of them forwarded from Tty and TtyType on each read, and every
 * framed widget draws its frame through the pixelBox modifier. Larger pieces are built from these
 * parts: PixelScene paints the backdrop, and panels, buttons, fields, rows and chips are placed
 * inside it. ProtocolRoute, PowerButton and Apostle run infinite transitions to animate connection
 * state. Button-like widgets share clickablePixel, so press feedback comes only from each widget's
 * own offset or scale, read back from a remembered MutableInteractionSource.
 */
package ru.welteria.vpn.ui

import androidx.compose.animation.Crossfade
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import ru.welteria.vpn.R

/** Палитра PIXEL-экранов поверх текущей TTY-палитры; accent — цвет «защищено». */
object Px {
    /**
     * Every member except accent is a getter, so each read returns the value Tty holds at that
     * moment instead of one captured when the object was created.
     */
    val bg get() = Tty.bg; val panel get() = Tty.card; val panelDim get() = Tty.cardHi
    val line get() = Tty.line; val dim get() = Tty.mid; val ink get() = Tty.fg
    /**
     * accent is a fixed color that does not follow Tty. accent2 and violet both return Tty.hi, so
     * they are currently the same color.
     */
    val accent = Color(0xFF72E85B); val accent2 get() = Tty.hi; val violet get() = Tty.hi
    val warn get() = Tty.warn
}

/** Типографика PIXEL-экранов: стили TtyType, title — самый крупный заголовок. */
object PixelType {
    /**
     * These are getters too, so each style is re-read from TtyType on every access.
     */
    val title get() = TtyType.huge; val head get() = TtyType.head
    val body get() = TtyType.body; val small get() = TtyType.small
}

/** Пиксельная рамка со срезанными углами: заливка, обводка и внутренние угловые точки шагом step. */
fun Modifier.pixelBox(fill: Color, border: Color = Px.line, step: Dp = 4.dp): Modifier = drawBehind {
    // step is converted to pixels once and used as the thickness of every strip and corner dot.
    // For example, 4 dp at density 2 gives px = 8.
    val px = step.toPx()
    val w = size.width
    val h = size.height
    // Two overlapping fill rectangles form a cross. One spans the full height inset px from the
    // sides; the other spans the full width inset px from the top and bottom. Each px×px corner
    // square therefore stays unpainted. With px = 8 on a 100×40 box, the fills are 84×40 at x=8
    // and 100×24 at y=8.
    drawRect(fill, Offset(px, 0f), Size(w - 2 * px, h))
    drawRect(fill, Offset(0f, px), Size(w, h - 2 * px))
    // Four border strips run along the edges between the cut corners. Each is px thick and
    // shortened by px at both ends, so the strips never meet each other.
    drawRect(border, Offset(px, 0f), Size(w - 2 * px, px))
    drawRect(border, Offset(px, h - px), Size(w - 2 * px, px))
    drawRect(border, Offset(0f, px), Size(px, h - 2 * px))
    drawRect(border, Offset(w - px, px), Size(px, h - 2 * px))
    // A px×px dot sits at each inner corner, at (8,8), (84,8), (8,24) and (84,24) in the example
    // above. These dots bridge the ends of neighbouring strips diagonally and form the stepped
    // corner.
    drawRect(border, Offset(px, px), Size(px, px))
    drawRect(border, Offset(w - 2 * px, px), Size(px, px))
    drawRect(border, Offset(px, h - 2 * px), Size(px, px))
    drawRect(border, Offset(w - 2 * px, h - 2 * px), Size(px, px))
}

@Composable
fun PixelPanel(
    modifier: Modifier = Modifier,
    panel: Color = Px.panel,
    line: Color = Px.line,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Padding is applied after pixelBox, so the 16×14 dp inset lies inside the drawn frame, and
    // the caller's modifier sizes the frame itself.
    Column(
        modifier = modifier.pixelBox(panel, line).padding(horizontal = 16.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        content = content,
    )
}

@Composable
fun PixelScene(content: @Composable BoxScope.() -> Unit) {
    // Decoration is painted in drawBehind, so children of the BoxScope always draw on top of the
    // glows and grid.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Px.bg)
            .drawBehind {
                // Two radial glows fade to transparent: a stronger violet one near the top right
                // and a faint accent2 one near the lower left. Both radii scale with width only.
                drawRect(
                    brush = Brush.radialGradient(
                        colors = listOf(Px.violet.copy(alpha = 0.20f), Color.Transparent),
                        center = Offset(size.width * 0.78f, size.height * 0.18f),
                        radius = size.width * 0.82f,
                    ),
                )
                drawRect(
                    brush = Brush.radialGradient(
                        colors = listOf(Px.accent2.copy(alpha = 0.08f), Color.Transparent),
                        center = Offset(size.width * 0.08f, size.height * 0.72f),
                        radius = size.width * 0.72f,
                    ),
                )
                // Lines start at 0 and repeat every 32 dp while below the edge. A 360 dp wide
                // screen gets vertical lines at 0, 32, … 352 dp, twelve in all, and none at the
                // far edge.
                val grid = 32.dp.toPx()
                var x = 0f
                while (x < size.width) {
                    drawLine(
                        Px.violet.copy(alpha = 0.045f),
                        Offset(x, 0f),
                        Offset(x, size.height),
                        strokeWidth = 1f,
                    )
                    x += grid
                }
                // Horizontal lines follow the same stepping, measured against height.
                var y = 0f
                while (y < size.height) {
                    drawLine(
                        Px.violet.copy(alpha = 0.045f),
                        Offset(0f, y),
                        Offset(size.width, y),
                        strokeWidth = 1f,
                    )
                    y += grid
                }
            },
        contentAlignment = Alignment.TopStart,
        content = content,
    )
}

@Composable
fun PixelButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    accent: Color = Px.accent2,
    enabled: Boolean = true,
) {
    // The source is remembered so that pressed state survives recomposition. clickablePixel emits
    // presses into it, and collectIsPressedAsState reads them back.
    val src = remember { MutableInteractionSource() }
    val pressed by src.collectIsPressedAsState()
    // While pressed, the face drops 3 dp, the same offset as the shadow, so it covers the shadow
    // and looks pushed in. The enabled check keeps a disabled button still.
    val lift = (if (pressed && enabled) 3f else 0f).dp
    // border is passed to pixelBox as both fill and outline, so the face is one solid block.
    // Disabled buttons get Px.line and no click handler.
    val border = if (enabled) accent else Px.line
    // An outer height of 52 dp fits the 49 dp face plus its 3 dp drop.
    Box(modifier = modifier.height(52.dp)) {
        // тень
        Box(Modifier.fillMaxWidth().height(49.dp).offset(y = 3.dp).pixelBox(Px.panelDim, Px.panelDim))
        // сама кнопка
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(49.dp)
                .offset(y = lift)
                .pixelBox(border, border)
                .then(
                    if (enabled) Modifier.clickablePixel(src, onClick)
                    else Modifier,
                ),
            contentAlignment = Alignment.Center,
        ) {
            // The label uses the background color so it stands out against the solid accent face,
            // and switches to Px.dim when disabled.
            Text(text, color = if (enabled) Px.bg else Px.dim, style = PixelType.head)
        }
    }
}

// Нажатие без индикации: отклик рисуют сами пиксельные кнопки.
@Composable
private fun Modifier.clickablePixel(src: MutableInteractionSource, onClick: () -> Unit): Modifier =
    clickable(interactionSource = src, indication = null, onClick = onClick)

@Composable
fun PixelField(
    value: String,
    onValue: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    isPassword: Boolean = false,
) {
    // Focus is tracked locally from the text field's onFocusChanged callback. It drives the border
    // color, the label color and the caret bar together.
    var focused by remember { mutableStateOf(false) }
    // The border color is animated rather than switched, so gaining or losing focus fades between
    // the two colors.
    val border by animateColorAsState(if (focused) Color(0xFFFF3D91) else Px.line, label = "field-border")
    Column(modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(label.uppercase(), color = if (focused) Color(0xFFFF79B4) else Px.dim, style = PixelType.small)
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(46.dp)
                .pixelBox(Px.panelDim, border, 4.dp)
                .padding(horizontal = 12.dp),
            contentAlignment = Alignment.CenterStart,
        ) {
            // The bar is shifted 7 dp left into the 12 dp horizontal padding, so it sits inside
            // the frame just ahead of the text rather than over it.
            if (focused) {
                Box(
                    Modifier
                        .offset(x = (-7).dp)
                        .size(width = 2.dp, height = 25.dp)
                        .background(Color(0xFFFF3D91)),
                )
            }
            // singleLine keeps the value on one line inside the fixed 46 dp box. With isPassword,
            // every character is displayed as '#', while onValue still receives the real text.
            BasicTextField(
                value = value,
                onValueChange = onValue,
                modifier = Modifier
                    .fillMaxWidth()
                    .onFocusChanged { focused = it.isFocused },
                textStyle = PixelType.body.copy(color = Px.ink),
                singleLine = true,
                visualTransformation = if (isPassword) PasswordVisualTransformation('#') else VisualTransformation.None,
                cursorBrush = SolidColor(Px.accent2),
            )
        }
    }
}

@Composable
fun PixelRow(key: String, value: String, valueColor: Color = Px.ink) {
    // SpaceBetween pins the key to the start of the full-width row and the value to its end.
    Row(
        Modifier.fillMaxWidth().padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(key, color = Px.dim, style = PixelType.small)
        Text(value, color = valueColor, style = PixelType.body)
    }
}

@Composable
fun StatusPill(text: String, color: Color, modifier: Modifier = Modifier) {
    // The fill is the same color at 10% alpha under a full-strength border, so one color argument
    // tints the whole pill.
    Row(
        modifier = modifier
            .pixelBox(color.copy(alpha = 0.10f), color)
            .padding(horizontal = 11.dp, vertical = 7.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(7.dp).background(color))
        // Leading spaces separate the text from the 7 dp square instead of a spacer.
        Text("  $text", color = color, style = PixelType.small)
    }
}

@Composable
fun MetricCard(
    label: String,
    value: String,
    modifier: Modifier = Modifier,
    valueColor: Color = Px.ink,
) {
    Column(
        modifier = modifier
            .pixelBox(Px.panelDim, Px.line)
            .padding(12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(label.uppercase(), color = Px.dim, style = PixelType.small)
        // maxLines = 1 keeps each card's value to a single line.
        Text(
            value,
            color = valueColor,
            style = PixelType.head,
            maxLines = 1,
        )
    }
}

@Composable
fun ProtocolRoute(isProtected: Boolean, isWarning: Boolean, modifier: Modifier = Modifier) {
    // phase runs from 0 to 1 every 1100 ms and restarts from 0 each cycle. Only the warning state
    // reads it.
    val transition = rememberInfiniteTransition(label = "route")
    val phase by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(1100)),
        label = "route-flow",
    )
    // isProtected is checked first, so when both flags are true the route shows as protected.
    val color = when {
        isProtected -> Px.accent
        isWarning -> Px.warn
        else -> Px.violet
    }
    Row(
        modifier = modifier
            .pixelBox(Px.panelDim.copy(alpha = 0.92f), color.copy(alpha = 0.46f))
            .padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Nodes and connectors split the width left after the four 8 dp gaps by weight. The total
        // is 1 + 0.45 + 1.25 + 0.45 + 1.15 = 4.3 parts, so each connector gets about a tenth.
        RouteNode("DEVICE", color, Modifier.weight(1f))
        Box(
            Modifier
                .weight(0.45f)
                .height(3.dp)
                .drawBehind {
                    // Each connector draws a Px.line track, then a colored fill from the left with
                    // fraction p. p is 1 when protected, the looping phase when warning, and 0.12
                    // otherwise, so an idle 100 px connector shows 12 px of color.
                    drawRect(Px.line)
                    val p = if (isProtected) 1f else if (isWarning) phase else 0.12f
                    drawRect(color, size = Size(size.width * p, size.height))
                },
        )
        RouteNode("PIXEL NODE", color, Modifier.weight(1.25f))
        Box(
            Modifier
                .weight(0.45f)
                .height(3.dp)
                .drawBehind {
                    drawRect(Px.line)
                    // This connector uses the same rule as the first, so both fill in step.
                    val p = if (isProtected) 1f else if (isWarning) phase else 0.12f
                    drawRect(color, size = Size(size.width * p, size.height))
                },
        )
        // Only the last node's label depends on state; the other two are fixed.
        RouteNode(if (isProtected) "PROTECTED" else "ROUTE", color, Modifier.weight(1.15f))
    }
}

@Composable
private fun RouteNode(text: String, color: Color, modifier: Modifier = Modifier) {
    // A square marker is centred above a single-line label, both in the route color.
    Column(
        modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(Modifier.size(8.dp).background(color))
        Text(text, color = color, style = PixelType.small, maxLines = 1)
    }
}

@Composable
fun TrustChip(text: String, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier.pixelBox(Px.panelDim, Px.line).padding(horizontal = 9.dp, vertical = 7.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The marker always uses Px.accent, whatever the chip's text says.
        Box(Modifier.size(6.dp).background(Px.accent))
        Text("  $text", color = Px.dim, style = PixelType.small, maxLines = 1)
    }
}

/**
 * Большая кнопка питания: вращающееся кольцо с дугами и круглая кнопка
 * с пиксельным значком питания.
 */
@Composable
fun PowerButton(active: Boolean, warn: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // Uses the same press tracking as PixelButton: clickablePixel feeds src, and pressed shrinks
    // the inner button.
    val src = remember { MutableInteractionSource() }
    val pressed by src.collectIsPressedAsState()
    val transition = rememberInfiniteTransition(label = "glow")
    // With warn set, pulse swings between 0.35 and 1 and back every 700 ms and becomes the ring
    // alpha. Otherwise its initial and target values are both 1, so it stays at full opacity.
    val pulse by transition.animateFloat(
        initialValue = if (warn) 0.35f else 1f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(700), RepeatMode.Reverse),
        label = "pulse",
    )
    // Makes one full turn every 9 s, restarting at 0, and is applied as the halo's rotation.
    val orbit by transition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(tween(9000)),
        label = "orbit",
    )
    // Scales between 0.97 and 1.035 and back every 1.5 s. It is used only while active or warn is
    // set.
    val breathe by transition.animateFloat(
        initialValue = 0.97f,
        targetValue = 1.035f,
        animationSpec = infiniteRepeatable(tween(1500), RepeatMode.Reverse),
        label = "breathe",
    )

    // warn outranks active, so a warning pulses even when active is also true. The resulting color
    // tints the halo, the outline and the icon.
    val ring = when {
        warn -> Px.warn.copy(alpha = pulse)
        active -> Px.accent
        else -> Px.line
    }

    // The whole 210 dp box is clickable, including the halo around the inner button.
    Box(
        modifier = modifier
            .size(210.dp)
            .clickablePixel(src, onClick),
        contentAlignment = Alignment.Center,
    ) {
        // Вращающийся ореол с дугами; в активном и тревожном состоянии он «дышит».
        Box(
            modifier = Modifier
                .size(198.dp)
                .graphicsLayer {
                    // Rotation and scale are applied in graphicsLayer, so the halo drawing turns
                    // and breathes as one piece without changing layout.
                    rotationZ = orbit
                    scaleX = if (active || warn) breathe else 1f
                    scaleY = if (active || warn) breathe else 1f
                }
                .drawBehind {
                    // Radii come from the shorter side so the circles fit the box. drawArc with no
                    // size covers the whole box, and its angles run clockwise from the right, so
                    // -90 starts at the top.
                    val minSide = size.minDimension
                    drawCircle(ring.copy(alpha = 0.08f))
                    drawCircle(
                        ring.copy(alpha = 0.20f),
                        radius = minSide * 0.44f,
                        style = Stroke(width = 12.dp.toPx()),
                    )
                    drawCircle(
                        Px.line,
                        radius = minSide * 0.48f,
                        style = Stroke(width = 1.dp.toPx()),
                    )
                    // There are four fixed arcs of different widths; the layer's rotation, not
                    // their angles, makes them orbit. Only the first and last use the ring color,
                    // so the violet and accent2 arcs look the same in every state.
                    drawArc(
                        ring,
                        startAngle = -90f,
                        sweepAngle = 74f,
                        useCenter = false,
                        style = Stroke(width = 4.dp.toPx()),
                    )
                    drawArc(
                        Px.violet.copy(alpha = 0.82f),
                        startAngle = 30f,
                        sweepAngle = 54f,
                        useCenter = false,
                        style = Stroke(width = 3.dp.toPx()),
                    )
                    drawArc(
                        Px.accent2.copy(alpha = 0.65f),
                        startAngle = 138f,
                        sweepAngle = 38f,
                        useCenter = false,
                        style = Stroke(width = 3.dp.toPx()),
                    )
                    drawArc(
                        ring.copy(alpha = 0.48f),
                        startAngle = 218f,
                        sweepAngle = 76f,
                        useCenter = false,
                        style = Stroke(width = 2.dp.toPx()),
                    )
                },
        )

        // Основная кнопка: круглая подложка, обводка и пиксельный знак питания; при нажатии уменьшается.
        Box(
            modifier = Modifier
                .size(if (pressed) 142.dp else 150.dp)
                .graphicsLayer {
                    // Pressing applies both a smaller layout size (142 instead of 150 dp) and a
                    // 0.96 scale, so the drawn button ends up about 136 dp across.
                    val s = if (pressed) 0.96f else 1f
                    scaleX = s
                    scaleY = s
                }
                .drawBehind {
                    // The circles are layered in this order: a solid Px.panelDim disc, a faint
                    // ring-tinted disc at 0.43 of the side, and a 5 dp ring-colored outline at
                    // 0.48.
                    drawCircle(Px.panelDim)
                    drawCircle(
                        ring.copy(alpha = 0.10f),
                        radius = size.minDimension * 0.43f,
                    )
                    drawCircle(
                        ring,
                        radius = size.minDimension * 0.48f,
                        style = Stroke(width = 5.dp.toPx()),
                    )
                    // The icon sits on a 12×12 grid of square cells derived from the width, so a
                    // cell is 12.5 dp at 150 dp. px(x, y, w, h) fills w×h cells starting at column
                    // x, row y.
                    val cell = size.width / 12f
                    fun px(c: Color, x: Int, y: Int, w: Int = 1, h: Int = 1) =
                        drawRect(c, Offset(x * cell, y * cell), Size(w * cell, h * cell))
                    // Cells in rows 2 to 9 outline a rounded ring. The stem, in columns 5 and 6
                    // from row 1 to row 5, is drawn last over the ring's top and reaches one row
                    // above it.
                    px(ring, 4, 2, 4, 1)
                    px(ring, 3, 3, 2, 1); px(ring, 7, 3, 2, 1)
                    px(ring, 2, 4, 1, 2)
                    px(ring, 9, 4, 1, 2)
                    px(ring, 2, 6, 1, 2)
                    px(ring, 9, 6, 1, 2)
                    px(ring, 3, 8, 2, 1); px(ring, 7, 8, 2, 1)
                    px(ring, 4, 9, 4, 1)
                    px(ring, 5, 1, 2, 5)
                },
        )
    }
}

@Composable
fun PixelTitle(text: String, color: Color = Px.accent2) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The bar takes the color parameter, while the title text always uses Px.ink.
        Box(Modifier.size(width = 8.dp, height = 24.dp).background(color))
        Text("  $text", color = Px.ink, style = PixelType.title)
    }
}

@Composable
fun PixelNote(text: String, color: Color = Px.dim) {
    // A top padding of 6 dp separates the note from the element above it.
    Text(text, color = color, style = PixelType.small, modifier = Modifier.padding(top = 6.dp))
}

/**
 * Апостол: картинка для текущего состояния с плавной сменой,
 * пульсом прозрачности и покачиванием по вертикали.
 */
@Composable
fun Apostle(
    state: ApostleState,
    modifier: Modifier = Modifier,
) {
    val transition = rememberInfiniteTransition(label = "apostle")
    // The alpha pulse dips to 0.84 in the Protected state and only to 0.94 in other states, taking
    // 1.4 s each way.
    val pulse by transition.animateFloat(
        initialValue = if (state == ApostleState.Protected) 0.84f else 0.94f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(1400), RepeatMode.Reverse),
        label = "apostle-pulse",
    )
    // bob is used as translationY in pixels, not dp, so the image drifts from 4 px up to 6 px down
    // over 2.1 s each way. The visible travel is smaller on denser screens.
    val bob by transition.animateFloat(
        initialValue = -4f,
        targetValue = 6f,
        animationSpec = infiniteRepeatable(tween(2100), RepeatMode.Reverse),
        label = "apostle-float",
    )
    // Crossfade keys on state and blends the old and new drawable over 520 ms. The caller's
    // modifier, pulse and bob apply to each pose inside it, so both images move together during
    // the blend.
    Crossfade(
        targetState = state,
        animationSpec = tween(520),
        label = "apostle-pose",
    ) { pose ->
        val artwork = when (pose) {
            // The when has no else branch, so each ApostleState value needs its own drawable entry
            // here.
            ApostleState.Welcome -> R.drawable.apostle_welcome
            ApostleState.Warning -> R.drawable.apostle_warning
            ApostleState.Protected -> R.drawable.apostle_protected
        }
        Image(
            painter = painterResource(artwork),
            contentDescription = t("Апостол - хранитель PIXEL VPN"),
            modifier = modifier
                .alpha(pulse)
                .graphicsLayer { translationY = bob },
            contentScale = ContentScale.Fit,
        )
    }
}

// Пиксельное сердце 7×6 клеток, вписанное в размер модификатора.
private val HEART = listOf(".##.##.", "#######", "#######", ".#####.", "..###..", "...#...")

@Composable
fun PixelHeart(color: Color, modifier: Modifier = Modifier) {
    Canvas(modifier) {
        // Cells stay square because the size is the smaller of width/7 and height/6, and drawing
        // starts at the top-left corner. In a 70×30 area, cell is 5 and the heart covers only
        // 35×30, leaving the rest empty.
        val cell = minOf(size.width / 7f, size.height / 6f)
        // Only '#' characters are painted; '.' leaves the cell transparent.
        HEART.forEachIndexed { y, row ->
            row.forEachIndexed { x, c -> if (c == '#') drawRect(color, Offset(x * cell, y * cell), Size(cell, cell)) }
        }
    }
}

/** Героиня на панели входа. */
@Composable
fun ReferenceHero(modifier: Modifier = Modifier) {
    // Shows the same drawable as Apostle's Welcome pose, with no crossfade or animation.
    Image(
        painter = painterResource(R.drawable.apostle_welcome),
        contentDescription = t("Пиксельная героиня PIXEL VPN"),
        modifier = modifier,
        contentScale = ContentScale.Fit,
    )
}
