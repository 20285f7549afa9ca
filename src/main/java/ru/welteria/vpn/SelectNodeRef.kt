/*
 * Adapts MainActivity.selectNode into a String callback that forwards its argument unchanged.
 */
package ru.welteria.vpn

class SelectNodeRef(private val activity: MainActivity) : Function1<String, Unit> {
    override fun invoke(p1: String) {
        activity.selectNode(p1)
    }
}
