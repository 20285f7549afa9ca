package ru.welteria.vpn.ui

// Cell wipe in the void colour, running from full cover back to clear.
internal suspend fun bootVoidWipe() {
    // dir -1 takes progress from 1 down to 0 over 260 ms.
    CcWipe.run(CcWipe.CELLS, NF_VOID, 260, -1)
}
