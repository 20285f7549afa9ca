package ru.welteria.vpn.ui

/** Stages of the built-in update flow. */
enum class UpdateStage { OFFER, DOWNLOAD, VERIFY, INSTALL, FAILED }
