/*
 * STAND-IN for outside code: the AmneziaWG Android library (org.amnezia.awg), which is not part of
 * this project. Only the members the app calls.
 */
package org.amnezia.awg.backend

/** Тоннель, которым управляет бэкенд; о смене состояния бэкенд сообщает через [onStateChange]. */
interface Tunnel {
    fun getName(): String
    fun onStateChange(newState: State)

    enum class State { DOWN, UP }
}
