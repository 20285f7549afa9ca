/*
 * Renders a sign-in form into an enclosing Compose column: a header row, a note, login and
 * password fields, an optional error box and a submit button. Field text lives in the two
 * MutableState holders the caller supplies, so edits are visible to their owner and drive
 * recomposition. The error and busy values are fixed per instance. Submission leaves only through
 * onSignIn.
 */
package ru.welteria.vpn.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class LoginPanelContent(
  private val error: String?,
  private val busy: Boolean,
  private val onSignIn: (String, String) -> Unit,
  private val loginState: MutableState<String>,
  private val passState: MutableState<String>,
) {
  @Composable
  fun ColumnScope.Content() {
          Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Text("\u0412\u0425\u041e\u0414 \u0412 PIXEL ACCOUNT", color = LoginPink, style = PixelType.head)
            Row(verticalAlignment = Alignment.CenterVertically) {
              Box(Modifier.size(5.dp).background(Px.accent))
              Text("  SECURE", color = Px.accent, style = PixelType.small.copy(fontSize = 7.sp))
            }
          }
          PixelNote(t("\u0418\u0441\u043f\u043e\u043b\u044c\u0437\u0443\u0439 \u0442\u043e\u0442 \u0436\u0435 \u043b\u043e\u0433\u0438\u043d \u0438 \u043f\u0430\u0440\u043e\u043b\u044c, \u0447\u0442\u043e \u0432 WelteRia."))
          Spacer(Modifier.height(14.dp))

          PixelField(loginState.value, { loginState.value = it }, t("\u041d\u0438\u043a \u0438\u043b\u0438 \u043f\u043e\u0447\u0442\u0430"))
          Spacer(Modifier.height(13.dp))
          PixelField(passState.value, { passState.value = it }, t("\u041f\u0430\u0440\u043e\u043b\u044c"), isPassword = true)

          // The spacer and box appear only for a non-null error, so an empty string still shows an
          // empty box.
          if (error != null) {
            Spacer(Modifier.height(10.dp))
            Box(
              Modifier.fillMaxWidth().pixelBox(Color(0xFF260B22), LoginPink).padding(10.dp),
              contentAlignment = Alignment.TopStart,
            ) {
              Text(error, color = LoginPinkHi, style = PixelType.small)
            }
          }

          Spacer(Modifier.height(16.dp))
          AnimatedLoginButton(
            text = t(if (busy) "\u041f\u0420\u041e\u0412\u0415\u0420\u042f\u0415\u041c \u041a\u041b\u042e\u0427\u2026" else "\u0412\u041e\u0419\u0422\u0418 \u0412 PIXEL VPN"),
            active = !busy && loginState.value.isNotBlank() && passState.value.isNotBlank(),
            loading = busy,
            onClick = { onSignIn(loginState.value.trim(), passState.value) },
          )
        }
}
