/*
 * Renders one console line in a lazy list and colours it by content: lines that look like errors
 * get the warning colour, all others the mid colour.
 */
package ru.welteria.vpn.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Одна строка консоли: строки с ошибками выделяются warn-цветом, остальные — средним.
internal class ConsoleLineItem(private val lines: List<String>) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val line = lines[index]
        // Only " E/" is matched case-sensitively, so "IOException" warns but "e/" does not.
        val warn = line.contains("error", true) || line.contains("exception", true)
                || line.contains(" E/") || line.contains("ошибк", true)
        Text(
            line,
            modifier = Modifier.padding(vertical = 2.dp),
            style = TtyType.tiny,
            color = if (warn) Tty.warn else Tty.mid,
        )
    }
}
