/*
 * Shared pieces for the home screen: page and tab enums, a pixel-art icon type, bordered cards,
 * settings rows, pills, switches, a three-bar signal meter, server rows and country flags. Widgets
 * take colours from Tty and text styles from TtyType. Where onClick is optional, leaving it null
 * makes the card or row inert. signal turns a ping into 0 to 3 bars, which PxSignal draws, and
 * PixelFlag finds a country's flag in FLAGS by way of DICT_GEO.
 */
package ru.welteria.vpn.ui

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.min

import ru.welteria.vpn.net.VpnNode

// Мелкие TTY-виджеты главного экрана: карточки, строки, пилюли, флаги, пиксельные иконки.

enum class PixelSection { VPN }

/**
 * The values TtyHome switches on. CONSOLE is opened from the profile page and counts as the
 * profile in the dock.
 */
enum class PixelPage { HOME, SERVERS, SPLIT, PROFILE, CONSOLE }

/**
 * Tabs of the server list. RECENT lists only ids still present in the node list.
 */
enum class ServerTab { ALL, FAVORITES, RECENT }

/** Пиксельная иконка: строки, где '#' — закрашенная клетка. */
typealias PixelArt = List<String>

/**
 * Uses the same 7×7 grid as the dock icons. ServerRow draws it at 14 dp.
 */
val ICON_STAR: PixelArt = listOf("...#...", "...#...", "#######", ".#####.", "..###..", ".##.##.", "##...##")

/** Малый угол для маркеров и пилюль. */
val pxShapeSmall: Shape = RoundedCornerShape(2.dp)

/** Пинг в число делений: нет пинга — 0, дальше три полосы качества. */
fun signal(ping: Int?): Int = when {
    // Thresholds: null or ≤ 0 gives 0 bars, 1 to 79 ms gives 3, 80 to 159 gives 2, and 160 and up
    // gives 1. For example, 120 ms gives 2.
    ping == null || ping <= 0 -> 0
    ping < 80 -> 3
    ping < 160 -> 2
    else -> 1
}

@Composable
fun PixelIcon(art: PixelArt, size: Dp, color: Color) {
    Canvas(Modifier.size(size)) {
        // Square cells sized by the longer side, so a wide icon still fits the box.
        val cell = min(this.size.width / art.maxOf { it.length }, this.size.height / art.size)
        drawCcRows(art, cell, color)
    }
}

/** Блок с рамкой; подсвеченный — с рамкой fg и фоном cardHi. */
@Composable
fun PxCard(
    modifier: Modifier = Modifier,
    border: Color = Tty.line,
    fill: Color = Tty.card,
    padding: Dp = 12.dp,
    onClick: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Padding comes after clickable, so the whole card, padding included, takes the tap.
    Column(
        modifier
            .background(fill)
            .border(1.dp, border)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(padding),
        content = content,
    )
}

/** Строка настроек: точка, подпись, значение и необязательный элемент справа. */
@Composable
fun PxRow(
    dot: Color?,
    label: String,
    value: String,
    onClick: (() -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .background(Tty.card)
            .border(1.dp, Tty.line)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 14.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null dot adds neither the square nor its gap, so the text starts at the left padding.
        if (dot != null) {
            Box(Modifier.size(6.dp).background(dot))
            Spacer(Modifier.width(10.dp))
        }
        Column(Modifier.weight(1f)) {
            Text(label, color = Tty.fg, style = TtyType.small, maxLines = 1)
            // An empty value hides the second line; the sign-out row on the profile page passes
            // "".
            if (value.isNotEmpty()) Text(value, color = Tty.mid, style = TtyType.tiny)
        }
        // The trailing slot gets a 10 dp gap and sits after the weighted text column, so it stays
        // at the right edge.
        if (trailing != null) {
            Spacer(Modifier.width(10.dp))
            trailing()
        }
    }
}

/** Пилюля-вкладка: выбранная залита fill, остальные — в рамке. */
@Composable
fun PxPill(text: String, selected: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // The fill and the border share one shape, so their corners line up.
    Box(
        modifier
            .background(if (selected) Tty.fill else Color.Transparent, pxShapeSmall)
            .border(1.dp, if (selected) Tty.fill else Tty.line, pxShapeSmall)
            .clickable(onClick = onClick)
            .padding(horizontal = 6.dp, vertical = 9.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = if (selected) Tty.onFill else Tty.mid, style = TtyType.small, maxLines = 1)
    }
}

/** Пиксельный тумблер: квадратный бегунок и подпись ВКЛ/ВЫКЛ. */
@Composable
fun PxSwitch(checked: Boolean, onToggle: () -> Unit) {
    // toggleable reports the Switch role. When on, ВКЛ sits left of the thumb; when off, ВЫКЛ sits
    // right of it, so the thumb appears to move.
    Row(
        Modifier
            .border(1.dp, if (checked) Tty.fill else Tty.line, pxShapeSmall)
            .toggleable(checked, role = Role.Switch) { onToggle() }
            .padding(3.dp),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (checked) Text(t("ВКЛ"), color = Tty.fg, style = TtyType.tiny, modifier = Modifier.padding(start = 3.dp))
        Box(Modifier.size(14.dp).background(if (checked) Tty.fill else Tty.mid, pxShapeSmall))
        if (!checked) Text(t("ВЫКЛ"), color = Tty.mid, style = TtyType.tiny, modifier = Modifier.padding(end = 3.dp))
    }
}

@Composable
fun PxSectionLabel(text: String) {
    Text(text, color = Tty.mid, style = TtyType.tiny, maxLines = 1, modifier = Modifier.padding(start = 2.dp, bottom = 8.dp))
}

/** Три деления сигнала, горят до [level]; [animated] — верхнее горящее пульсирует. */
@Composable
fun PxSignal(level: Int, animated: Boolean = false) {
    // With animated false both ends are 1, so the bar stays fully opaque while the transition
    // still runs.
    val pulse by rememberInfiniteTransition(label = "pxSignal").animateFloat(
        1f, if (animated) 0.35f else 1f, infiniteRepeatable(tween(900), RepeatMode.Reverse), label = "pxSignalPulse",
    )
    Canvas(Modifier.size(16.dp, 12.dp)) {
        // The width is split into five slots: bars sit in slots 0, 2 and 4 with gaps between. Bar
        // i is (i + 1)/3 of the height, aligned to the bottom.
        val w = size.width / 5f
        for (i in 0 until 3) {
            val h = size.height * (i + 1) / 3f
            val lit = i < level
            // Only bar level − 1 pulses. At level 2, bars 0 and 1 are lit and bar 1 pulses; level
            // 0 lights none.
            val c = if (lit) Tty.hi.copy(alpha = if (i == level - 1) pulse else 1f) else Tty.line
            drawRect(c, Offset(i * 2 * w, size.height - h), Size(w, h))
        }
    }
}

/** Строка узла: флаг, название, пинг, сигнал и звезда избранного. */
@Composable
fun ServerRow(node: VpnNode, isCurrent: Boolean, isFav: Boolean, ping: Int?, onFav: () -> Unit, onClick: () -> Unit) {
    // The current node gets a cardHi fill, an fg border and an hi title.
    Row(
        Modifier
            .fillMaxWidth()
            .background(if (isCurrent) Tty.cardHi else Tty.card)
            .border(1.dp, if (isCurrent) Tty.fg else Tty.line)
            .clickable(onClick = onClick)
            .padding(start = 12.dp, top = 9.dp, bottom = 9.dp, end = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        PixelFlag(node.country, 22.dp)
        Spacer(Modifier.width(11.dp))
        Column(Modifier.weight(1f)) {
            Text(nodeLabel(node), color = if (isCurrent) Tty.hi else Tty.fg, maxLines = 1, style = TtyType.small)
            // Maintenance overrides the ping text and turns it warn-coloured.
            Text(
                if (node.maintenance) t("ТЕХ. РАБОТЫ") else ping?.takeIf { it > 0 }?.let { "$it ${t("МС")}" } ?: "-",
                color = if (node.maintenance) Tty.warn else Tty.mid,
                maxLines = 1,
                style = TtyType.tiny,
            )
        }
        PxSignal(signal(ping))
        // The star has its own toggleable, so a tap on it calls onFav rather than the row's
        // onClick.
        Box(Modifier.toggleable(isFav, role = Role.Checkbox) { onFav() }.padding(10.dp)) {
            PixelIcon(ICON_STAR, 14.dp, if (isFav) Tty.hi else Tty.line)
        }
    }
}

// Флаги по коду или названию страны (ключи DICT_GEO, через «|»); неизвестная страна — нейтральная плашка.
private val FLAGS: Map<String, FlagArt> = mapOf(
    "FI|ФИНЛЯНДИЯ" to FlagArt(listOf(0xFFFFFFFF), cross = 0xFF003580),
    "SE|ШВЕЦИЯ" to FlagArt(listOf(0xFF006AA7), cross = 0xFFFECC00),
    "NO|НОРВЕГИЯ" to FlagArt(listOf(0xFFBA0C2F), cross = 0xFF00205B),
    "DK|ДАНИЯ" to FlagArt(listOf(0xFFC8102E), cross = 0xFFFFFFFF),
    "DE|ГЕРМАНИЯ" to FlagArt(listOf(0xFF000000, 0xFFDD0000, 0xFFFFCE00)),
    "NL|НИДЕРЛАНДЫ|ГОЛЛАНДИЯ" to FlagArt(listOf(0xFFAE1C28, 0xFFFFFFFF, 0xFF21468B)),
    "LT|ЛИТВА" to FlagArt(listOf(0xFFFDB913, 0xFF006A44, 0xFFC1272D)),
    "LV|ЛАТВИЯ" to FlagArt(listOf(0xFF9E3039, 0xFFFFFFFF, 0xFF9E3039)),
    "EE|ЭСТОНИЯ" to FlagArt(listOf(0xFF0072CE, 0xFF000000, 0xFFFFFFFF)),
    "FR|ФРАНЦИЯ" to FlagArt(listOf(0xFF0055A4, 0xFFFFFFFF, 0xFFEF4135), vertical = true),
    "IT|ИТАЛИЯ" to FlagArt(listOf(0xFF009246, 0xFFFFFFFF, 0xFFCE2B37), vertical = true),
    "IE|ИРЛАНДИЯ" to FlagArt(listOf(0xFF169B62, 0xFFFFFFFF, 0xFFFF883E), vertical = true),
    "BE|БЕЛЬГИЯ" to FlagArt(listOf(0xFF000000, 0xFFFDDA24, 0xFFEF3340), vertical = true),
    "RO|РУМЫНИЯ" to FlagArt(listOf(0xFF002B7F, 0xFFFCD116, 0xFFCE1126), vertical = true),
    "MD|МОЛДОВА" to FlagArt(listOf(0xFF003DA5, 0xFFFFD100, 0xFFCC092F), vertical = true),
    "AT|АВСТРИЯ" to FlagArt(listOf(0xFFED2939, 0xFFFFFFFF, 0xFFED2939)),
    "ES|ИСПАНИЯ" to FlagArt(listOf(0xFFAA151B, 0xFFF1BF00, 0xFFF1BF00, 0xFFAA151B)),
    "PL|ПОЛЬША" to FlagArt(listOf(0xFFFFFFFF, 0xFFDC143C)),
    "CZ|ЧЕХИЯ" to FlagArt(listOf(0xFFFFFFFF, 0xFFD7141A), canton = 0xFF11457E),
    "US|США|АМЕРИКА" to FlagArt(listOf(0xFFB22234, 0xFFFFFFFF, 0xFFB22234, 0xFFFFFFFF, 0xFFB22234, 0xFFFFFFFF, 0xFFB22234), canton = 0xFF3C3B6E),
    "JP|ЯПОНИЯ" to FlagArt(listOf(0xFFFFFFFF), disc = 0xFFBC002D),
    "KR|КОРЕЯ|ЮЖНАЯ КОРЕЯ" to FlagArt(listOf(0xFFFFFFFF), disc = 0xFFCD2E3A),
    "TR|ТУРЦИЯ" to FlagArt(listOf(0xFFE30A17), disc = 0xFFFFFFFF),
    "HK|ГОНКОНГ" to FlagArt(listOf(0xFFDE2910), disc = 0xFFFFFFFF),
    "CA|КАНАДА" to FlagArt(listOf(0xFFD52B1E, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFD52B1E), vertical = true, disc = 0xFFD52B1E),
    "SG|СИНГАПУР" to FlagArt(listOf(0xFFEF3340, 0xFFFFFFFF)),
    "IN|ИНДИЯ" to FlagArt(listOf(0xFFFF9933, 0xFFFFFFFF, 0xFF138808), disc = 0xFF000080),
    "BR|БРАЗИЛИЯ" to FlagArt(listOf(0xFF009C3B), disc = 0xFF002776),
    "KZ|КАЗАХСТАН" to FlagArt(listOf(0xFF00AFCA), disc = 0xFFFEC50C),
    "AM|АРМЕНИЯ" to FlagArt(listOf(0xFFD90012, 0xFF0033A0, 0xFFF2A800)),
    "BG|БОЛГАРИЯ" to FlagArt(listOf(0xFFFFFFFF, 0xFF00966E, 0xFFD62612)),
    "HU|ВЕНГРИЯ" to FlagArt(listOf(0xFFCD2A3E, 0xFFFFFFFF, 0xFF436F4D)),
    "RU|РОССИЯ" to FlagArt(listOf(0xFFFFFFFF, 0xFF0039A6, 0xFFD52B1E)),
    "UA|УКРАИНА" to FlagArt(listOf(0xFF0057B7, 0xFFFFD700)),
)

@Composable
fun PixelFlag(country: String, size: Dp) {
    // Leading emoji are dropped and English names are mapped back to their Russian key.
    val key = country.dropWhile { !it.isLetter() }.trim().uppercase()
    val ru = DICT_GEO.entries.firstOrNull { it.value.firstOrNull() == key }?.key ?: key
    // Each key is split on '|' and matched exactly, so only a whole code or name that ends up
    // equal to one alias finds a flag.
    val art = FLAGS.entries.firstOrNull { ru in it.key.split('|') }?.value
    // The box is 3:2, with height two thirds of size, so 22 dp gives 22 × 14.67 dp.
    Canvas(Modifier.size(size, size * 2 / 3).border(1.dp, Tty.line)) {
        val w = this.size.width; val h = this.size.height
        // An unknown country gets a plain cardHi fill inside the border.
        if (art == null) { drawRect(Tty.cardHi); return@Canvas }
        val n = art.bands.size
        // Bands are equal stripes. The extra 0.5 px of each one overlaps the next to hide seams,
        // so three vertical bands in 30 px start at 0, 10 and 20, each 10.5 px wide.
        art.bands.forEachIndexed { i, c ->
            if (art.vertical) drawRect(Color(c), Offset(w * i / n, 0f), Size(w / n + 0.5f, h))
            else drawRect(Color(c), Offset(0f, h * i / n), Size(w, h / n + 0.5f))
        }
        // The canton covers the top-left 42% of the width and 54% of the height, above the bands.
        art.canton?.let { drawRect(Color(it), size = Size(w * 0.42f, h * 0.54f)) }
        // The disc is centred, with a radius of 27% of the height.
        art.disc?.let { drawCircle(Color(it), h * 0.27f, Offset(w / 2f, h / 2f)) }
        art.cross?.let {
            // The vertical bar spans 30% to 44% of the width, and the horizontal one 40% to 60% of
            // the height. Drawn last, they lie over the bands, canton and disc.
            drawRect(Color(it), Offset(w * 0.3f, 0f), Size(w * 0.14f, h))
            drawRect(Color(it), Offset(0f, h * 0.4f), Size(w, h * 0.2f))
        }
    }
}
