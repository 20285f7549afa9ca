/*
 * Builds the CICADA block of the theme card and its small preview tile. Every row reads Cc's
 * current values and writes changes straight back through Cc's setters. The controls therefore
 * show whatever Cc holds on the next recomposition.
 */
package ru.welteria.vpn.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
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

/** Настройки CICADA в карточке тем: голос и звуки, музыка меню, реплика на подъём, брифинг. */
@Composable
fun CcSettings() {
    Column {
        PxRow(
            null,
            t("ГОЛОС И ЗВУКИ"),
            if (Cc.sound) t("AEGIS-017, помехи, щелчки меню") else t("выключен"),
            trailing = { Switch(checked = Cc.sound, onCheckedChange = { Cc.setSound(it) }) },
        )
        // The voice volume slider is greyed out while sound is off, but it still shows the stored
        // level.
        CcLevel(Cc.volume, Cc.sound) { Cc.setVolume(it) }
        Spacer(Modifier.height(6.dp))
        PxRow(
            null,
            t("МУЗЫКА МЕНЮ"),
            if (Cc.music) t("тема главного меню") else t("выключена"),
            trailing = { Switch(checked = Cc.music, onCheckedChange = { Cc.setMusic(it) }) },
        )
        // Same pairing for music: the slider is enabled only while Cc.music is true.
        CcLevel(Cc.musicVolume, Cc.music) { Cc.setMusicVolume(it) }
        Spacer(Modifier.height(6.dp))
        // This connect-sound row is shared with other themes; cicada is the key under which
        // ThemeConnect keeps this theme's toggle and volume.
        ConnectSoundRow("cicada", t("реплика AEGIS-017 на подъём канала"))
        Spacer(Modifier.height(6.dp))
        // The subtitle is empty, and the row acts as a button that hands control to Cc.replay.
        PxRow(NF_RED, t("ПЕРЕСМОТРЕТЬ БРИФИНГ"), "", onClick = { Cc.replay() })
    }
}

// Ползунок громкости с процентами, как у строк Berserk.
@Composable
private fun CcLevel(value: Float, enabled: Boolean, onChange: (Float) -> Unit) {
    // The slider uses its default 0..1 range, and every drag step calls onChange, so the setter
    // runs many times per gesture.
    Row(Modifier, Arrangement.Start, Alignment.CenterVertically) {
        Slider(
            value = value,
            onValueChange = onChange,
            modifier = Modifier.weight(1f),
            enabled = enabled,
            colors = SliderDefaults.colors(
                thumbColor = NF_INK,
                activeTrackColor = NF_RED,
                inactiveTrackColor = Tty.line,
                disabledThumbColor = Tty.mid,
                disabledActiveTrackColor = Tty.line,
            ),
        )
        Spacer(Modifier.width(10.dp))
        // The label truncates rather than rounds: 0.556 shows as 55%, and 1.0 as 100%.
        Text(
            "${(value * 100).toInt()}%",
            color = Tty.mid,
            style = TtyType.small,
            modifier = Modifier.width(48.dp),
            textAlign = TextAlign.End,
        )
    }
}

/** Плитка CICADA в выборе темы: показывается, пока режим выключен, поэтому только NF_* цвета. */
@Composable
fun CcPreview() {
    Box(Modifier.fillMaxSize().background(NF_VOID), contentAlignment = Alignment.Center) {
        CcForest("open", Modifier.fillMaxSize(), cell = 3.dp)
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            CcIcon("bnuuy", 30.dp, NF_INK)
            Spacer(Modifier.height(8.dp))
            Box(Modifier.width(44.dp).height(4.dp).background(NF_RED))
            Spacer(Modifier.height(6.dp))
            Text("CICADA-76", color = NF_INK2, style = ccStyle(CcPix, 9f, 1f))
        }
    }
}
