/*
 * Fills the home dropdown with four labelled actions, each label chosen by bsWord from two
 * translated words. Picking any entry first clears the shared menu flag to close the dropdown,
 * then runs that entry's action. Profile and split open pages on the view model, while refresh and
 * sign out call the callbacks passed in.
 */
package ru.welteria.vpn.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

// Меню на главном: профиль / раздельный туннель / обновить / выйти.
internal class HomeMenuContent(
    private val vm: PixelVpnViewModel,
    private val onRefresh: () -> Unit,
    private val onSignOut: () -> Unit,
    private val menu: MutableState<Boolean>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        listOf(
            bsWord(t("ПРОФИЛЬ"), t("ЛЕТОПИСЬ")) to remember(vm) { { vm.open(PixelPage.PROFILE) } },
            bsWord(t("РАЗДЕЛЬНЫЙ ТУННЕЛЬ"), t("ТРОПЫ В ОБХОД")) to remember(vm) { { vm.open(PixelPage.SPLIT) } },
            bsWord(t("ОБНОВИТЬ"), t("СВЕРИТЬ ЛЕТОПИСЬ")) to onRefresh,
            bsWord(t("ВЫЙТИ"), t("ЗАБЫТЬ КЛЮЧ")) to onSignOut,
        ).forEach { entry ->
            DropdownMenuItem(
                text = { Text("> ${entry.first}", color = Tty.fg, style = TtyType.small) },
                onClick = remember(entry) { { menu.value = false; entry.second() } },
            )
        }
    }
}
