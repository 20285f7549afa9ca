package ru.welteria.vpn.ui

/**
 * Pose of the Apostle artwork; each state shows its own picture in [Apostle].
 */
enum class ApostleState { Welcome, Warning, Protected }
