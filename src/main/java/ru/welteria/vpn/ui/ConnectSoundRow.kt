/*
 * Renders one theme's connect-sound settings, a switch plus a volume slider, with all state kept
 * in ThemeConnect under the theme key. Values are read on each recomposition, and changes go
 * straight to ThemeConnect's setters. The same row therefore serves any theme that passes its own
 * key.
 */
package ru.welteria.vpn.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

// звук подключения темы в карточке тем: тумблер и громкость (по [ThemeConnect]).
@Composable
fun ConnectSoundRow(theme: String, hint: String) {
    val on = ThemeConnect.on(theme)
    Column {
        PxRow(
            null,
            t("ЗВУК ПОДКЛЮЧЕНИЯ"),
            if (on) hint else t("выключен"),
            trailing = {
                Switch(checked = on, onCheckedChange = { ThemeConnect.setOn(theme, it) })
            },
        )
        Row(Modifier, Arrangement.Start, Alignment.CenterVertically) {
            // The slider stays visible but disabled while the sound is off, keeping the stored
            // level. It uses Slider's default 0..1 range.
            Slider(
                value = ThemeConnect.volume(theme),
                onValueChange = { ThemeConnect.setVolume(theme, it) },
                modifier = Modifier.weight(1f),
                enabled = on,
                colors = SliderDefaults.colors(
                    thumbColor = Tty.fg,
                    activeTrackColor = Tty.hi,
                    inactiveTrackColor = Tty.line,
                    disabledThumbColor = Tty.mid,
                    disabledActiveTrackColor = Tty.line,
                ),
            )
            Spacer(Modifier.width(10.dp))
            // The percent reads the volume again and truncates, so 0.349 shows as 34%.
            Text(
                "${(ThemeConnect.volume(theme) * 100).toInt()}%",
                color = Tty.mid,
                style = TtyType.small,
                modifier = Modifier.width(48.dp),
                textAlign = TextAlign.End,
            )
        }
    }
}
