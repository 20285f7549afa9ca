/*
 * Orders installed apps by label, ignoring case, lowercased with the root locale so device
 * language never changes the order.
 */
package ru.welteria.vpn

import ru.welteria.vpn.ui.InstalledApp

class LabelComparator : java.util.Comparator<InstalledApp> {
    override fun compare(a: InstalledApp, b: InstalledApp): Int {
        return compareValues(
            a.label.lowercase(java.util.Locale.ROOT),
            b.label.lowercase(java.util.Locale.ROOT)
        )
    }
}
