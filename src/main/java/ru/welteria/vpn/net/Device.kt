package ru.welteria.vpn.net

/** Свой тоннель на определённом узле. */
data class Device(val id: String, val name: String, val address: String, val node: String)
