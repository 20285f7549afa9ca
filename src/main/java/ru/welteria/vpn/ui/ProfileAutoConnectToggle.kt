/*
 * Shows a switch bound to vm.autoConnect; each tap passes the inverted current value to
 * changeAutoConnect.
 */
package ru.welteria.vpn.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

// Переключатель автоподключения.
internal class ProfileAutoConnectToggle(private val vm: PixelVpnViewModel) {
    @Composable
    operator fun invoke() {
        PxSwitch(
            checked = vm.autoConnect,
            onToggle = remember(vm) { { vm.changeAutoConnect(!vm.autoConnect) } },
        )
    }
}
