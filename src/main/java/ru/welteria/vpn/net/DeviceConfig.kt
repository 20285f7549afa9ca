package ru.welteria.vpn.net

/** Конфиг устройства [peer] и название его узла. */
data class DeviceConfig(val peer: Device, val config: String, val nodeTitle: String)
