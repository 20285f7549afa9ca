package ru.welteria.vpn

import ru.welteria.vpn.ui.InstalledApp

class LabelComparator : java.util.Comparator<InstalledApp> {
    override fun compare(o: InstalledApp, o1: InstalledApp): Int {
        // Case-insensitive ordering: labels are lowercased with Locale.ROOT so the sort does not
        // vary with the device locale.
        val compareValues = compareValues(
            o.label.lowercase(java.util.Locale.ROOT),
            o1.label.lowercase(java.util.Locale.ROOT)
        )
        return compareValues
    }
}
