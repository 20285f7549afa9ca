package ru.welteria.vpn.ui

import android.content.Context

import androidx.compose.runtime.Composable

// переключатель ambient-музыки в карточке темы Berserk
@Composable
fun BsThemeCardAmbientSwitch(context: Context) {
    // Toggles against the current state and saves it through Bs.
    PxSwitch(Bs.ambient) {
        Bs.setAmbient(context, !Bs.ambient)
    }
}
