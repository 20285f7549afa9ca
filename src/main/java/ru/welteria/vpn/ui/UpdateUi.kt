/*
 * Immutable snapshot of one update-flow state: its stage, release text, progress counters and two
 * flags.
 */
package ru.welteria.vpn.ui

data class UpdateUi(
    val stage: UpdateStage,
    val version: String,
    val notes: String,
    val received: Long,
    val total: Long,
    val message: String,
    val mandatory: Boolean = false,
    val beta: Boolean = false,
)
