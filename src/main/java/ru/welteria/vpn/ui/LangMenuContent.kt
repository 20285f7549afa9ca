/*
 * Lists every language in LANGS as a menu item showing its flag, its native name and a translated
 * beta mark, and highlights the one equal to I18n.lang. Choosing one closes the menu, switches
 * I18n.lang and writes the id to the app store.
 */
package ru.welteria.vpn.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import ru.welteria.vpn.PixelApp

// Список языков интерфейса в выпадающем меню.
internal class LangMenuContent(private val langMenu: MutableState<Boolean>) {
    @Composable
    operator fun ColumnScope.invoke() {
        LANGS.forEach { lang ->
            DropdownMenuItem(
                text = {
                    val beta = if (lang.beta) " " + t("(бета)") else ""
                    Text(
                        "${lang.flag} ${lang.native}$beta",
                        color = if (lang.id == I18n.lang) Tty.hi else Tty.fg,
                        style = TtyType.small,
                    )
                },
                onClick = remember(lang) { { langMenu.value = false; I18n.lang = lang.id; PixelApp.instance.store.lang = lang.id } },
            )
        }
    }
}
