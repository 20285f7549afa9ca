package ru.welteria.vpn.ui

/**
 * Three UI states; their meaning and ordering aren't defined in this file.
 */
enum class ApostleState { Welcome, Warning, Protected }
