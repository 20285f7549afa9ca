package ru.welteria.vpn.ui

/** Флаг, описанный плоскими фигурами: полосы, кантон, диск и крест. */
internal class FlagArt(
    /** Цвета полос. */
    val bands: List<Long>,
    /** Полосы вертикальные (как у Франции, Бельгии). */
    val vertical: Boolean = false,
    /** Цвет кантона. */
    val canton: Long? = null,
    /** Цвет диска в центре (как у Японии). */
    val disc: Long? = null,
    /** Цвет скандинавского креста. */
    val cross: Long? = null,
)
