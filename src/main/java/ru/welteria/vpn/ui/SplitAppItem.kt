/*
 * Adds one tappable row per installed app to a lazy list, showing a square marker that is filled
 * when the app's package name is in the state's split set. Tapping a row only reports the app
 * through the callback, and the marker updates once the caller changes that state. The pinned
 * count is treated as the number of leading items, so items must be ordered with pinned apps
 * first.
 */
package ru.welteria.vpn.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// One selectable app row per item: label + package. Pinned rows come first under their
// own section label, then a second section label heads the rest.
internal fun LazyListScope.splitAppItems(
    items: List<InstalledApp>,
    state: HomeState,
    pinnedCount: Int,
    onToggleApplication: (InstalledApp) -> Unit,
) {
    itemsIndexed(items) { i, app ->
        val selected = app.packageName in state.splitApplications
        // The first header is drawn inside item 0's own slot, so it scrolls with that row, and it
        // appears only when at least one item is pinned.
        if (pinnedCount > 0 && i == 0) PxSectionLabel(t("ВЫБРАННЫЕ"))
        // With pinnedCount 3, item index 3 gets the spacer and second label. If pinnedCount is at
        // least items.size, no second label is ever shown.
        if (pinnedCount > 0 && i == pinnedCount) {
            Spacer(Modifier.height(9.dp))
            PxSectionLabel(t("ОСТАЛЬНЫЕ"))
        }
        Row(
            Modifier
                .fillMaxWidth()
                .clickable { onToggleApplication(app) }
                .padding(vertical = 9.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // tiny square marker
            Box(
                Modifier
                    .size(15.dp)
                    .background(
                        if (selected) Tty.fg else Color.Transparent,
                        pxShapeSmall,
                    )
                    .border(
                        1.dp,
                        if (selected) Tty.fg else Tty.line,
                        pxShapeSmall,
                    ),
            )
            Spacer(Modifier.width(11.dp))
            // Weight gives the text column all width left after the marker and spacer, and
            // one-line limits keep long names from growing the row.
            Column(Modifier.weight(1f)) {
                Text(app.label, color = if (selected) Tty.hi else Tty.fg, maxLines = 1, style = TtyType.small)
                Text(app.packageName, color = Tty.dim, maxLines = 1, style = TtyType.tiny)
            }
        }
    }
}
