/*
 * Adapts MainActivity.togglePower into a no-argument callback; each invoke calls it once.
 */
package ru.welteria.vpn

class TogglePowerRef(private val activity: MainActivity) : Function0<Unit> {
    override fun invoke() {
        activity.togglePower()
    }
}
