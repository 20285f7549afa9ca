/*
 * Binds one app's package name to a toggle callback as a no-argument handler.
 */
package ru.welteria.vpn.ui

internal class InstalledAppToggle(
    private val onToggleApplication: (String) -> Unit,
    private val application: InstalledApp,
) : () -> Unit {
    override fun invoke() { onToggleApplication(application.packageName) }
}
