/*
 * Scene entry path inside the theme folder, plus the backdrop-mode flag.
 */
package ru.welteria.vpn.ui

data class NcSceneSpec(val entry: String, val backdrop: Boolean)
