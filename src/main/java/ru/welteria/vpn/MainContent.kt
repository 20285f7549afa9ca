package ru.welteria.vpn

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/** Корневой экран активности: маршрутизация в [MainActivityContent]. */
@Composable
fun MainContent(a: MainActivity) = remember(a) { MainActivityContent(a) }()
