/*
 * Draws one server row by index, taking current, favorite and ping state from HomeState and the
 * view model, then adds an 8 dp gap.
 */
package ru.welteria.vpn.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ru.welteria.vpn.net.VpnNode

class ServersPageItem(
    private val items: List<VpnNode>,
    private val state: HomeState,
    private val vm: PixelVpnViewModel,
    private val onSelectNode: (String) -> Unit,
) {
@Composable
operator fun invoke(scope: LazyItemScope, i: Int) {
    val n = items[i]
    ServerRow(
        node = n,
        isCurrent = n.id == state.currentNodeId,
        isFav = n.id in vm.favorites,
        ping = vm.pings[n.id],
        onFav = { vm.toggleFavorite(n.id) },
        onClick = { onSelectNode(n.id) },
    )
    Spacer(Modifier.height(8.dp))
}
}
