package ru.welteria.vpn.ui

// Radial red wipe, running from full cover back to clear.
internal suspend fun bootRedWipe() {
    // dir -1 takes progress from 1 down to 0 over 300 ms.
    CcWipe.run(CcWipe.RADIAL, NF_RED, 300, -1)
}
