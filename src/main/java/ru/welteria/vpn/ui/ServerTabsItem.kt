/*
 * Draws three pills that switch vm.tab between ALL, FAVORITES and RECENT. A pill shows as selected
 * when vm.tab equals its value, and its click writes that value back, so the selection is held
 * only by the view model.
 */
package ru.welteria.vpn.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun ServerTabsItem(vm: PixelVpnViewModel) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Each pill gets weight(1f), so the three share the row width equally after the two 8.dp
        // gaps.
        PxPill(
            t("ВСЕ"),
            vm.tab == ServerTab.ALL,
            Modifier.weight(1f),
        ) { vm.tab = ServerTab.ALL }
        PxPill(
            t("ИЗБРАННЫЕ"),
            vm.tab == ServerTab.FAVORITES,
            Modifier.weight(1f),
        ) { vm.tab = ServerTab.FAVORITES }
        PxPill(
            t("НЕДАВНИЕ"),
            vm.tab == ServerTab.RECENT,
            Modifier.weight(1f),
        ) { vm.tab = ServerTab.RECENT }
    }
    // This spacer sits after the Row, so it separates the tabs from whatever comes next.
    Spacer(Modifier.height(13.dp))
}
