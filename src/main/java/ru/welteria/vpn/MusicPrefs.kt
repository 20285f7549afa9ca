package ru.welteria.vpn

import ru.welteria.vpn.ui.NfSound

/** Музыка и звуки питания тоннеля поверх общего выключателя звука [NfSound.on]. */
object MusicPrefs {
    /** Музыка может играть — значит, при выходе из обряда её надо заглушить. */
    val on: Boolean get() = NfSound.on
    /** Пока звук выключен, звуки включения/выключения тоннеля пропускаются. */
    val muted: Boolean get() = !NfSound.on
}
