package ru.welteria.vpn.ui

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.MotionEvent
import android.webkit.ConsoleMessage
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.imageResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView

import org.json.JSONArray
import org.json.JSONObject

import ru.welteria.vpn.R
import ru.welteria.vpn.net.VpnNode

/*
 * Theme "ORBITAL": an interactive globe rendered by an asset WebView.
 *
 * Bridge contract (asset WebView ↔ Kotlin):
 *   • Android → JS:  window.nfPush(payload) with the JSON built in gbPayload().
 *   • JS → Android:  NfAndroid.{ready,power,select(nodeId),openMap,close}.
 *
 * Two dials from one asset: the main screen shows index.html?mini=1,
 * the fullscreen map shows the plain index.html.
 */

// ===== Tokens =====
val TTY_ORBITAL = TtyPalette(
    Color(0xFF050506),
    Color(0xCC0C0C0E),
    Color(0xD91A1A1E),
    Color(0xFF141416),
    Color(0x38FFFFFF),
    Color(0xFF9A9AA2),
    Color(0xFFE9E9EC),
    Color(0xFFFF3B3B),
    Color(0xFF0A0A0A),
    Color(0xFFF97316),
)

// ===== Orbital button colors =====
private val GB_RED = Color(0xFFFF3B3B)
private val GB_INK = Color(0xFFE9E9EC)
private val GB_LINE = Color(0x57FFFFFF)

/** Node label as "COUNTRY · TITLE"; leading non-letter characters of the country are dropped. */
fun nodeLabel(node: VpnNode): String {
    // Leading symbols are stripped before uppercasing, e.g. "  🇩🇪Germany" becomes "Germany"; a
    // country with no letters becomes blank and is filtered out of the label.
    val country = node.country.dropWhile { !it.isLetter() }.trim()
    return listOf(t(country.uppercase()), node.title.uppercase())
        .filter { it.isNotBlank() }.joinToString(" · ")
}

/** The bridge contract: everything the asset needs to render one frame. */
fun gbPayload(
    s: HomeState,
    pings: Map<String, Int>,
    advanced: Boolean,
): String = JSONObject().apply {
    put("theme", "globe")
    put("nodeId", s.currentNodeId)
    put("connected", s.connected)
    put("busy", s.busy)
    put("activated", true)
    put("advanced", advanced)
    put("address", s.address)
    put("lang", I18n.lang)
    put("nodes", JSONArray().apply {
        s.nodes.forEach { n ->
            put(JSONObject().apply {
                put("id", n.id); put("label", nodeLabel(n)); put("host", n.host)
                // Nodes without a measured ping are sent as 0, so the asset cannot tell missing
                // from zero.
                put("ping", pings[n.id] ?: 0)
                // load is omitted entirely when null, so the asset sees the key as absent rather
                // than null.
                n.load?.let { put("load", it) }
                put("maintenance", n.maintenance)
            })
        }
    })
}.toString()

/** The asset screen, its JS bridge, and the lifecycle plumbing — shared by both dials. */
@Composable
private fun GbWeb(
    mini: Boolean,
    payload: String,
    actions: GbActions,
    modifier: Modifier = Modifier,
) {
    // AndroidView reads the bridge actions once (factory) — route them through refs
    // so the JS thread always calls the latest lambdas.
    val current by rememberUpdatedState(actions)
    // onPageFinished and ready() fire after the factory has run, so they must read the newest
    // payload rather than the one captured at creation.
    val latest by rememberUpdatedState(payload)
    // Holder so the effects see the instance AndroidView creates.
    val holder = remember { arrayOfNulls<WebView>(1) }

    AndroidView(
        modifier = modifier,
        factory = { context ->
            val main = Handler(Looper.getMainLooper())
            WebView(context).apply {
                setBackgroundColor(0) // transparent background
                isVerticalScrollBarEnabled = false
                isHorizontalScrollBarEnabled = false
                overScrollMode = WebView.OVER_SCROLL_NEVER
                settings.javaScriptEnabled = true
                settings.allowContentAccess = false
                settings.setSupportZoom(false)
                // Keep the globe drag-rotatable without the parent intercepting gestures.
                setOnTouchListener { v, e ->
                    when (e.actionMasked) {
                        // Only the initial down event needs this; the parent keeps the disallow
                        // flag for the rest of the gesture, so drags rotate the globe instead of
                        // scrolling.
                        MotionEvent.ACTION_DOWN -> v.parent?.requestDisallowInterceptTouchEvent(true)
                        else -> {}
                    }
                    // Returning false leaves the event to the WebView itself so the page still
                    // receives the touch.
                    false
                }
                addJavascriptInterface(object {
                    // JavascriptInterface methods run on a WebView background thread, so every
                    // callback is posted to the main looper before touching Compose state or the
                    // WebView.
                    @JavascriptInterface fun power() { main.post { current.power() } }
                    @JavascriptInterface fun select(id: String) { main.post { current.pick(id) } }
                    @JavascriptInterface fun openMap() { main.post { current.openMap() } }
                    @JavascriptInterface fun close() { main.post { current.close() } }
                    // The asset calls ready() once its script can receive pushes; pushing the
                    // latest payload here covers the case where the page finished loading before
                    // nfPush was defined.
                    @JavascriptInterface fun ready() { main.post { push(this@apply, latest) } }
                }, "NfAndroid")
                webChromeClient = object : WebChromeClient() {
                    // Forward the asset's JS console messages to logcat.
                    override fun onConsoleMessage(message: ConsoleMessage): Boolean {
                        Log.w("Orbital", "${message.message()} @${message.sourceId().substringAfterLast('/')}:${message.lineNumber()}")
                        return true
                    }
                }
                webViewClient = object : WebViewClient() {
                    override fun onPageFinished(view: WebView, url: String?) { push(view, latest) }
                    // The asset navigates nowhere; block every navigation.
                    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest) = true
                }
                loadUrl("file:///android_asset/orbital/index.html" + if (mini) "?mini=1" else "")
                holder[0] = this
            }
        },
    )

    // Re-push on every state change (e.g. node/busy) without reloading the asset
    LaunchedEffect(payload) { holder[0]?.let { push(it, payload) } }

    DisposableEffect(Unit) {
        onDispose {
            // Runs when this composable leaves composition, e.g. when Gb.map hides the mini dial;
            // the interface is removed before destroy so no queued JS call reaches the bridge.
            holder[0]?.apply {
                stopLoading()
                removeJavascriptInterface("NfAndroid")
                destroy()
            }
            holder[0] = null
        }
    }
}

private fun push(web: WebView, payload: String) {
    // The guard makes a push before the asset defines nfPush a silent no-op instead of a script
    // error; ready() and onPageFinished re-push afterwards.
    web.evaluateJavascript("window.nfPush && nfPush($payload)", null)
}

// ===== The dial: globe + CONNECT button + MAP button =====

/**
 * Background of the Orbital theme: a dot grid over near-black with faint scanlines.
 */
@Composable
fun GbScene(modifier: Modifier = Modifier) {
    Canvas(modifier.background(TTY_ORBITAL.bg)) {
        // Dots sit at the centres of a 22dp grid, starting half a step in from the top-left
        // corner.
        val step = 22.dp.toPx()
        var y = step / 2
        while (y < size.height) {
            var x = step / 2
            while (x < size.width) {
                drawCircle(Color(0x14FFFFFF), 1.dp.toPx(), Offset(x, y)); x += step
            }
            y += step
        }
        // Scanlines — a faint horizontal line every 3dp
        var ly = 0f
        while (ly < size.height) {
            drawLine(Color(0x06FFFFFF), Offset(0f, ly), Offset(size.width, ly), 1f)
            // The spacing is converted each pass; with 3dp at density 2 the lines fall every 6px.
            ly += 3.dp.toPx()
        }
    }
}

/**
 * The DIAL of the Orbital: the globe + CONNECT button.
 */
@Composable
fun GbPowerDial(
    s: HomeState, pings: Map<String, Int>, advanced: Boolean, canConnect: Boolean,
    onPower: () -> Unit, onPick: (String) -> Unit,
) {
    val payload = gbPayload(s, pings, advanced)
    // close is a no-op on the mini dial since there is nothing to close there.
    val actions = GbActions(
        power = onPower, pick = onPick,
        openMap = { Gb.map = true }, close = {},
    )
    // Globe on top, CONNECT and MAP buttons below.
    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The globe occupies a fixed 290dp square.
        Box(Modifier.size(290.dp), contentAlignment = Alignment.TopStart) {
            // The mini dial is dropped while the fullscreen map is open, so only one globe WebView
            // exists at a time.
            if (!Gb.map) GbWeb(true, payload, actions, Modifier.fillMaxSize())
        }
        Spacer(Modifier.height(6.dp))
        // CONNECT + MAP as Compose buttons with corner brackets.
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The button is disabled while busy so repeated taps cannot toggle the connection
            // mid-change.
            GbButton(
                text = if (s.busy) "LINK…" else if (s.connected) "DISCONNECT" else "CONNECT",
                active = s.connected,
                enabled = canConnect && !s.busy, onClick = onPower,
                modifier = Modifier.width(190.dp),
            )
            GbButton(
                text = "MAP ↗", active = false, enabled = true,
                modifier = Modifier.width(92.dp), onClick = { Gb.map = true },
            )
        }
    }
}

/**
 * Fullscreen map: the interactive globe for picking a node; back closes it.
 */
@Composable
fun GbMap(
    s: HomeState, pings: Map<String, Int>, advanced: Boolean,
    onPower: () -> Unit, onPick: (String) -> Unit,
) {
    BackHandler { Gb.map = false }
    val payload = gbPayload(s, pings, advanced)
    // On the map, back, the close() bridge call and BackHandler all clear Gb.map; openMap is a
    // no-op because the map is already open.
    val actions = GbActions(onPower, onPick, openMap = { }, close = { Gb.map = false })
    Box(Modifier.fillMaxSize().background(TTY_ORBITAL.bg), contentAlignment = Alignment.TopStart) {
        GbWeb(false, payload, actions, Modifier.fillMaxSize())
    }
}

/** Pixel button for the Orbital theme: bold caps with 2dp corner brackets.
 *  Active — red tint and red border, inactive — faint fill with a light border. */
@Composable
private fun GbButton(
    text: String, active: Boolean, enabled: Boolean,
    modifier: Modifier = Modifier, onClick: () -> Unit,
) {
    val accent = if (active) GB_RED else GB_INK
    Box(
        modifier
            .height(48.dp)
            .alpha(if (enabled) 1f else 0.5f)
            .background(if (active) Color(0x1FFF3B3B) else Color(0x0DFFFFFF))
            .border(1.dp, if (active) GB_RED else GB_LINE)
            .drawBehind {
                val arm = 8.dp.toPx()
                val stroke = 2.dp.toPx()
                // A negative inset pushes each bracket 3dp outside the button's bounds, so the
                // corners frame the border instead of overlapping it.
                val inset = -3.dp.toPx()
                // An L-shaped bracket at each corner
                for ((cx, cy, dx, dy) in listOf(
                    floatArrayOf(inset, inset, 1f, 1f),
                    floatArrayOf(size.width - inset, inset, -1f, 1f),
                    floatArrayOf(inset, size.height - inset, 1f, -1f),
                    floatArrayOf(size.width - inset, size.height - inset, -1f, -1f),
                )) {
                    // dx and dy are ±1 and point each arm inward from its corner, giving an L of
                    // 8dp per side.
                    drawLine(accent, Offset(cx, cy), Offset(cx + dx * arm, cy), stroke)
                    drawLine(accent, Offset(cx, cy), Offset(cx, cy + dy * arm), stroke)
                }
            }
            .clickable(enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { Text(text, style = TtyType.head.copy(fontWeight = FontWeight.Bold, letterSpacing = 3.sp),
            color = accent, textAlign = TextAlign.Center) }
}

@Composable
fun GbPreview() {
    Box(Modifier.fillMaxSize().background(TTY_ORBITAL.bg), contentAlignment = Alignment.TopStart) {
        Image(
            painter = BitmapPainter(ImageBitmap.imageResource(R.drawable.gb_preview)),
            contentDescription = null, modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
    }
}
