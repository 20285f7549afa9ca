/*
 * Content-type function that returns null for every item.
 */
package ru.welteria.vpn.ui

object ServersPageNoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
