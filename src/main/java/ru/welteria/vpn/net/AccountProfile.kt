/*
 * Immutable account record whose identity and display fields are all plain strings.
 */
package ru.welteria.vpn.net

data class AccountProfile(
    val id: String,
    val nick: String,
    val displayName: String,
    val tag: String,
    val avatar: String,
    val cover: String,
    val status: String
)
