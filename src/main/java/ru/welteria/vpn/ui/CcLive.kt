/*
 * Holds process-wide UI state as Compose snapshot state, so composables reading these fields
 * recompose when they change. Writers call say or toast, which stamp the current time beside the
 * content so readers can age it, and reset clears the run, toast, feed and status line.
 */
package ru.welteria.vpn.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Shared live UI state: the status line, toasts, the running deploy/exfil
 * sequences and the feed.
 */
object CcLive {
    var line by mutableStateOf("")
    var lineAt by mutableLongStateOf(0L)
    var voiced by mutableStateOf(false)

    var toast by mutableStateOf<CcToast?>(null)

    /**
     * Voiced defaults to false, so any call without it clears a previous voiced flag.
     */
    fun say(text: String, voiced: Boolean = false) {
        line = text
        lineAt = System.currentTimeMillis()
        this.voiced = voiced
    }
    fun toast(title: String, text: String, art: Int, red: Boolean = false) {
        toast = CcToast(title, text, art, red, System.currentTimeMillis())
    }

    /**
     * Leaves sessionStart, speed, nodes, scanAt, mood and lineAt unchanged.
     */
    fun reset() {
        deploy = null; exfil = null; toast = null; lostAt = 0L
        flashAt = 0L; feed = emptyList(); intent = ""; line = ""
    }

    var deploy by mutableStateOf<CcDeployRun?>(null)

    var exfil by mutableStateOf<CcExfilRun?>(null)
    var lostAt by mutableLongStateOf(0L)

    var feed by mutableStateOf<List<CcFeed>>(emptyList())
    var flashAt by mutableLongStateOf(0L)
    var sessionStart by mutableLongStateOf(0L)
    var speed by mutableStateOf(0.0)

    /**
     * These three are plain fields rather than snapshot state, so writing them alone does not
     * trigger recomposition.
     */
    var intent = ""
    var intentAt = 0L
    var nodes: List<String> = emptyList()
    var scanAt by mutableLongStateOf(0L)
    var mood by mutableIntStateOf(0)
}
