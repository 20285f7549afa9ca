/*
 * Adapts a per-item content-type function into an index lookup for lazy lists.
 */
package ru.welteria.vpn.ui

class ServersPageContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
