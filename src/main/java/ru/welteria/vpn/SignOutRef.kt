/*
 * Adapts MainActivity.signOut into a no-argument callback holding the activity reference.
 */
package ru.welteria.vpn

class SignOutRef(private val activity: MainActivity) : Function0<Unit> {
    override fun invoke() {
        activity.signOut()
    }
}
