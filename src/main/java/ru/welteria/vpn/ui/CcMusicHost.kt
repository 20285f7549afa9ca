package ru.welteria.vpn.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

/**
 * Музыка меню CICADA: играет, пока [enabled] и Cc.music, и окно на экране; иначе пауза.
 * Здесь же пауза CcBrain вместе с окном. Уход из композиции (режим выключен) останавливает плеер.
 */
@Composable
fun CcMusicHost(enabled: Boolean) {
    val ctx = LocalContext.current
    val owner = LocalLifecycleOwner.current
    // Cc.setMusic(true) itself does not start playback, so the key includes Cc.music.
    val on = enabled && Cc.music
    // A change of on disposes the old observer and adds a new one that captures the new value.
    DisposableEffect(owner, on) {
        // Turning music off pauses at once, without waiting for a lifecycle event.
        if (!on) CcMusic.pause()
        // Adding the observer replays ON_START when the window is already started.
        val obs = LifecycleEventObserver { _, e ->
            if (e == Lifecycle.Event.ON_START && on) CcMusic.start(ctx)
            if (e == Lifecycle.Event.ON_STOP) CcMusic.pause()
            // A deploy run must not fail while the VPN consent dialog has the window paused.
            if (e == Lifecycle.Event.ON_PAUSE) CcBrain.pause()
            if (e == Lifecycle.Event.ON_RESUME) CcBrain.resume()
        }
        owner.lifecycle.addObserver(obs)
        onDispose { owner.lifecycle.removeObserver(obs) }
    }
    // The Unit key means this stop runs only when the host leaves composition, not when on
    // toggles.
    DisposableEffect(Unit) { onDispose { CcMusic.stop() } }
}
