package ru.welteria.vpn.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Состояние прогона деплоя в режиме CICADA; изменяемые поля — снапшот-стейты для Compose. */
class CcDeployRun(val at: Long, val code: String, val name: String, val node: String, val tip: String) {
    /**
     * up is a plain field, not snapshot state, so changing it does not trigger recomposition.
     */
    var up = 0L
    /**
     * done and ok are separate states; ok is meaningful only once done is true.
     */
    var done by mutableStateOf(false)
    var ok by mutableStateOf(false)
    var line by mutableStateOf("")
    var visible by mutableStateOf(false)
    var hidden by mutableStateOf(false)
}
