package ru.welteria.vpn.net

/** Статус подписки. [until] - дата окончания, может быть null. */
data class Sub(
    val active: Boolean,
    val plan: String,
    val until: String?,
    val forever: Boolean,
    val devices: Int,
    val deviceLimit: Int = 0,
    val maxMbit: Int = 0,
    val trafficUsed: Long = 0L,
    val trafficLimit: Long? = null
)
