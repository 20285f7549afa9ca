package ru.welteria.vpn.vpn

/** Счётчики тоннеля: принято/отправлено байт и последнее рукопожатие (epoch ms, 0 — ещё не было). */
data class Traffic(val rx: Long = 0L, val tx: Long = 0L, val handshake: Long = 0L)
