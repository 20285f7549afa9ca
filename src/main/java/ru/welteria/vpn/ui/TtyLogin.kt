package ru.welteria.vpn.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import ru.welteria.vpn.net.formatAccessKeyBody

/**
 * Вход по ключу доступа. Введённое сразу форматируется группами по пять; проверку ключа делает
 * Api при onLogin, его ошибку приносит error.
 */
@Composable
fun TtyLogin(busy: Boolean, error: String?, onLogin: (String) -> Unit) {
    // The cursor is kept at the end, because formatting inserts dashes ahead of it.
    var key by remember { mutableStateOf(TextFieldValue("")) }
    Column(
        Modifier.fillMaxSize().background(Tty.bg).statusBarsPadding().navigationBarsPadding()
            .verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 28.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        TtyMark(size = 84, color = Tty.hi)
        Text(t("[ КЛЮЧ ДОСТУПА ]"), color = Tty.mid, style = TtyType.small)
        BasicTextField(
            value = key,
            onValueChange = { v -> formatAccessKeyBody(v.text).let { key = TextFieldValue(it, TextRange(it.length)) } },
            modifier = Modifier.fillMaxWidth().border(1.dp, Tty.line).background(Tty.card).padding(12.dp),
            textStyle = TtyType.body.copy(color = Tty.fg),
            singleLine = true,
            cursorBrush = SolidColor(Tty.hi),
        )
        if (error != null) Text(error, color = Tty.warn, style = TtyType.small)
        Box(
            Modifier.fillMaxWidth().background(if (busy) Tty.card else Tty.fill).border(1.dp, Tty.line)
                .clickable(enabled = !busy) { onLogin(key.text.trim()) }.padding(vertical = 12.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(t(if (busy) "ПРОВЕРЯЕМ КЛЮЧ…" else "АКТИВИРОВАТЬ"), color = if (busy) Tty.mid else Tty.onFill, style = TtyType.head)
        }
        Text(t("VPN бесплатный. Ключ выдаёт бот: кнопка «Получить ключ». Он же есть в кабинете на сайте."), color = Tty.mid, style = TtyType.small)
        Text(t("ОДИН КЛЮЧ НА ВСЕ УСТРОЙСТВА"), color = Tty.dim, style = TtyType.tiny)
    }
}
