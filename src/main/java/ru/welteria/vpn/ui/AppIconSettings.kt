/*
 * Builds a settings section where the user picks a launcher icon and an app name, and each pick is
 * written straight to the app's store. AppIconArt layers a background and a foreground mipmap
 * inside a clipped black square. AppIconSettings lays the icon options out in rows of three and
 * the name options in rows of two. Each picker keeps a local Compose state copy, seeded from the
 * store, so the selection highlight redraws at once.
 */
package ru.welteria.vpn.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import ru.welteria.vpn.PixelApp
import ru.welteria.vpn.R

/**
 * The Int overload takes a percentage, so the corners are rounded by 22 percent of the icon's size
 * rather than by a fixed dp value.
 */
private val ICON_SHAPE = RoundedCornerShape(22)

@Composable
private fun AppIconArt(art: String, modifier: Modifier = Modifier) {
    // Only the five listed keys have a background and foreground pair; any other key, including
    // "notfound", gets no background and only the base foreground.
    val (bg, fg) = when (art) {
        "cicada" -> R.mipmap.ic_launcher_cicada_bg to R.mipmap.ic_launcher_cicada_fg
        "berserk" -> R.mipmap.ic_launcher_berserk_bg to R.mipmap.ic_launcher_berserk_fg
        "cyber" -> R.mipmap.ic_launcher_cyber_bg to R.mipmap.ic_launcher_cyber_fg
        "globe" -> R.mipmap.ic_launcher_globe_bg to R.mipmap.ic_launcher_globe_fg
        "smesh" -> R.mipmap.ic_launcher_smesh_bg to R.mipmap.ic_launcher_smesh_fg
        else -> null to R.mipmap.ic_launcher_fg
    }
    // Увеличиваем арт сверх границы и обрезаем.
    val artMod = Modifier.fillMaxSize().graphicsLayer { scaleX = 1.5f; scaleY = 1.5f }
    // Чёрное поле под масштабированным артом.
    Box(modifier = modifier.clip(ICON_SHAPE).background(Color.Black), contentAlignment = Alignment.TopStart) {
        // The background is drawn first so the foreground sits on top; in the fallback case it is
        // skipped and the black field shows through.
        if (bg != null) Image(painter = painterResource(bg), contentDescription = null, modifier = artMod, contentScale = ContentScale.Crop)
        Image(painter = painterResource(fg), contentDescription = null, modifier = artMod, contentScale = ContentScale.Crop)
    }
}

@Composable
fun AppIconSettings() {
    // The theme is read once per composition with no state wrapper, so the auto tile reflects the
    // store's theme as of this composition.
    val store = PixelApp.instance.store
    // Состояние читаем из store.
    var icon by remember { mutableStateOf(store.iconChoice) }
    var name by remember { mutableStateOf(store.nameChoice) }
    val currentTheme = store.theme

    // Setting the local state recomposes the grid and the pill row, while the store write keeps
    // the choice beyond this screen.
    fun pickIcon(choice: String) { icon = choice; store.iconChoice = choice }
    fun pickName(choice: String) { name = choice; store.nameChoice = choice }

    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(t("ИКОНКА ПРИЛОЖЕНИЯ"), modifier = Modifier.padding(start = 4.dp, bottom = 8.dp),
            style = TtyType.tiny, color = Tty.mid)

        // Первый вариант ("") — "как у темы": арт текущей темы, если он есть среди иконок,
        // иначе — базовая notfound.
        val sel = icon
        // If the theme is, say, "cyber" and ICONS contains it, the auto tile previews cyber art;
        // any theme not in ICONS previews "notfound", which falls through to the base foreground.
        val autoArt = if (currentTheme in AppIcon.ICONS) currentTheme else "notfound"
        val iconChoices = listOf("") + AppIcon.ICONS
        // The blank auto entry counts toward the chunks, so with six icons there are seven entries
        // and the last row holds one tile.
        iconChoices.chunked(3).forEach { row ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                row.forEach { choice ->
                    val on = choice == sel
                    Column(Modifier.weight(1f).border(width = if (on) 2.dp else 1.dp, color = if (on) Tty.hi else Tty.line).clickable { pickIcon(choice) }.padding(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        // The art fills 72 percent of the cell width and is kept square by the
                        // aspect ratio.
                        AppIconArt(if (choice.isBlank()) autoArt else choice, Modifier.fillMaxWidth(0.72f).aspectRatio(1f))
                        Spacer(Modifier.height(6.dp))
                        Text(if (choice.isBlank()) t("КАК У ТЕМЫ") else AppIcon.title(choice), style = TtyType.tiny, color = if (on) Tty.hi else Tty.mid, textAlign = TextAlign.Center, maxLines = 1)
                    }
                }
                // Padding with weighted spacers keeps a one-tile last row at one third of the
                // width instead of stretching it.
                repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }   // keep columns aligned on short rows
            }
            Spacer(Modifier.height(10.dp))
        }
        Spacer(Modifier.height(8.dp))
        Text(t("НАЗВАНИЕ ПРИЛОЖЕНИЯ"), modifier = Modifier.padding(start = 4.dp, bottom = 8.dp),
            style = TtyType.tiny, color = Tty.mid)

        // "" = дефолт, "auto" = как у темы; остальное — фиксированные имена.
        val names = AppIcon.NAMES.drop(1).filter { it.first != "cicada" }  // без "cicada"
        val nameChoices = listOf("" to "НИИ ИЗНАНКА", "auto" to t("КАК У ТЕМЫ")) + names
        nameChoices.chunked(2).forEach { row ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // A pill is highlighted only when its code equals the stored name choice, so a
                // stored value that matches no code leaves every pill unselected.
                row.forEach { (code, label) ->
                    PxPill(label, selected = code == name, modifier = Modifier.weight(1f), onClick = { pickName(code) })
                }
                // An odd count leaves one pill in the last row, and the spacer holds it at half
                // width.
                repeat(2 - row.size) { Spacer(Modifier.weight(1f)) }
            }
            Spacer(Modifier.height(8.dp))
        }
        Spacer(Modifier.height(4.dp))
        Text(t("Иконка и название сменятся, когда вы свернёте приложение."),
            style = TtyType.tiny, color = Tty.mid, modifier = Modifier.padding(start = 4.dp))
    }
}
