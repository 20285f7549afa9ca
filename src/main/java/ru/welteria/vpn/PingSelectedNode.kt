package ru.welteria.vpn

/**
 * Suspends until the api returns; the Int? result (null: no ping) is passed back unchanged.
 */
suspend fun MainActivity.pingSelectedNode(node: String): Int? {
    return app.api.pingNode(node)
}
