/*
 * Defines the app's look and sound: theme colors, bundled font families with a text-style helper,
 * lookup tables keyed by short strings (voice lines, terminal states, monologue lines, briefing
 * cues, ranks, milestones, pixel icons, sound resources), and small formatters for durations, byte
 * counts, dates and an ID. State keys such as "live" or "open" are shared by CC_STATE, CC_DESC,
 * CC_MATA and CC_TECH, and voice keys are shared by CC_VO and CC_VO_RES, so a key added to one
 * table needs its partners too. The keys in CC_VO_UP, CC_VO_RARE and the third element of each
 * CC_MILESTONES entry all name entries of CC_VO. ccSphere reads CcLive.nodes and ccCcid reads the
 * stored key through PixelApp.instance, so their results follow that shared state at call time.
 * The other helpers depend only on their arguments or the current clock.
 */
package ru.welteria.vpn.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import java.util.Calendar
import java.util.Locale
import ru.welteria.vpn.PixelApp
import ru.welteria.vpn.R

/** CICADA-76: цвета, шрифты, тексты, иконки и звуки оформления. */

// ---------- ТЕМА ----------
val NF_VOID = Color(0xFF060606)       // фон
val NF_PANEL = Color(0xFF100E0E)      // панель
val NF_PANEL2 = Color(0xFF161313)     // приподнятая вставка
val NF_LINE = Color(0xFF2A2323)       // тонкая линия
/**
 * A lighter step of NF_LINE, with a higher channel value, for lines that need more contrast
 * against the panels.
 */
val NF_LINE2 = Color(0xFF3D3232)
val NF_INK = Color(0xFFEEEAE8)        // основной текст
val NF_INK2 = Color(0xFFBDB6B3)       // вторичный текст
val NF_MUTE = Color(0xFF847B78)       // приглушённый
val NF_RED = Color(0xFFC42B47)        // основной акцент
/**
 * Brighter variant of the NF_RED accent.
 */
val NF_RED_HI = Color(0xFFE8435F)
/**
 * Very dark variant of the NF_RED accent.
 */
val NF_RED_DEEP = Color(0xFF4A0D19)
val NF_OK = Color(0xFF3FBF8A)
val NF_WARN = Color(0xFFE0A43A)
val CC_GRAY = Color(0xFFA0A0A0)
val CC_SUB = Color(0xFF999999)
/**
 * Alias of NF_RED, so changing NF_RED recolours every use of CC_RED as well.
 */
val CC_RED = NF_RED
val CC_HOT = Color(0xFFFF1F4B)
val CC_YELLOW = Color(0xFFFFD23F)
val CC_BLUE = Color(0xFF1F4DFF)
val CC_CYAN = Color(0xFF29E0FF)
val CC_GREEN = Color(0xFF00B27F)

// ---------- ШРИФТЫ (вшиты в ресурсы) ----------
val CcSans = FontFamily( // заголовочный — тяжёлый гротеск
    Font(R.font.cc_grotesk, FontWeight.Normal),
    Font(R.font.cc_grotesk, FontWeight.Medium),
    Font(R.font.cc_grotesk, FontWeight.Bold)
)
/**
 * Every weight points at the same font resource, so asking for Medium or Bold selects this same
 * file rather than a separate face.
 */
val CcWide = FontFamily( // широкий бренд
    Font(R.font.cc_jupiter, FontWeight.Normal),
    Font(R.font.cc_jupiter, FontWeight.Medium),
    Font(R.font.cc_jupiter, FontWeight.Bold)
)
/**
 * Only Normal and Bold are declared, so a Medium request is resolved by Compose's font matching to
 * the nearest declared weight.
 */
val CcPix = FontFamily(  // пиксель-шрифт
    Font(R.font.cc_bitpop, FontWeight.Normal),
    Font(R.font.cc_bitpop, FontWeight.Bold)
)
/**
 * A single Font with the default weight, so every requested weight resolves to this one file.
 */
val CcRound = FontFamily(// мягкий округлый
    Font(R.font.cc_macaroni)
)
val CcMata = FontFamily( // терминальный
    Font(R.font.cc_mata, FontWeight.Normal),
    Font(R.font.cc_mata, FontWeight.Bold)
)

/**
 * Size and letter spacing are given in sp and scale with the user's font size setting; spacing
 * defaults to 0 and weight to Normal. For example, ccStyle(CcMata, 12f, 1f) gives 12 sp text with
 * 1 sp between letters.
 */
fun ccStyle(family: FontFamily, size: Float, spacing: Float = 0f, weight: FontWeight = FontWeight.Normal): TextStyle =
    TextStyle(fontSize = size.sp, fontWeight = weight, fontFamily = family, letterSpacing = spacing.sp)

// 18 сфер-уровней «1-1 ... 6-3», которыми подписываются узлы.
val CC_LEVELS = listOf(
    "1-1" to "AENSLAND", "1-2" to "MANDALA", "1-3" to "REVERIE",
    "2-1" to "GLACIER", "2-2" to "ALSEIA", "2-3" to "RABBIT HOLE",
    "3-1" to "CASCADE", "3-2" to "RUNOFF", "3-3" to "ESTUARY",
    "4-1" to "MEADOW", "4-2" to "HARE", "4-3" to "RIBBON",
    "5-1" to "SLINGSHOT", "5-2" to "PEREGRINE", "5-3" to "MARATHON",
    "6-1" to "ONEMORE", "6-2" to "HALCYON", "6-3" to "MARCH"
)

// ---------- ЗВУКИ ----------
// ключ голосовой реплики → её текст.
val CC_VO = mapOf(
    "follow" to "Следуй за белым кроликом.",
    "commence" to "Начинаю высадку.",
    "deploying" to "Высадка в СФЕРУ…",
    "transfer" to "Передача…",
    "success" to "Высадка успешна. Начинайте сбор ЯДЕР.",
    "begin" to "Начинай.",
    "proceed" to "Вперёд.",
    "tear" to "Сорви плоть с кости, ЦИКАДА.",
    "shine" to "Не паникуй. Ты будешь сиять.",
    "integrity" to "Целостность канала подтверждена. Начинаю высадку.",
    "fun" to "Давай повеселимся.",
    "done" to "Покончим с этим.",
    "godspeed" to "С богом.",
    "hop" to "Прыг-скок - и вперёд.",
    "heaven" to "Сквозь огонь и воду.",
    "fresh" to "Не кисни!",
    "wonderland" to "Добро пожаловать в Страну Чудес.",
    "exfilgo" to "Отправляйся к ЭВАКУАЦИИ.",
    "exfilsent" to "Сигнал ЭВАКУАЦИИ отправлен.",
    "exfilok" to "Груз получен. ЭВАКУАЦИЯ успешна.",
    "exfilgreat" to "Отличная работа! Уходим отсюда!",
    "dropship" to "Корабль готов забрать FAWN-A2.",
    "lost" to "Целостность энергии под угрозой.",
    "danger" to "Опасность.",
    "calm" to "Спокойно. Мы в одной лодке.",
    "restored" to "Уровень энергии канала восстановлен.",
    "scan" to "Провожу оценку… Выживаемость - 34%.",
    "diag" to "Самодиагностика канала завершена. Вперёд.",
    "somewhere" to "Где-то над Землёй.",
    "options" to "Настраиваю параметры.",
    "select" to "Выберите СФЕРУ.",
    "setup" to "Начинаю первичную настройку.",
    "star" to "Звездопад активирован.",
    "shinebright" to "Сияй, ЦИКАДА.",
    "best" to "Новый личный рекорд.",
    "thanks" to "Спасибо за игру.",
    "zoned" to "Ты под КУРАЖОМ.",
    "breakthrough" to "Вход в СФЕРУ прорван."
)
/**
 * Maps the same keys as CC_VO to raw audio resources, so a key resolves to both its text and its
 * sound. Being internal, only this module can turn a key into a resource id.
 */
internal val CC_VO_RES = mapOf(
    "follow" to R.raw.cc_vo_follow, "commence" to R.raw.cc_vo_commence, "deploying" to R.raw.cc_vo_deploying, "transfer" to R.raw.cc_vo_transfer, "success" to R.raw.cc_vo_success, "begin" to R.raw.cc_vo_begin, "proceed" to R.raw.cc_vo_proceed, "tear" to R.raw.cc_vo_tear, "shine" to R.raw.cc_vo_shine, "integrity" to R.raw.cc_vo_integrity, "fun" to R.raw.cc_vo_fun, "done" to R.raw.cc_vo_done, "godspeed" to R.raw.cc_vo_godspeed, "hop" to R.raw.cc_vo_hop, "heaven" to R.raw.cc_vo_heaven, "fresh" to R.raw.cc_vo_fresh, "wonderland" to R.raw.cc_vo_wonderland, "exfilgo" to R.raw.cc_vo_exfilgo, "exfilsent" to R.raw.cc_vo_exfilsent, "exfilok" to R.raw.cc_vo_exfilok, "exfilgreat" to R.raw.cc_vo_exfilgreat, "dropship" to R.raw.cc_vo_dropship, "lost" to R.raw.cc_vo_lost, "danger" to R.raw.cc_vo_danger, "calm" to R.raw.cc_vo_calm, "restored" to R.raw.cc_vo_restored, "scan" to R.raw.cc_vo_scan, "diag" to R.raw.cc_vo_diag, "somewhere" to R.raw.cc_vo_somewhere, "options" to R.raw.cc_vo_options, "select" to R.raw.cc_vo_select, "setup" to R.raw.cc_vo_setup, "star" to R.raw.cc_vo_star, "shinebright" to R.raw.cc_vo_shinebright, "best" to R.raw.cc_vo_best, "thanks" to R.raw.cc_vo_thanks, "zoned" to R.raw.cc_vo_zoned, "breakthrough" to R.raw.cc_vo_breakthrough
)

// пул ободряющих реплик
val CC_VO_UP = listOf("shine", "integrity", "hop", "tear", "fun", "done", "godspeed")
// редкие реплики
val CC_VO_RARE = listOf("wonderland", "heaven", "fresh")

// ---------- ТЕРМИНАЛ-СТАТУСЫ ----------
val CC_STATE = mapOf(
    "live" to "В СФЕРЕ", "link" to "СВЯЗЬ С КАСКАДОМ…", "open" to "СИГНАЛ ПОТЕРЯН",
    "expired" to "ДОСТУП ИСТЁК", "noconf" to "НЕТ КОНФИГА", "deploy" to "ВЫСАДКА…",
    "exfil" to "ЭВАКУАЦИЯ…", "switch" to "СМЕНА СФЕРЫ…"
)
/**
 * Longer explanatory text for each terminal state, keyed exactly like CC_STATE.
 */
val CC_DESC = mapOf(
    "live" to "Трафик идёт через СФЕРУ: адрес скрыт, провайдер видит только шум.",
    "link" to "Связываю канал с КАСКАДОМ, первые пакеты уже в пути.",
    "open" to "Трафик виден провайдеру. Нажмите на кролика, чтобы начать высадку.",
    "expired" to "Доступ закрылся. Ключ бесплатный: нажмите «Получить ключ» в боте.",
    "noconf" to "Устройство без конфигурации - обновите ключ.",
    "deploy" to "Поднимаю защищённый канал до выбранной СФЕРЫ.",
    "exfil" to "Закрываю канал. Эвакуация займёт пару секунд.",
    "switch" to "AEGIS-017 занят. Подождите."
)
/**
 * Short Latin status label for each state, using the same eight keys as CC_STATE.
 */
val CC_MATA = mapOf(
    "live" to "ZONED", "link" to "LINKING", "open" to "STANDBY", "expired" to "EXPIRED",
    "noconf" to "NO CONFIG", "deploy" to "DEPLOY", "exfil" to "EXFIL", "switch" to "SWITCH"
)
/**
 * Alternative technical label per state, again with the same eight keys, so a state key valid in
 * one of these maps gives a non-null lookup in all four.
 */
val CC_TECH = mapOf(
    "live" to "SECURED", "link" to "BINDING", "open" to "EXPOSED", "expired" to "EXPIRED",
    "noconf" to "NO CONFIG", "deploy" to "DEPLOYING", "exfil" to "EXFIL", "switch" to "SWITCHING"
)

// ---------- МОНОЛОГ ----------
// реплики, пока канал поднят
val CC_LINES_LIVE = listOf(
    "Целостность канала подтверждена.", "Не паникуй. Ты будешь сиять.",
    "Сорви плоть с кости, ЦИКАДА.", "Добро пожаловать в Страну Чудес.",
    "Где-то над Землёй. Тебя не видно.", "Не забывай улыбаться. Тебя любят."
)
// свободный канал — зовёт на высадку
val CC_LINES_OPEN = listOf(
    "Твоё обозначение - FAWN-A2. Позывной - БЕЛЫЙ КРОЛИК.",
    "Внимание: трафик виден. Следуй за белым кроликом.",
    "Обязательства больше тебя не связывают.",
    "Ожидаю приказа на высадку, ЦИКАДА.", "Вот кто ты теперь."
)
// подсказки
val CC_TIPS = listOf(
    "Автовыбор обходит СФЕРЫ на техработах и берёт самую быструю из свободных.",
    "Раздельный тоннель пускает выбранные приложения и сайты мимо СФЕРЫ.",
    "Смена облика не рвёт канал. Меняйте тему сколько угодно.",
    "Ключ бесплатный: он в телеграм-боте и в кабинете на сайте, вводится на любом устройстве.",
    "Пока канал поднят, провайдер видит только шум.",
    "Снимите энергосбережение с приложения, и система не будет рвать канал в фоне.",
    "Брифинг AEGIS-017 можно пересмотреть в разделе «Облик».",
    "Не забывай улыбаться. Тебя любят."
)

// ---------- БРИФИНГ (момент в секундах → реплика) ----------
val CC_BRIEF = listOf(
    5.0 to "Доброе утро. Я - встроенный учебный интеллект AEGIS-017.",
    9.3 to "Из-за непредвиденных событий в прошлой жизни тебя избрали для вступления в ряды ЦИКАД.",
    16.0 to "В рамках инициации тебе выдан личный канал.",
    19.4 to "Он связывает твою материю с КАСКАДОМ.",
    23.0 to "Твоё обозначение - FAWN-A2. Позывной - БЕЛЫЙ КРОЛИК.",
    28.1 to "Задача: собрать 4 ЯДРА со всех СФЕР и успешно эвакуироваться с грузом.",
    34.0 to "Ты на пути в КАСКАД. Встреченные УГРОЗЫ подлежат уничтожению.",
    38.3 to "Высадка - с корабля, вместе с твоим карманным помощником ЖУАЙЁЗ.",
    44.0 to "Обязательства больше тебя не связывают. Вот кто ты теперь.",
    48.0 to "Вперёд. Сорви плоть с кости.",
    52.5 to ""
)

// ---------- ЗВАНИЕ (порог в секундах → ранг, по убыванию) ----------
val CC_RANKS = listOf(
    21600L to "CCDA", 7200L to "DMND", 1800L to "GOLD", 300L to "SLVR", 0L to "BRNZ"
)
/**
 * Relies on CC_RANKS being sorted by descending threshold: the first threshold not above seconds
 * wins. For 2000 s, 21600 and 7200 fail and 1800 matches, giving "GOLD". Negative seconds match
 * nothing, which is why the elvis fallback returns "BRNZ".
 */
fun ccRank(seconds: Long): String = CC_RANKS.firstOrNull { seconds >= it.first }?.second ?: "BRNZ"
/**
 * Any unknown string, including "BRNZ", falls into the else branch and gets the bronze color.
 */
fun ccRankColor(rank: String): Color = when (rank) {
    "CCDA" -> CC_HOT; "DMND" -> CC_CYAN; "GOLD" -> CC_YELLOW; "SLVR" -> Color(0xFFD9D9D9); else -> Color(0xFFC4803F)
}

// вехи: (порог в секундах, надпись, ключ)
val CC_MILESTONES = listOf(
    Triple(3600L, "ЗОНА: 1 ЧАС", "shinebright"), Triple(10800L, "ЗОНА: 3 ЧАСА", "star"),
    Triple(28800L, "ЗОНА: 8 ЧАСОВ", "zoned")
)

/** Сфера-уровень узла по его позиции в CcLive.nodes; без id — «0-0 NULL». */
fun ccSphere(nodeId: String?): Pair<String, String> {
    // Null, empty or whitespace-only ids return the placeholder pair before the node list is read.
    if (nodeId.isNullOrBlank()) return "0-0" to "NULL"
    // indexOf gives -1 for an id missing from CcLive.nodes, and coerceAtLeast(0) turns that into
    // the first level, so an unknown id is labelled "1-1". The modulo wraps lists longer than 18:
    // position 20 gives 20 % 18 = 2, which is "1-3 REVERIE".
    val index = CcLive.nodes.indexOf(nodeId).coerceAtLeast(0) % CC_LEVELS.size
    return CC_LEVELS[index]
}

/** Строка сферы для карточек сервера. */
fun ccSphereLabel(nodeId: String?): String =
    ccSphere(nodeId).let { (level, name) -> "SPHERE $level · $name" }

/** Число с ведущим нулём до двух знаков. */
fun ccNo(value: Long): String = value.toString().padStart(2, '0')

/**
 * Formats elapsed milliseconds as hours:minutes:seconds.milliseconds. Hours are not wrapped at 24
 * and may grow past two digits. For 3_723_045 ms: h = 1, min = 62 % 60 = 2, s = 3723 % 60 = 3,
 * millis = 45, so the result is "01:02:03.045".
 */
fun ccTimer(ms: Long): String {
    // Negative durations are clamped to zero, so the output never carries a minus sign.
    val m = ms.coerceAtLeast(0)
    val h = m / 3_600_000
    val min = (m / 60_000) % 60
    val s = (m / 1000) % 60
    val millis = m % 1000
    return "${ccNo(h)}:${ccNo(min)}:${ccNo(s)}.${millis.toString().padStart(3, '0')}"
}
/**
 * Same layout as ccTimer but from whole seconds and without the millisecond part. For example,
 * 3725 gives "01:02:05".
 */
fun ccClock(seconds: Long): String {
    val s = seconds.coerceAtLeast(0)
    return "${ccNo(s / 3600)}:${ccNo((s / 60) % 60)}:${ccNo(s % 60)}"
}
/**
 * Uses 1024-based steps: GB and MB get one decimal, KB and B none. Locale.US forces a dot as the
 * decimal separator whatever the device locale. For example, 1_572_864 gives "1.5 MB", and 1536
 * gives "2 KB" because %.0f rounds 1.5 half-up.
 */
fun ccBytes(value: Long): String {
    val v = value.coerceAtLeast(0).toDouble()
    return when {
        v >= 1073741824.0 -> String.format(Locale.US, "%.1f GB", v / 1073741824.0)
        v >= 1048576.0 -> String.format(Locale.US, "%.1f MB", v / 1048576.0)
        v >= 1024.0 -> String.format(Locale.US, "%.0f KB", v / 1024.0)
        else -> String.format(Locale.US, "%.0f B", v)
    }
}

/** Стабильный «CCID» (Cicada ID) — детерминированный из ключа, фикс длины. */
fun ccCcid(): String {
    // A null or blank key is replaced by a fixed fallback string, so every device without a key
    // gets the same ID.
    val k = PixelApp.instance.store.key.orEmpty().ifBlank { "НИИ ИЗНАНКА" }
    var h = 7L
    // Polynomial hash seeded with 7 and multiplied by 31 over each UTF-16 code unit. Long overflow
    // wraps silently, so the result stays deterministic for the same key.
    k.forEach { h = h * 31 + it.code }
    // Masking keeps the low 32 bits as a non-negative value, and the modulo limits it to
    // 0..999999, padded to six digits. The result is "CI" plus six digits. For the key "A": h = 7
    // * 31 + 65 = 282, giving "CI000282".
    return "CI" + ((h and 0xFFFFFFFFL) % 1_000_000L).toString().padStart(6, '0')
}

/** Текущая дата в формате ДД/ММ/7AS. */
fun ccDate(): String {
    // Calendar.getInstance uses the device's default time zone, so the day shown follows local
    // time.
    val c = Calendar.getInstance()
    val d = ccNo(c.get(Calendar.DAY_OF_MONTH).toLong())
    // Calendar.MONTH is zero-based, hence the +1. For 5 March the result is "05/03/7AS", with the
    // year replaced by the fixed suffix.
    val mo = ccNo((c.get(Calendar.MONTH) + 1).toLong())
    return "$d/$mo/7AS"
}

/**
 * Block and box-drawing characters kept together in one string, so any single glyph can be picked
 * out of it by index.
 */
const val CC_GLYPHS = "█▓▒░▚▞▙▟▛▜■□▪▫╳"

/**
 * Each icon is a list of rows, one string per row. Icon sizes differ, so width and height must be
 * read from each list rather than from a fixed grid. For example, "core" has 7 rows of 8 cells.
 */
val CC_ICONS = mapOf( // пиксельные иконки: '#' — закрашенная клетка
    "core" to listOf("...##...", "...##...", "..####..", "#.####.#", "..####..", "...##...", "...##..."),
    "dots" to listOf("........#..", "...........", "#.#.#.#....", "...........", "#.#.#.#...#", "...........", "#.#.#...#.."),
    "square" to listOf(".............####", ".............####", ".............####", ".....#######.####", ".....#######.....", ".....##...##.....", ".....##...##.....", ".....##...##.....", ".....#######.....", "####.#######.....", "####.............", "####.............", "####............."),
    "star" to listOf("...##...", "........", "...##...", "#.####.#", "...##...", "........", "...##..."),
    "mail" to listOf("#################", "###...........###", "##.............##", "####.........####", "#.###.......###.#", "#..####...####..#", "#....###.###....#", "#.....#####.....#", "#......###......#", "#...............#", "#...............#", "##.............##", "#################"),
    "ship" to listOf(".#####........", "#.....#.......", "#.....#.......", "#.....#..#.#.#", "#.....#.......", "#.....#.......", ".#####........"),
    "bnuuy" to listOf(".....##...##.....", "....#..#.#..#....", "....##.#.#.##....", "....##.#.#.##....", "....##.#.#.##....", "....#..###..#....", "...#.........#...", "..#.###...###.#..", "####.##...##.####", "..#.....#.....#..", "..##...#.#...##..", "..##.........##..", ".#..#########..#."),
    "time" to listOf("#########", "#.......#", "#...#...#", "#...#...#", "#...##..#", "#.......#", "#.......#", "#.......#", "#########"),
    "medal" to listOf("##########", "#........#", ".#......#.", "..........", ".########.", ".###..###.", ".##....##.", ".#......#.", ".#......#.", ".##....##.", ".###..###.", ".########."),
    "exit" to listOf(".###....", "#....#..", "#...#...", "#..#####", "#...#...", "#....#..", ".###...."),
    "w2" to listOf(
        "....#....",
        "..#.#.#..",
        ".##.#.##.",
        "...#.#...",
        "###.#.###",
        "...#.#...",
        ".##.#.##.",
        "..#.#.#..",
        "....#...."
    ),
    "w5" to listOf(
        "..#####..",
        ".#######.",
        ".#..#..#.",
        "....#....",
        "#..###..#",
        "#########",
        "####.####",
        "..#####..",
        "..#.#.#.."
    ),
    "glitch" to listOf("#.#.#", "##.#.", "#.#.#", ".....", "#####")
)

// ---------- ЗВУК: все SFX ----------
val CC_SFX_ALL = listOf(
    R.raw.cc_sfx_back, R.raw.cc_sfx_core, R.raw.cc_sfx_deployclick, R.raw.cc_sfx_exfil,
    R.raw.cc_sfx_g2, R.raw.cc_sfx_g4, R.raw.cc_sfx_g6, R.raw.cc_sfx_g9, R.raw.cc_sfx_g10,
    R.raw.cc_sfx_introstart, R.raw.cc_sfx_jingle, R.raw.cc_sfx_level, R.raw.cc_sfx_press,
    R.raw.cc_sfx_tick, R.raw.cc_sfx_trans, R.raw.cc_sfx_unlock,
    R.raw.cc_sfx_terminal, R.raw.cc_sfx_obj, R.raw.cc_sfx_starstruck, R.raw.cc_sfx_newbest,
    R.raw.cc_sfx_uitick, R.raw.cc_sfx_zoned, R.raw.cc_sfx_next, R.raw.cc_sfx_startclick,
    R.raw.cc_sfx_introreveal
)

/** Глитч-звуки. */
val CC_SFX_GLITCH = listOf(R.raw.cc_sfx_g2, R.raw.cc_sfx_g4, R.raw.cc_sfx_g6, R.raw.cc_sfx_g9, R.raw.cc_sfx_g10)
