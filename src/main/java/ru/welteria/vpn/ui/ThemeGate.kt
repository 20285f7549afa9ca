package ru.welteria.vpn.ui

// плитки тем не принимают нажатия до openAt (мс), пока не улёгся конец ритуала или загрузки.
object ThemeGate {
    /**
     * Volatile, so a write on one thread is seen by readers on another.
     */
    @Volatile var openAt: Long = 0L
}
