/*
 * Builds the main screen. TtyHome takes a view model from the activity's ViewModelStore and feeds
 * it node lists, traffic totals, load ends and current-node changes through keyed effects. It then
 * shows the page named by vm.page between a top bar and a dock. Node choices go through a local
 * select wrapper that marks the busy spell as a switch, and power clears that mark, so the status
 * line can tell a route change from a disconnect. Pages read HomeState and report back only
 * through the lambdas passed to TtyHome. Bs.on, Gb.on and Cc.on, checked in that order, decide
 * which background scene and power dial are drawn.
 */
package ru.welteria.vpn.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.LinearEasing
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
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import java.util.Locale
import kotlinx.coroutines.delay

import ru.welteria.vpn.LabelComparator
import ru.welteria.vpn.data.Dbg
import ru.welteria.vpn.net.Sub
import ru.welteria.vpn.net.VpnNode

// Главный экран: страницы (главная, серверы, раздельный туннель, профиль, консоль), док и меню.

private val ICON_HOME: PixelArt = listOf("...#...", "..###..", ".#####.", "#######", ".#...#.", ".#.#.#.", ".#.#.#.")
/**
 * Every dock icon is 7 rows of 7 characters, with '#' as a filled cell as PixelArt defines.
 * HomeDock draws them at 18 dp.
 */
private val ICON_GLOBE: PixelArt = listOf("..###..", ".#.#.#.", "#..#..#", "#######", "#..#..#", ".#.#.#.", "..###..")
private val ICON_SPLIT: PixelArt = listOf("#.....#", ".#...#.", "..#.#..", "...#...", "...#...", "...#...", "...#...")
private val ICON_USER: PixelArt = listOf("..###..", "..###..", "..###..", ".......", ".#####.", "#######", "#######")

/**
 * The caller owns all connection state in state and is reached only through the callbacks. Page,
 * tab, pings and related values live in the view model instead. serverProbe is handed unchanged to
 * vm.monitor each time state.nodes changes.
 */
@Composable
fun TtyHome(
    state: HomeState,
    onPower: () -> Unit,
    onRefresh: () -> Unit,
    onSignOut: () -> Unit,
    onSupport: () -> Unit,
    onChannel: () -> Unit,
    onBot: () -> Unit,
    onSplitEnabled: (Boolean) -> Unit,
    onSplitDomains: (String) -> Unit,
    onToggleApplication: (String) -> Unit,
    onSelectNode: (String) -> Unit,
    serverProbe: suspend (String) -> Int?,
) {
    val ctx = LocalContext.current
    // The model lives in the activity's store, so the page, tab and pings outlive recomposition.
    val vm = remember(ctx) { ViewModelProvider(ctx as ViewModelStoreOwner)[PixelVpnViewModel::class.java] }
    // Remembers what the last busy spell was for: a node switch while connected reads as a route change.
    var switching by remember { mutableStateOf(false) }
    // Power clears the switching mark before calling up. A busy spell caused by disconnecting then
    // reads as ОТКЛЮЧАЕМ, not as a route change.
    val power = { switching = false; onPower() }
    // Every selection sets the mark before calling up, whether it comes from the user, the map or
    // the automatic choice below. HomePage shows the route-change text only while busy and
    // connected with the mark set.
    val select = { id: String -> switching = true; onSelectNode(id) }

    // A LaunchedEffect restarts when its keys change and cancels the previous run. monitor is
    // therefore started afresh for each new node list.
    LaunchedEffect(state.nodes) { vm.monitor(state.nodes, serverProbe) }
    // Passes the running session total, so rx 3 000 and tx 1 000 give 4 000. sample is called
    // again only when traffic or the connected flag changes.
    LaunchedEffect(state.traffic, state.connected) { vm.sample(state.traffic.rx + state.traffic.tx, state.connected) }
    // Runs on every flip of loading but reports only the end of a load, when loading becomes
    // false. It also reports once on first composition if nothing is loading.
    LaunchedEffect(state.loading) { if (!state.loading) vm.noteRefresh() }
    // Reports the current node id on each change, including the first composition.
    LaunchedEffect(state.currentNodeId) { vm.noteVisit(state.currentNodeId) }
    // Вне расширенного режима узел выбирается сам: после обновления, не посреди другого действия.
    LaunchedEffect(state.nodes, state.currentNodeId, state.connected, state.busy, state.loading, vm.pings, vm.advanced) {
        // Skips while busy or loading, so no switch starts mid-action. moveTarget yields a node id
        // or a blank string, and only a non-blank id reaches select, which marks switching and
        // calls onSelectNode. vm.pings and vm.advanced are keys, so new pings or a mode change
        // re-run the choice.
        if (!state.busy && !state.loading) vm.moveTarget(state.nodes, state.currentNodeId, state.connected).takeIf { it.isNotBlank() }?.let(select)
    }
    // Cicada: the home screen drives the game director.
    if (Cc.on) {
        // This scope is tied to the composition and is cancelled when TtyHome leaves it.
        val scope = rememberCoroutineScope()
        // rememberUpdatedState lets the endless loop below read the newest state without
        // restarting the effect.
        val latest by rememberUpdatedState(state)
        // Keyed on Unit, so one loop runs for as long as this branch is composed. It is cancelled
        // when the screen leaves or Cc.on turns false and the branch drops out.
        LaunchedEffect(Unit) {
            CcBrain.scope = scope
            while (true) {
                CcLive.nodes = latest.nodes.map { it.id }
                CcBrain.tick(ctx, scope, latest)
                // Repeats every 250 ms, four times a second. The delay is also where cancellation
                // stops the loop.
                delay(250)
            }
        }
    }
    // Back is handled only away from the home page: the console steps back to the profile, and
    // every other page goes to home. On HOME the handler is disabled, so the system gets the back
    // press.
    BackHandler(vm.page != PixelPage.HOME) { vm.open(if (vm.page == PixelPage.CONSOLE) PixelPage.PROFILE else PixelPage.HOME) }

    Box(Modifier.fillMaxSize().background(Tty.bg)) {
        // The first true flag wins; with none set, only the bg colour shows behind the content.
        when {
            Bs.on -> BsScene(awake = state.busy, live = state.connected, modifier = Modifier.fillMaxSize())
            Gb.on -> GbScene(Modifier.fillMaxSize())
            Cc.on -> CcForest(ccPhase(state), Modifier.fillMaxSize(), alpha = 0.45f)
        }
        // Content stays inside the status and navigation bar insets, while the scene drawn before
        // it fills the whole screen behind them.
        Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()) {
            HomeTopBar(vm, onRefresh, onSignOut)
            if (Cc.on) CcStairEdge(Modifier.fillMaxWidth().height(15.dp))
            // weight(1f) gives the page all the height left between the top bar and the dock.
            Box(Modifier.weight(1f).fillMaxWidth()) {
                when (vm.page) {
                    // With advanced mode off, a SERVERS page value falls back to HomePage, so the
                    // list never shows in that mode. The dock also hides the SERVERS entry then.
                    PixelPage.SERVERS -> if (vm.advanced) ServersPage(state, vm, select) else HomePage(state, vm, switching, power, onBot, select)
                    PixelPage.SPLIT -> SplitPage(state, onSplitEnabled, onSplitDomains, onToggleApplication)
                    PixelPage.PROFILE -> ProfilePage(state, vm, onRefresh, onSignOut, onSupport, onChannel, onBot)
                    PixelPage.CONSOLE -> ConsolePage()
                    PixelPage.HOME -> HomePage(state, vm, switching, power, onBot, select)
                }
            }
            HomeDock(vm)
        }
        // Drawn last, so the map overlays the pages and the dock. It gets the pings with null
        // entries removed.
        if (Gb.on && Gb.map) GbMap(state, vm.pings.intPings(), vm.advanced, power, select)
    }
}

/**
 * Drops entries whose ping is null, so {a=40, b=null} becomes {a=40}.
 */
private fun Map<String, Int?>.intPings(): Map<String, Int> = mapNotNull { (k, v) -> v?.let { k to it } }.toMap()

@Composable
private fun HomeTopBar(vm: PixelVpnViewModel, onRefresh: () -> Unit, onSignOut: () -> Unit) {
    // This flag alone decides whether the menu is open. It is also passed on to HomeMenuContent.
    val menu = remember { mutableStateOf(false) }
    Row(Modifier.fillMaxWidth().padding(start = 16.dp, end = 6.dp, top = 8.dp, bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Text("НИИ ИЗНАНКА", color = Tty.fg, style = TtyType.head, maxLines = 1, modifier = Modifier.weight(1f))
        Box {
            // The glyph opens the menu. The dismiss lambda below closes it on an outside tap or a
            // back press.
            Text("≡", color = Tty.fg, style = TtyType.huge, modifier = Modifier.clickable { menu.value = true }.padding(horizontal = 12.dp))
            DropdownMenu(menu.value, { menu.value = false }, Modifier.background(Tty.card)) {
                with(HomeMenuContent(vm, onRefresh, onSignOut, menu)) { invoke() }
            }
        }
    }
}

@Composable
private fun HomeDock(vm: PixelVpnViewModel) {
    // listOfNotNull drops the SERVERS entry when advanced mode is off, so the dock has three or
    // four equal-width entries. Each title is passed to bsWord as two strings.
    val dock = listOfNotNull(
        PixelPage.HOME to DockItem(ICON_HOME, bsWord(t("ГЛАВНАЯ"), t("ОЧАГ"))),
        if (vm.advanced) PixelPage.SERVERS to DockItem(ICON_GLOBE, bsWord(t("СЕРВЕРЫ"), t("ЗЕМЛИ"))) else null,
        PixelPage.SPLIT to DockItem(ICON_SPLIT, bsWord(t("ТУННЕЛЬ"), t("ТРОПЫ В ОБХОД"))),
        PixelPage.PROFILE to DockItem(ICON_USER, bsWord(t("ПРОФИЛЬ"), t("ЛЕТОПИСЬ"))),
    )
    Row(Modifier.fillMaxWidth().background(Tty.card).border(1.dp, Tty.line).padding(vertical = 8.dp)) {
        dock.forEach { (page, item) ->
            // The console belongs to the profile, so its dock entry stays lit there.
            val on = vm.page == page || (page == PixelPage.PROFILE && vm.page == PixelPage.CONSOLE)
            // Tapping an entry opens its page. The icon and title use hi and fg when lit, and mid
            // otherwise.
            Column(Modifier.weight(1f).clickable { vm.open(page) }, horizontalAlignment = Alignment.CenterHorizontally) {
                PixelIcon(item.art, 18.dp, if (on) Tty.hi else Tty.mid)
                Spacer(Modifier.height(4.dp))
                Text(item.title, color = if (on) Tty.fg else Tty.mid, style = TtyType.tiny, maxLines = 1)
            }
        }
    }
}

// ─── Главная ────────────────────────────────────────────────────────────────

@Composable
private fun HomePage(
    state: HomeState,
    vm: PixelVpnViewModel,
    switching: Boolean,
    onPower: () -> Unit,
    onBot: () -> Unit,
    onSelectNode: (String) -> Unit,
) {
    val ctx = LocalContext.current
    // node is null when the current id matches no listed node. The card then falls back to
    // nodeTitle or a placeholder.
    val node = state.nodes.firstOrNull { it.id == state.currentNodeId }
    // null when the map holds no ping for the current node. That gives zero signal bars and a '-'
    // in the ping metric.
    val ping = vm.pings[state.currentNodeId]
    // A connected tunnel can always be dropped, even once access has run out.
    val canPower = !state.busy && (state.ready || state.connected)
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            when {
                // busy is checked before connected, so a busy connected tunnel is either switching
                // or disconnecting, and a busy disconnected one is connecting.
                state.busy && state.connected -> if (switching) t("Переключаем маршрут…") else t("ОТКЛЮЧАЕМ")
                state.busy -> bsWord(t("ПОДКЛЮЧАЕМ"), t("ПОДНИМАЮ КЛИНОК"))
                state.connected -> bsWord(t("ПОДКЛЮЧЕНО"), t("КЛЕЙМО ГОРИТ"))
                else -> bsWord(t("ОТКЛЮЧЕНО"), t("КЛЕЙМО СПИТ"))
            },
            color = if (state.connected) Tty.hi else Tty.fg,
            style = TtyType.huge,
        )
        if (state.loading) Text(t("ЖДЁМ…"), color = Tty.mid, style = TtyType.tiny)
        Spacer(Modifier.height(14.dp))
        when {
            // Uses the same flag order as the background. In the Cc branch a tap first goes to
            // CcBrain.tap and then to onPower.
            Bs.on -> BsPowerDial(state.connected, state.busy, canPower, onPower)
            Gb.on -> GbPowerDial(state, vm.pings.intPings(), vm.advanced, state.ready, onPower, onSelectNode)
            Cc.on -> Box(contentAlignment = Alignment.Center) {
                CcFawn(ccPhase(state), Modifier.size(240.dp))
                TtyPowerDial(state.connected, state.busy, canPower) { CcBrain.tap(ctx, state, state.ready); onPower() }
            }
            else -> TtyPowerDial(state.connected, state.busy, canPower, onPower)
        }
        Spacer(Modifier.height(14.dp))
        // The error text and its spacer appear only while state.error is non-null.
        state.error?.let {
            Text(it, color = Tty.warn, style = TtyType.small, modifier = Modifier.fillMaxWidth())
            Spacer(Modifier.height(10.dp))
        }
        // The access-closed card waits until loading ends, so it does not flash during a refresh.
        // Tapping it calls onBot.
        if (!state.ready && !state.loading) {
            PxCard(Modifier.fillMaxWidth(), border = Tty.warn, onClick = onBot) {
                Text(bsWord(t("ДОСТУП ЗАКРЫТ"), t("ОБЕТ НЕ ПРИНЯТ")), color = Tty.warn, style = TtyType.head)
                Text("> " + t("ПОЛУЧИТЬ КЛЮЧ В БОТЕ"), color = Tty.fg, style = TtyType.small)
            }
            Spacer(Modifier.height(10.dp))
        }
        // The card takes taps only in advanced mode, where it opens the server list. Otherwise it
        // has no click handler at all.
        PxCard(Modifier.fillMaxWidth(), onClick = if (vm.advanced) ({ vm.open(PixelPage.SERVERS) }) else null) {
            PxSectionLabel(t("ТЕКУЩИЙ УЗЕЛ"))
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (node != null) {
                    PixelFlag(node.country, 22.dp)
                    Spacer(Modifier.width(10.dp))
                }
                // The label comes from the matched node, else from a non-blank nodeTitle, else
                // from the 'not chosen' text.
                Text(
                    node?.let { nodeLabel(it) } ?: state.nodeTitle.ifBlank { t("СЕРВЕР НЕ ВЫБРАН") },
                    color = Tty.hi, style = TtyType.small, maxLines = 1, modifier = Modifier.weight(1f),
                )
                PxSignal(signal(ping), animated = state.connected)
            }
            if (!vm.advanced) Text(t("ВЫБРАН АВТОМАТИЧЕСКИ"), color = Tty.mid, style = TtyType.tiny)
        }
        Spacer(Modifier.height(8.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Zero or negative pings show as '-', the same as a missing one. A ping of 42 shows as
            // 42 followed by the translated МС.
            HomeMetric(t("ПИНГ"), ping?.takeIf { it > 0 }?.let { "$it ${t("МС")}" } ?: "-", Modifier.weight(1f))
            HomeMetric(t("СКОРОСТЬ"), speedText(vm.speed), Modifier.weight(1f))
        }
        Spacer(Modifier.height(8.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Example: rx 1 536 and tx 500 render as '↓ 2 КБ   ↑ 500 Б', since kilobytes print
            // with no decimals.
            HomeMetric(t("ТРАФИК ЗА СЕССИЮ"), t("↓ ") + bytesText(state.traffic.rx) + t("   ↑ ") + bytesText(state.traffic.tx), Modifier.weight(1f))
            HomeMetric(t("ЗАЩИТА IP"), state.address.ifBlank { "-" }, Modifier.weight(1f))
        }
        Spacer(Modifier.height(8.dp))
        PxCard(Modifier.fillMaxWidth()) {
            PxSectionLabel(t("ДОСТУП"))
            // The text is warn-coloured unless the subscription is present and active.
            Text(subText(state.sub), color = if (state.sub?.active == true) Tty.fg else Tty.warn, style = TtyType.small)
        }
    }
}

@Composable
private fun HomeMetric(label: String, value: String, modifier: Modifier) {
    PxCard(modifier) {
        PxSectionLabel(label)
        Text(value, color = Tty.fg, style = TtyType.small, maxLines = 1)
    }
}

/** Кнопка питания TTY: деления, дуга, пульс, скобки и осколки из Dials.kt. */
@Composable
private fun TtyPowerDial(connected: Boolean, busy: Boolean, enabled: Boolean, onClick: () -> Unit) {
    // One infinite transition drives two linear loops: sweep from 0 to 1, and spin from 0 to 2π
    // rad. Both run faster while busy, at 1.4 s and 2.4 s, against 5.2 s and 16 s when idle.
    val inf = rememberInfiniteTransition(label = "ttyDial")
    val sweep by inf.animateFloat(0f, 1f, infiniteRepeatable(tween(if (busy) 1400 else 5200, easing = LinearEasing)), label = "ttyDialSweep")
    val spin by inf.animateFloat(0f, 6.2832f, infiniteRepeatable(tween(if (busy) 2400 else 16000, easing = LinearEasing)), label = "ttyDialSpin")
    // Connected wins over busy, so a busy connected dial stays hi.
    val accent = if (connected) Tty.hi else if (busy) Tty.fg else Tty.mid
    Box(
        Modifier.size(220.dp).clickable(enabled = enabled, role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Canvas(Modifier.fillMaxSize()) {
            val r = size.minDimension / 2f
            val w = 2.dp.toPx()
            // 60 ticks sit on 97% of the radius, each 5% of r long, drawn in the accent colour.
            dialTicks(center, r * 0.97f, 60, r * 0.05f, w, accent, sweep)
            // The arc starts at −90°, the top of the dial. It is a full circle when connected;
            // while connecting it grows with sweep, so a sweep of 0.25 draws 90°.
            if (connected || busy) dialArc(center, r * 0.8f, -90f, if (connected) 360f else 360f * sweep, w * 1.5f, Tty.hi)
            if (busy) {
                dialPulse(center, r * 0.45f, r * 0.95f, sweep, accent, w)
                // The shards use −spin, so they turn against the brackets, which get +spin.
                dialShards(center, r * 0.88f, 12, w, Tty.line, -spin, 0.18f)
            }
            dialBrackets(center, r * 0.66f, 0.22f, w, accent, spin)
        }
        // busy is checked first, so the label reads ЖДЁМ… even while connected. A disabled dial
        // shows its label in dim.
        Text(
            t(if (busy) "ЖДЁМ…" else if (connected) "ОТКЛЮЧИТЬ" else "ПОДКЛЮЧИТЬ"),
            color = if (enabled) accent else Tty.dim,
            style = TtyType.head,
        )
    }
}

/**
 * Divides by 1024 until the value drops below 1024 or reaches ТБ, the last unit. Б and КБ print
 * with no decimals, larger units with one. 5 242 880 becomes 5 120 КБ, then 5 МБ, and prints as
 * '5.0 МБ'. Negative input is clamped to 0, and Locale.US keeps a dot as the decimal mark.
 */
private fun bytesText(value: Long): String {
    val units = listOf("Б", "КБ", "МБ", "ГБ", "ТБ")
    var v = value.coerceAtLeast(0).toDouble()
    var i = 0
    while (v >= 1024.0 && i < units.lastIndex) { v /= 1024.0; i++ }
    return String.format(Locale.US, if (i < 2) "%.0f %s" else "%.1f %s", v, t(units[i]))
}

/**
 * At or above 1 048 576 B/s it shows МБ/С with one decimal, and below that whole КБ/С. So 1 572
 * 864 gives '1.5 МБ/С' and 1 500 gives '1 КБ/С'.
 */
private fun speedText(bytesPerSecond: Long): String =
    if (bytesPerSecond >= 1_048_576) String.format(Locale.US, "%.1f %s", bytesPerSecond / 1_048_576.0, t("МБ/С"))
    else String.format(Locale.US, "%.0f %s", bytesPerSecond / 1024.0, t("КБ/С"))

/**
 * The status comes first; the until string is cut to its first 10 characters. Device usage is
 * appended whenever deviceLimit > 0. An active, unlimited-time subscription with devices 2 and
 * deviceLimit 5 reads 'АКТИВНА · БЕССРОЧНО  2/5'.
 */
private fun subText(sub: Sub?): String = when {
    sub == null -> t("нет")
    !sub.active -> t("НЕ АКТИВНА")
    sub.forever -> t("АКТИВНА") + " · " + t("БЕССРОЧНО")
    else -> t("АКТИВНА") + (sub.until?.let { " · " + t("ДЕЙСТВУЕТ ДО ") + it.take(10) } ?: "")
} + (sub?.takeIf { it.deviceLimit > 0 }?.let { "  ${it.devices}/${it.deviceLimit}" } ?: "")

// ─── Серверы ────────────────────────────────────────────────────────────────

@Composable
private fun ServersPage(state: HomeState, vm: PixelVpnViewModel, onSelectNode: (String) -> Unit) {
    // The query is trimmed once, then matched case-insensitively against the label, the country
    // and the title.
    val q = vm.query.trim()
    val base = when (vm.tab) {
        ServerTab.ALL -> state.nodes
        ServerTab.FAVORITES -> state.nodes.filter { it.id in vm.favorites }
        // The recent tab keeps the order of vm.recents and drops ids no longer in the node list.
        ServerTab.RECENT -> vm.recents.mapNotNull { id -> state.nodes.firstOrNull { it.id == id } }
    }
    val list = base.filter { q.isEmpty() || nodeLabel(it).contains(q, true) || it.country.contains(q, true) || it.title.contains(q, true) }
    // best is null when the id from bestNodeId matches no node. It is pinned at the top only on
    // the ALL tab with an empty query, and it also stays in the list below.
    val best = state.nodes.firstOrNull { it.id == vm.bestNodeId(state.nodes) }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp)) {
        item {
            TtyField(vm.query, { vm.query = it }, t("ПОИСК СТРАНЫ ИЛИ ГОРОДА"))
            Spacer(Modifier.height(12.dp))
            ServerTabsItem(vm)
            if (best != null && vm.tab == ServerTab.ALL && q.isEmpty()) ServerNodeItem(onSelectNode, best, vm)
        }
        // An empty filtered list gets one placeholder item from ServerCardItem.
        if (list.isEmpty()) item { ServerCardItem(state, vm)(this) }
        // The key factory gets a node-id extractor and the list. Compose requires item keys in one
        // LazyColumn to be unique.
        items(
            list.size,
            key = ServersPageKey({ (it as VpnNode).id }, list),
            contentType = ServersPageContentType(ServersPageNoContentType, list),
        ) { i -> ServersPageItem(list, state, vm, onSelectNode)(this, i) }
    }
}

// ─── Раздельный туннель ─────────────────────────────────────────────────────

@Composable
private fun SplitPage(
    state: HomeState,
    onSplitEnabled: (Boolean) -> Unit,
    onSplitDomains: (String) -> Unit,
    onToggleApplication: (String) -> Unit,
) {
    // The search text is local to this page and resets when the page leaves composition.
    var query by remember { mutableStateOf("") }
    // Matches label or package name case-insensitively; a blank query keeps every app. The result
    // is then sorted with LabelComparator.
    val found = state.installedApps
        .filter { query.isBlank() || it.label.contains(query.trim(), true) || it.packageName.contains(query.trim(), true) }
        .sortedWith(LabelComparator())
    // Chosen apps are pinned above the rest.
    val (picked, rest) = found.partition { it.packageName in state.splitApplications }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp)) {
        item {
            // The row and the switch both send the negation of the current flag, so either one
            // toggles it.
            PxRow(
                null,
                bsWord(t("РАЗДЕЛЬНЫЙ ТУННЕЛЬ"), t("ТРОПЫ В ОБХОД")),
                t(if (state.splitEnabled) "Исключения идут напрямую" else "Весь трафик защищён PIXEL"),
                onClick = { onSplitEnabled(!state.splitEnabled) },
                trailing = { PxSwitch(state.splitEnabled) { onSplitEnabled(!state.splitEnabled) } },
            )
            Spacer(Modifier.height(8.dp))
            Text(t("Выбранные приложения и сайты обходят VPN. Остальной трафик остаётся внутри защищённого тоннеля."), color = Tty.mid, style = TtyType.tiny)
            Spacer(Modifier.height(14.dp))
            PxSectionLabel(t("САЙТЫ ЧЕРЕЗ ЗАПЯТУЮ"))
            // The raw text goes up on every keystroke. The comma-separated sample is only the
            // placeholder.
            TtyField(state.splitDomains, onSplitDomains, "example.com, example.org", singleLine = false)
            Spacer(Modifier.height(14.dp))
            // This count uses all of state.splitApplications, including apps hidden by the search.
            // The line below counts only matches.
            PxSectionLabel(t("ПРИЛОЖЕНИЯ · ") + state.splitApplications.size + t(" ВЫБРАНО"))
            TtyField(query, { query = it }, t("ПОИСК ПРИЛОЖЕНИЙ"))
            Spacer(Modifier.height(6.dp))
            Text(t("ВЫБРАНО: ") + picked.size + t("   НАЙДЕНО: ") + found.size, color = Tty.dim, style = TtyType.tiny)
            Text(t("Нажми на приложение, чтобы переключить его маршрут."), color = Tty.mid, style = TtyType.tiny)
            Spacer(Modifier.height(10.dp))
        }
        // Picked apps come first, and both halves keep the sorted order. picked.size is passed as
        // the boundary between them.
        splitAppItems(picked + rest, state, picked.size) { InstalledAppToggle(onToggleApplication, it)() }
    }
}

@Composable
private fun TtyField(value: String, onChange: (String) -> Unit, hint: String, singleLine: Boolean = true) {
    BasicTextField(
        value, onChange,
        Modifier.fillMaxWidth().background(Tty.card).border(1.dp, Tty.line).padding(12.dp),
        textStyle = TtyType.small.copy(color = Tty.fg),
        singleLine = singleLine,
        cursorBrush = SolidColor(Tty.hi),
        decorationBox = { inner ->
            Box {
                // The hint shows only while value is empty. inner() is drawn after it, so the
                // field and cursor sit on top.
                if (value.isEmpty()) Text(hint, color = Tty.dim, style = TtyType.small, maxLines = 1)
                inner()
            }
        },
    )
}

// ─── Профиль ────────────────────────────────────────────────────────────────

@Composable
private fun ProfilePage(
    state: HomeState,
    vm: PixelVpnViewModel,
    onRefresh: () -> Unit,
    onSignOut: () -> Unit,
    onSupport: () -> Unit,
    onChannel: () -> Unit,
    onBot: () -> Unit,
) {
    // The open flag of the language menu, shared with LangMenuContent.
    val langMenu = remember { mutableStateOf(false) }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        PxCard(Modifier.fillMaxWidth()) {
            PxSectionLabel(t("КЛЮЧ ДОСТУПА"))
            // Falls back to nick when profile or its displayName is null.
            Text(state.profile?.displayName ?: state.nick, color = Tty.hi, style = TtyType.body, maxLines = 1)
            Text(subText(state.sub), color = Tty.mid, style = TtyType.tiny)
        }
        // The dot is fg while ready and warn otherwise.
        PxRow(if (state.ready) Tty.fg else Tty.warn, t("ОБНОВИТЬ ДАННЫЕ"), t("доступ, узлы и профиль"), onClick = onRefresh)
        PxRow(
            null, t("АВТОПОДКЛЮЧЕНИЕ"), t("подключаться при запуске"),
            onClick = { vm.changeAutoConnect(!vm.autoConnect) },
            trailing = { ProfileAutoConnectToggle(vm)() },
        )
        // The row and the switch both flip the mode through vm.applyAdvanced. Turning it off hides
        // SERVERS from the dock and routes that page to HomePage.
        PxRow(
            null, t("РАСШИРЕННЫЙ РЕЖИМ"),
            if (vm.advanced) bsWord(t("СПИСОК СЕРВЕРОВ ОТКРЫТ"), t("ЗЕМЛИ ОТКРЫТЫ")) else bsWord(t("АВТОВЫБОР СЕРВЕРА"), t("КЛЕЙМО ВЕДЁТ")),
            onClick = { vm.applyAdvanced(!vm.advanced) },
            trailing = { PxSwitch(vm.advanced) { vm.applyAdvanced(!vm.advanced) } },
        )
        Box {
            PxRow(null, t("ЯЗЫК"), I18n.label(I18n.lang), onClick = { langMenu.value = true })
            DropdownMenu(langMenu.value, { langMenu.value = false }, Modifier.background(Tty.card)) {
                with(LangMenuContent(langMenu)) { invoke() }
            }
        }
        // Shown only for the language codes zh and ja.
        if (I18n.lang == "zh" || I18n.lang == "ja") Text(t("Китайский и японский переведены не полностью."), color = Tty.mid, style = TtyType.tiny)
        Spacer(Modifier.height(6.dp))
        PxSectionLabel(t("ОБЛИЧЬЕ"))
        BsThemeCard(Modifier.fillMaxWidth())
        SoundSettingRow()
        Spacer(Modifier.height(6.dp))
        AppIconSettings()
        Spacer(Modifier.height(6.dp))
        PxRow(null, t("ПОДДЕРЖКА"), t("мы на связи 24/7"), onClick = onSupport)
        PxRow(null, t("КАНАЛ ОБНОВЛЕНИЙ"), t("что нового в версиях"), onClick = onChannel)
        PxRow(null, t("КЛЮЧ В БОТЕ"), t("бесплатно"), onClick = onBot)
        // Opened from here, the console returns to the profile on back, and the dock keeps PROFILE
        // lit.
        PxRow(null, t("КОНСОЛЬ"), t("журнал приложения и ошибки"), onClick = { vm.open(PixelPage.CONSOLE) })
        PxRow(Tty.warn, t("ВЫЙТИ ИЗ АККАУНТА"), "", onClick = onSignOut)
    }
}

// ─── Консоль ────────────────────────────────────────────────────────────────

@Composable
private fun ConsolePage() {
    val clipboard = LocalClipboardManager.current
    // A copy of the log, so a line added mid-frame can't shift the indices under the list.
    val lines = Dbg.lines.toList()
    Column(Modifier.fillMaxSize().padding(16.dp)) {
        Text(t("КОНСОЛЬ"), color = Tty.fg, style = TtyType.head)
        Spacer(Modifier.height(6.dp))
        Text(t("Журнал приложения целиком: запросы, ошибки, обновление. Скопируйте его, если что-то сломалось."), color = Tty.mid, style = TtyType.tiny)
        Spacer(Modifier.height(10.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Copy reads Dbg.text() at tap time, so it can include lines added after this frame's
            // snapshot.
            PxPill(t("КОПИРОВАТЬ"), false, Modifier.weight(1f)) { clipboard.setText(AnnotatedString(Dbg.text())) }
            PxPill(t("ОЧИСТИТЬ"), false, Modifier.weight(1f)) { Dbg.clear() }
        }
        Spacer(Modifier.height(8.dp))
        // The count and the list both use the same snapshot, so they always agree.
        PxSectionLabel(t("СТРОК: ") + lines.size)
        LazyColumn(Modifier.weight(1f).fillMaxWidth().background(Tty.card).border(1.dp, Tty.line).padding(8.dp)) {
            // Each row indexes the snapshot, so every index stays below lines.size.
            items(lines.size) { with(ConsoleLineItem(lines)) { invoke(it) } }
        }
    }
}
