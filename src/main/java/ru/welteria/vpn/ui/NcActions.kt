package ru.welteria.vpn.ui

/** Действия сцены. */
class NcActions(
    val power: () -> Unit,
    val connect: (Boolean) -> Unit,
    val pick: (String) -> Unit,
    val auto: () -> Unit,
    val ping: () -> Unit,
    val favorite: (String) -> Unit,
    val open: (String) -> Unit,
)
