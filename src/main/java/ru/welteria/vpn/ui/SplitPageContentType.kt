/*
 * Reads the item at the index, so a bad index throws, yet the content type is always null.
 */
package ru.welteria.vpn.ui

class SplitPageContentType(
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? { items[i]; return null }
}
