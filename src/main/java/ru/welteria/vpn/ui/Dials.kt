package ru.welteria.vpn.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke

import kotlin.math.cos
import kotlin.math.sin

// Примитивы циферблата: деления, дуги, пульс-кольца, скобки, осколки.

/** Точка на окружности: центр + радиус × (cos, sin) для угла в радианах. */
private fun polar(c: Offset, r: Float, rad: Float): Offset = Offset(
    c.x + r * cos(rad.toDouble()).toFloat(),
    c.y + r * sin(rad.toDouble()).toFloat(),
)

/**
 * Ряд делений по окружности; по ним бежит волна яркости с позицией [sweep] (0..1) и шириной [lit]. Каждое 6-е деление длиннее.
 */
fun DrawScope.dialTicks(
    center: Offset, radius: Float, count: Int,
    length: Float, width: Float, color: Color,
    sweep: Float, lit: Float = 0.22f,
) {
    val step = (2.0 * Math.PI / count.toDouble()).toFloat()
    for (i in 0 until count) {
        val ang = step * i
        // Волна ярче всего при q=0 и гаснет к q=lit; каждое 6-е деление в 1,9 раза длиннее.
        var q = (ang / (2.0 * Math.PI).toFloat() - sweep + 1f) % 1f
        val wave = if (q < lit) 1f - q / lit else 0f
        val l = if (i % 6 == 0) length * 1.9f else length
        // Alpha never drops below 0.16, so unlit ticks stay faintly visible.
        drawLine(
            color.copy(alpha = (0.16f + wave * 0.84f).coerceIn(0f, 1f)),
            polar(center, radius - l, ang),
            polar(center, radius, ang),
            strokeWidth = width, cap = StrokeCap.Butt,
        )
    }
}

/** Кольцевая дуга. [startDeg]/[sweepDeg] в градусах, 0° = на 3 часах по часовой. */
fun DrawScope.dialArc(center: Offset, radius: Float, startDeg: Float, sweepDeg: Float, width: Float, color: Color) {
    drawArc(
        color = color, startAngle = startDeg, sweepAngle = sweepDeg, useCenter = false,
        topLeft = Offset(center.x - radius, center.y - radius),
        size = Size(radius * 2f, radius * 2f),
        style = Stroke(width = width, cap = StrokeCap.Round),
    )
}

/** Пульс-кольцо из центра. [progress] 0→1 = разлёт и затухание, вне (0, 1) не рисуется. */
fun DrawScope.dialPulse(
    center: Offset, from: Float, to: Float,
    progress: Float, color: Color, width: Float,
) {
    // At both ends of the range the ring would be fully transparent or at zero alpha, so drawing
    // is skipped.
    if (progress <= 0f || progress >= 1f) return
    drawCircle(
        color = color.copy(alpha = 0.5f * (1f - progress)),
        radius = from + (to - from) * progress,
        center = center,
        style = Stroke(width = width),
    )
}

/** Четыре угловые скобки «прицел» на окружности, повёрнутые на [rotation]. */
fun DrawScope.dialBrackets(center: Offset, radius: Float, arm: Float, width: Float, color: Color, rotation: Float) {
    for (i in 0 until 4) {
        // The four brackets are spaced a quarter turn apart, starting at rotation.
        val a = rotation + i * (Math.PI.toFloat() / 2f)
        val tip = polar(center, radius, a)
        // arm is an angle in radians, so this stroke follows the circle back from the tip.
        drawLine(color, tip, polar(center, radius, a - arm), width, cap = StrokeCap.Round)
        // The second stroke points outward along the radius and is 3.4 stroke widths long.
        drawLine(
            color, tip,
            Offset(tip.x + cos(a.toDouble()).toFloat() * width * 3.4f, tip.y + sin(a.toDouble()).toFloat() * width * 3.4f),
            width, cap = StrokeCap.Round,
        )
    }
}

/**
 * Осколки по кольцу: [count] отрезков от угла a до a + [span], повёрнутых на [rotation].
 */
fun DrawScope.dialShards(
    center: Offset, radius: Float, count: Int,
    width: Float, color: Color, rotation: Float, span: Float,
) {
    // span is measured in radians, so shards overlap once span is larger than step.
    val step = (2.0 * Math.PI / count.toDouble()).toFloat()
    for (i in 0 until count) {
        val a = rotation + step * i
        drawLine(color, polar(center, radius, a), polar(center, radius, a + span), width, cap = StrokeCap.Round)
    }
}
