/*
 * Plain Exception subclass that carries only a message string.
 */
package ru.welteria.vpn.themes

class ThemeError(message: String) : Exception(message)
