/*
 * Normalizes typed access keys to their hex body and regroups that body into dash-separated blocks
 * of five.
 */
package ru.welteria.vpn.net

private val ACCESS_KEY_PREFIX = Regex("^NFVPN(?:\\s*-\\s*)?", RegexOption.IGNORE_CASE)

/**
 * The prefix is stripped before filtering because the F in NFVPN is a hex digit and would
 * otherwise stay in the body.
 */
fun accessKeyBody(value: String): String {
    return value
        .trim()
        .uppercase()
        .replace(ACCESS_KEY_PREFIX, "")
        .filter { it in "0123456789ABCDEF" }
}

fun formatAccessKeyBody(value: String): String {
    return accessKeyBody(value)
        .take(40)
        .chunked(5)
        .joinToString("-")
}

fun canonicalAccessKey(value: String): String? {
    val body = accessKeyBody(value)
    if (body.length != 40) return null
    return "NFVPN-" + body.chunked(5).joinToString("-")
}
