package ru.welteria.vpn.ui

import android.graphics.RuntimeShader
import androidx.compose.ui.graphics.RenderEffect
import androidx.compose.ui.graphics.asComposeRenderEffect

/**
 * Glitch-эффект экрана на AGSL RuntimeShader:
 *  • banding — полосы строк разной толщины сдвигаются по горизонтали;
 *  • узкие прослойки по 3 px рвёт сильнее;
 *  • RGB-сплит — каналы расходятся по X.
 * power (0..1) задаёт силу, seed — рисунок сдвигов. Нет AGSL или шейдер сломался →
 * effect() возвращает null.
 */
internal object CcShader {

    // AGSL: size — размер сцены в px, power — сила 0..1, seed — новый рисунок сдвигов
    private const val SOURCE = """
        uniform shader content;
        uniform float2 size;
        uniform float power;
        uniform float seed;

        float hash(float n) {
            return fract(sin(n * 12.9898 + seed * 78.233) * 43758.5453);
        }

        half4 main(float2 p) {
            float band = floor(p.y / max(1.0, size.y / 46.0));
            float dx = 0.0;
            if (hash(band) > 1.0 - 0.22 * power) {
                dx = (hash(band + 17.0) - 0.5) * (14.0 + 44.0 * power);
            }
            float fine = floor(p.y / 3.0);
            if (hash(fine + 311.0) > 1.0 - 0.03 * power) {
                dx += (hash(fine + 5.0) - 0.5) * 70.0 * power;
            }
            float2 q = float2(p.x + dx, p.y);
            float split = 2.0 + 4.0 * power;
            half4 c = content.eval(q);
            half4 a = content.eval(float2(q.x - split, q.y));
            half4 b = content.eval(float2(q.x + split, q.y));
            return half4(a.r, c.g, b.b, max(c.a, max(a.a, b.a)));
        }
    """

    // после первой ошибки шейдер больше не используется
    private var broken = false

    /**
     * Compilation happens once; a failure marks the effect broken for the rest of the process.
     */
    private val shader: RuntimeShader? by lazy {
        runCatching {
            RuntimeShader(SOURCE)
        }.onFailure { broken = true }.getOrNull()
    }

    /** Эффект размера width×height с силой power (0..1) и сидом seed; null — шейдер недоступен. */
    fun effect(width: Float, height: Float, power: Float, seed: Float): RenderEffect? {
        // After any failure, either here or in setup, every later call returns null without
        // touching the shader again.
        if (broken) return null
        val s = shader ?: return null
        return runCatching {
            // Uniform names must match the AGSL declarations exactly, or setFloatUniform throws
            // and the shader is disabled.
            s.setFloatUniform("size", width, height)
            s.setFloatUniform("power", power)
            s.setFloatUniform("seed", seed)
            // "content" names the uniform shader that receives the composable's own pixels.
            android.graphics.RenderEffect.createRuntimeShaderEffect(s, "content").asComposeRenderEffect()
        }.onFailure { broken = true }.getOrNull()
    }
}
