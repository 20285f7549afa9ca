/*
 * Adapts a per-item key function into an index lookup for lazy lists.
 */
package ru.welteria.vpn.ui

class ServersPageKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
