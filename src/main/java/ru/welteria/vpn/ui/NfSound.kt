/*
 * Shows a modal sound prompt and a profile toggle row, and keeps the global interface-sound switch
 * and the "already asked" flag in Compose state that mirrors the app store. SoundAsk reports the
 * user's choice through onAnswer, and NfSound.answer takes that same Boolean: it sets the switch
 * and records that the question was asked. NfSound.restore loads the stored values, and until it
 * runs both flags read true. Each NfSound.setOn call saves the value and stops or restarts the
 * long-running players, so composables that read `on` or `asked` redraw on their own.
 */
package ru.welteria.vpn.ui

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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import android.widget.VideoView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.welteria.vpn.PixelApp

@Composable
fun SoundAsk(onAnswer: (Boolean) -> Unit) {

    // Поглощаем касания, чтобы сквозь диалог не лезли до элементов под ним.
    val noInteract = remember { MutableInteractionSource() }
    Box(
        Modifier
            .fillMaxSize()
            .background(Color(0xE0060606))
            .clickable(interactionSource = noInteract, indication = null) {},
        contentAlignment = Alignment.Center
    ) {
        // Панель с угловыми «+».
        Box(
            Modifier
                .padding(horizontal = 22.dp)
                .widthIn(max = 420.dp)
                .fillMaxWidth()
                .background(Brush.verticalGradient(0f to NF_PANEL2, 1f to NF_PANEL))
                .border(1.dp, NF_LINE2)
        ) {
            CcPlus(12.dp, NF_RED, Modifier.align(Alignment.TopStart).padding(6.dp))
            CcPlus(12.dp, NF_RED, Modifier.align(Alignment.TopEnd).padding(6.dp))
            CcPlus(12.dp, NF_RED, Modifier.align(Alignment.BottomStart).padding(6.dp))
            CcPlus(12.dp, NF_RED, Modifier.align(Alignment.BottomEnd).padding(6.dp))

            Column(Modifier.padding(horizontal = 22.dp, vertical = 26.dp)) {
                Text("+ " + t("ЗВУК"), color = NF_RED_HI, style = ccStyle(CcPix, 11f, 1.5f))
                Spacer(Modifier.height(10.dp))
                Text(
                    t("Включить звуки интерфейса?"),
                    color = NF_INK, lineHeight = 26.sp,
                    style = ccStyle(CcMata, 21f, 0.3f)
                )
                Spacer(Modifier.height(12.dp))
                Text(
                    t("Щелчки меню, голос и музыка темы. Пока всё молчит."),
                    color = NF_INK2, lineHeight = 18.sp,
                    style = ccStyle(CcSans, 13f, 0.1f)
                )

                Spacer(Modifier.height(20.dp))
                // Both buttons take weight 1f, so they split the width left after the 10dp gap
                // into two equal halves.
                Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Only the primary button answers true. The secondary one answers false, and
                    // neither closes the dialog itself.
                    SoundButton(t("ВКЛЮЧИТЬ"), primary = true, Modifier.weight(1f)) { onAnswer(true) }
                    SoundButton(t("БЕЗ ЗВУКА"), primary = false, Modifier.weight(1f)) { onAnswer(false) }
                }
                Spacer(Modifier.height(14.dp))
                Text(
                    t("Поменять можно в любой момент: Профиль → Звуки интерфейса."),
                    modifier = Modifier.fillMaxWidth(), color = NF_MUTE,
                    textAlign = TextAlign.Center, lineHeight = 15.sp,
                    style = ccStyle(CcSans, 11f, 0.1f)
                )
            }
        }
    }
}

@Composable
fun SoundButton(text: String, primary: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // The background and border come before clickable and padding. The tap area therefore covers
    // the whole box, including the 12dp vertical padding inside the border.
    Box(
        modifier
            .then(
                if (primary) Modifier
                    .background(Brush.verticalGradient(0f to Color(0xFFB8243F), 1f to Color(0xFF8F1830)))
                    .border(1.dp, NF_RED_HI)
                else Modifier.border(1.dp, NF_LINE2)
            )
            .clickable(onClick = onClick)
            .padding(vertical = 12.dp),
        contentAlignment = Alignment.Center
    ) {
        // With maxLines = 1, a label wider than its half of the row is cut off rather than
        // wrapped.
        Text(
            text, color = if (primary) Color.White else NF_INK2, maxLines = 1,
            style = ccStyle(CcPix, 12.5f, 1.2f)
        )
    }
}

// Строка-тумблер в настройках профиля.
@Composable
fun SoundSettingRow() {
    // Each tap flips NfSound.on. The value text is picked from NfSound.on on each composition, so
    // it shows the new state at once: NfSound.on is read from Compose state.
    PxRow(
        dot = null,
        label = t("ЗВУКИ ИНТЕРФЕЙСА"),
        value = t(if (NfSound.on) "щелчки, голос и музыка тем" else "всё молчит"),
        onClick = { NfSound.setOn(!NfSound.on) }
    )
}

/**
 * Общий выключатель звука и первый вопрос о нём; хранится в [ru.welteria.vpn.data.Store.soundMaster] /
 * [ru.welteria.vpn.data.Store.soundAsked].
 */
object NfSound {
    /**
     * Both states start true and keep that value until restore runs. Because they are Compose
     * state, any composable reading on or asked recomposes when they change.
     */
    private val onState = mutableStateOf(true)
    private val askedState = mutableStateOf(true)

    val on: Boolean get() = onState.value
    val asked: Boolean get() = askedState.value

    private val app get() = PixelApp.instance

    /**
     * Only reads the store into state. It writes nothing back and does not start or stop any
     * player.
     */
    fun restore() {
        onState.value = app.store.soundMaster
        askedState.value = app.store.soundAsked
    }

    /**
     * The state is updated first and then the store, and only after that are the running players
     * adjusted to the new value.
     */
    fun setOn(value: Boolean) {
        onState.value = value
        app.store.soundMaster = value
        // Долгие плееры проверяют флаг только на старте — гасим и поднимаем их здесь.
        if (!value) BsAmbient.stop() else if (Bs.on && Bs.ambient && !Bs.riteRunning) BsAmbient.start(app, Bs.volume)
        // Voice is stopped when sound turns off, but nothing here restarts it when sound turns
        // back on.
        if (!value) CcSound.stopVoice()
        // Called in both directions, after the switch and store already hold the new value.
        NcMusic.refresh(app)
    }

    /** Ответ на [SoundAsk]: вопрос больше не задаётся. */
    fun answer(yes: Boolean) {
        // Goes through setOn so the choice is stored and the players react. Declining still sets
        // asked to true, so the prompt is not repeated.
        setOn(yes)
        askedState.value = true
        app.store.soundAsked = true
    }

    /** Видео ритуала без звука, пока звук выключен. */
    fun muteVideo(view: VideoView) {
        // The check of `on` runs when the player is prepared, not when this is called. It only
        // ever sets volume to zero and never raises it, and it replaces any prepared listener
        // already set on the view.
        view.setOnPreparedListener { mp -> if (!on) mp.setVolume(0f, 0f) }
    }
}
