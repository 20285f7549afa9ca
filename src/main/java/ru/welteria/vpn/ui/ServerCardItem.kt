/*
 * Renders the placeholder card for an empty server list, choosing its text from node data and the
 * active tab.
 */
package ru.welteria.vpn.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** Карточка с пояснением, почему в списке нет узлов. */
internal class ServerCardItem(
    private val state: HomeState,
    private val vm: PixelVpnViewModel,
) {
@Composable
operator fun invoke(scope: LazyItemScope) {
    PxCard(modifier = Modifier.fillMaxWidth()) {
        Text(
            when {
                state.nodes.isEmpty() -> t("УЗЛОВ НЕТ, ОБНОВИТЕ ДАННЫЕ В ПРОФИЛЕ")
                vm.tab == ServerTab.FAVORITES -> t("ЗВЁЗД ПОКА НЕТ")
                vm.tab == ServerTab.RECENT -> t("ИСТОРИЯ ПУСТА")
                else -> t("НИЧЕГО НЕ НАШЛОСЬ")
            },
            color = Tty.mid,
            style = TtyType.small,
        )
    }
}
}
