/*
 * Shows a section label and a clickable card for one recommended node, built from the given
 * VpnNode and the view model's ping map. Tapping the card passes best.id to onSelectNode.
 */
package ru.welteria.vpn.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ru.welteria.vpn.net.VpnNode

/**
 * Recommended card.
 */
@Composable
internal fun ServerNodeItem(
    onSelectNode: (String) -> Unit,
    best: VpnNode,
    vm: PixelVpnViewModel,
) {
    PxSectionLabel(t("РЕКОМЕНДУЕМЫЙ"))
    PxCard(
        Modifier.fillMaxWidth(),
        Tty.fg,
        Tty.cardHi,
        onClick = { onSelectNode(best.id) },
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            PixelFlag(best.country, 26.dp)
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the text column all width left over, which pushes the star and
            // signal to the row's end.
            Column(Modifier.weight(1f)) {
                Text(nodeLabel(best), color = Tty.hi, maxLines = 1, style = TtyType.small)
                Spacer(Modifier.height(3.dp))
                // A missing entry or a ping of zero or below shows "-". A ping of 42 shows 42
                // followed by the translated unit.
                Text(
                    "${t("НИЗКАЯ ЗАГРУЗКА · ")}${vm.pings[best.id]
                        ?.takeIf { it > 0 }
                        ?.let { "$it ${t("МС")}" } ?: "-"}",
                    color = Tty.mid,
                    maxLines = 1,
                    style = TtyType.tiny,
                )
            }
            PixelIcon(ICON_STAR, 14.dp, Tty.hi)
            Spacer(Modifier.width(10.dp))
            // The signal gets the raw map entry, which may be null or non-positive, not the
            // filtered value used in the text.
            PxSignal(signal(vm.pings[best.id]), animated = true)
        }
    }
    Spacer(Modifier.height(15.dp))
}
