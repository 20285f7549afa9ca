/*
 * Holds one traffic-measurement run: fixed inputs set at creation plus Compose-observed fields, so
 * UI reading them recomposes as the run finishes.
 */
package ru.welteria.vpn.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Состояние прогона замера трафика в режиме CICADA; изменяемые поля — снапшот-стейты для Compose. */
class CcExfilRun(val at: Long, val seconds: Long, val rx: Long, val tx: Long, val sphere: String) {
    var done by mutableStateOf(false)
    var line by mutableStateOf("")
    var rank by mutableStateOf("")
    var best by mutableStateOf(false)
    /**
     * A primitive long state, so writing the timestamp avoids boxing.
     */
    var doneAt by mutableLongStateOf(0L)
    var visible by mutableStateOf(false)
    var hidden by mutableStateOf(false)
}
