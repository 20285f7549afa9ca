package ru.welteria.vpn.ui

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager

import ru.welteria.vpn.PixelApp
import ru.welteria.vpn.data.Dbg

// Сменная иконка приложения через activity-alias.

object AppIcon {

    // Иконки на выбор.
    val ICONS = listOf("cicada", "notfound", "berserk", "cyber", "smesh", "globe")

    // Убранные из выбора иконки: их алиасы тоже гасятся при синхронизации.
    private val RETIRED = listOf("ultra", "warhammer")

    // Названия: ключ → подпись.
    val NAMES = listOf(
        "vpn" to "НИИ ИЗНАНКА",
        "notfound" to "НИИ ИЗНАНКА",
        "cicada" to "НИИ ИЗНАНКА",
        "berserk" to "BERSERK",
        "cyber" to "CYBERPUNK",
        "smesh" to "СМЕШАРИКИ",
        "globe" to "ORBITAL",
    )

    /**
     * Caption for the launcher label; any unknown key, including "vpn" and "notfound", falls to
     * the translated default.
     */
    fun title(key: String) = when (key) {
        "cicada" -> "НИИ ИЗНАНКА"
        "berserk" -> "BERSERK"
        "cyber" -> "CYBERPUNK"
        "globe" -> "ORBITAL"
        "smesh" -> "СМЕШАРИКИ"
        else -> t("КЛАССИКА")
    }

    /**
     * Suffix of an alias class name; any unrecognised key maps to Notfound, so a bad key still
     * yields a real alias.
     */
    private fun part(key: String) = when (key) {
        "cicada" -> "Cicada"
        "berserk" -> "Berserk"
        "ultra" -> "Ultra"
        "cyber" -> "Cyber"
        "smesh" -> "Smesh"
        "globe" -> "Globe"
        "warhammer" -> "Warhammer"
        else -> "Notfound"   // notfound и неизвестное — по умолчанию
    }

    /**
     * Example: alias("berserk", "cyber") is "IconBerserkNCyber"; the name "vpn" adds no suffix,
     * giving "IconBerserk".
     */
    fun alias(icon: String, name: String) =
        "Icon${part(icon)}" + if (name == "vpn") "" else "N${part(name)}"

    // Нужный алиас — по iconChoice/nameChoice. Пустой выбор иконки берётся из `theme`,
    // название "auto" — тоже из `theme`, если такое есть в NAMES; иначе "vpn".
    private fun wanted(): String {
        // Reads the store on each call, so the result follows the latest saved choices.
        val store = PixelApp.instance.store
        val theme = store.theme
        // An empty icon choice falls back to the theme only when the theme is itself a selectable
        // icon.
        val icon = store.iconChoice.ifBlank { if (theme in ICONS) theme else "notfound" }
        val savedName = when {
            store.nameChoice.isEmpty() -> "vpn"
            // Any explicit name other than "auto" is taken as is, then checked against NAMES
            // below.
            store.nameChoice != "auto" -> store.nameChoice
            else -> theme.takeIf { it in NAMES.map { p -> p.first } } ?: "vpn"
        }
        // Unknown or retired names collapse to "vpn", so the alias always belongs to the
        // enumerated set.
        val name = savedName.takeIf { it in NAMES.map { p -> p.first } } ?: "vpn"
        return alias(if (icon in ICONS) icon else "notfound", name)
    }

    // сверка с тем, что реально лежит в системе, а не только с сохранённым `store.iconAlias`.
    fun sync(context: Context) {
        val store = PixelApp.instance.store
        val want = wanted()
        val pm = context.packageManager
        try {
            // Fast path: skips the full scan only when the saved alias matches and the system
            // agrees it is enabled.
            if (store.iconAlias == want && syncEnabled(pm, context, want)) return   // и так всё сходится — не дёргаем pm зря
            // все возможные алиасы, включая убранные иконки
            val allAliases = (ICONS + RETIRED).flatMap { i -> (NAMES.map { it.first } + RETIRED).map { alias(i, it) } }
            // Reads the real component state; aliases left in DEFAULT state count as enabled only
            // for DEFAULT.
            val stale = allAliases.filter { it != want && syncEnabled(pm, context, it) }
            val done = syncEnabled(pm, context, want)
            // нужный уже включён и лишних нет — только запоминаем
            if (done && stale.isEmpty()) {
                // The system already matches; only the saved value was stale.
                store.iconAlias = want
                return
            }
            // новое активируем раньше, старое гасим после
            pm.setComponentEnabledSetting(
                syncComponent(context, want),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP,
            )
            // Runs after enabling the wanted alias, so there is never a moment with no launcher
            // entry.
            stale.forEach { pm.setComponentEnabledSetting(
                syncComponent(context, it),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP,
            ) }
            // Saved only after every call succeeded; on an exception the next sync retries.
            store.iconAlias = want
            Dbg.log("icon", "ярлык: $want")
        } catch (t: Throwable) {
            // Any failure, such as a missing alias component, is logged and the icon stays as it
            // was.
            Dbg.error("icon", t)
        }
    }

    /**
     * The alias string becomes the class name inside the app package.
     */
    private fun syncComponent(context: Context, aliasName: String) =
        ComponentName(context.packageName, "ru.welteria.vpn.$aliasName")

    // в состоянии по умолчанию включён только алиас DEFAULT
    private fun syncEnabled(pm: PackageManager, context: Context, aliasName: String): Boolean =
        when (val state = pm.getComponentEnabledSetting(syncComponent(context, aliasName))) {
            // DEFAULT state means the manifest value applies; this code treats only IconNotfound
            // as enabled by default.
            PackageManager.COMPONENT_ENABLED_STATE_DEFAULT -> aliasName == DEFAULT
            else -> state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED
        }

    /**
     * Must match the alias that the manifest enables by default.
     */
    private const val DEFAULT = "IconNotfound"
}
