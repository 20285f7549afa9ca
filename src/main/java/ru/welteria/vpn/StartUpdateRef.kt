/*
 * Adapts MainActivity.startUpdate into a no-argument callback holding the activity reference.
 */
package ru.welteria.vpn

class StartUpdateRef(private val activity: MainActivity) : Function0<Unit> {
    override fun invoke() {
        activity.startUpdate()
    }
}
