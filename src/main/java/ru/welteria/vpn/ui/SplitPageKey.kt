/*
 * Adapts a key function that takes both index and item into an index lookup.
 */
package ru.welteria.vpn.ui

class SplitPageKey(
    private val key: (Int, Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(i, items[i])
}
