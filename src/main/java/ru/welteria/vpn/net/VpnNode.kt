package ru.welteria.vpn.net

/**
 * Клиентская модель VPN-узла.
 * premium/maintenance по умолчанию false, load по умолчанию отсутствует.
 */
data class VpnNode(
    val id: String,
    val title: String,
    val country: String,
    val host: String,
    val port: Int,
    val enabled: Boolean,
    /** Признак premium-узла. */
    val premium: Boolean = false,
    /** Узел на обслуживании. */
    val maintenance: Boolean = false,
    /** Загрузка узла; null, если не передана. */
    val load: Int? = null,
)
