package ru.welteria.vpn.net

/** История выпусков канала. */
data class ReleaseHistory(val channel: String, val entries: List<ReleaseEntry>)
