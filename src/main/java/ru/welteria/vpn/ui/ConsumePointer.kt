/*
 * Loops until the pointer-input coroutine is cancelled, marking each change of every event
 * consumed.
 */
package ru.welteria.vpn.ui

import androidx.compose.ui.input.pointer.AwaitPointerEventScope

// Swallow every pointer change.
internal suspend fun AwaitPointerEventScope.consumePointerChanges() {
    while (true) {
        val event = awaitPointerEvent()
        event.changes.forEach { change -> change.consume() }
    }
}
