/*
 * Drives MainActivity and its theme code under Robolectric, launching the activity by hand so that
 * preferences can be written before each start. seed registers media info for every raw sound the
 * themes use and keeps each ShadowMediaPlayer the app creates in players, which played() filters
 * by resource id to check a sound's state, count and volume. launch, profile and tap move through
 * the screens on the compose clock, while power idles the main looper until the activity has
 * settled before and after togglePower. The theme objects' on and riteRunning flags and
 * Tty.palette are global state the tests read directly, and seed turns every theme off with
 * quitOthers("") before each test.
 */
package ru.welteria.vpn.ui

import android.content.Context
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo
import org.robolectric.shadows.ShadowMediaPlayer.State
import org.robolectric.shadows.ShadowVpnService
import org.robolectric.shadows.util.DataSource
import ru.welteria.vpn.MainActivity
import ru.welteria.vpn.PanelTest
import ru.welteria.vpn.PixelApp
import ru.welteria.vpn.R
import ru.welteria.vpn.stub.PanelServer

/** Themes through the app: choosing on the profile page, rites with their music, sound gates, connect sounds. */
class ThemesTest : PanelTest() {
    @get:Rule val rule = createEmptyComposeRule()
    private val app get() = RuntimeEnvironment.getApplication() as PixelApp
    private val players = mutableListOf<ShadowMediaPlayer>()
    private lateinit var scenario: ActivityScenario<MainActivity>

    @Before fun seed() {
        // ShadowMediaPlayer only accepts a data source it has media info for; each sound here is
        // registered under its android.resource URI as 60 000 ms long, with no preparation delay.
        for (res in listOf(R.raw.rite, R.raw.cyber_armageddon, R.raw.bs_ambient, R.raw.cp_voice, R.raw.cp_connect, R.raw.power_on, R.raw.power_off))
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://${app.packageName}/$res"), MediaInfo(60_000, 0))
        ShadowMediaPlayer.setCreateListener { _, shadow -> players += shadow }
        app.store.key = PanelServer.KEY
        ShadowVpnService.setPrepareResult(null) // VPN consent already given
        panel.release = null // no update banner over the profile rows
        // A known install on the classic theme, sound on and already asked.
        prefs(theme = "", master = true, asked = true)
        quitOthers("")
    }

    /**
     * Writes straight to the "pixelvpn" preferences with commit, so the values are stored before
     * the next launch reads them; theme "" is the classic theme, as the КЛАССИКА row of the first
     * test shows.
     */
    private fun prefs(theme: String, master: Boolean, asked: Boolean) =
        app.getSharedPreferences("pixelvpn", Context.MODE_PRIVATE).edit().putBoolean("themes_601", true)
            .putString("theme", theme).putBoolean("sound_master", master).putBoolean("sound_asked", asked).commit()

    private fun launch() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        // TtyLoginTest shows the boot still up at 5 000 ms and gone at 6 000 ms, so 7 000 ms is
        // past it.
        rule.mainClock.advanceTimeBy(7_000) // the TTY boot
        rule.waitForIdle()
    }

    private fun tap(text: String) {
        ThemeGate.openAt = 0L // the tiles' gate reads the wall clock, which the test clock does not move
        // The first match: the theme tiles come before the app icon names on the profile page.
        val node = rule.onAllNodesWithText(text).onFirst()
        // Rows that have no scrolling parent throw on performScrollTo, and runCatching lets the
        // click go ahead anyway.
        runCatching { node.performScrollTo() }
        node.performClick()
        rule.waitForIdle()
    }

    private fun profile() {
        rule.onNodeWithText(bsWord(t("ПРОФИЛЬ"), t("ЛЕТОПИСЬ"))).performClick()
        rule.waitForIdle()
    }

    private fun played(res: Int) = players.filter { it.sourceResId == res }

    /**
     * onActivity runs the block on the main thread and returns after it, so b holds the activity's
     * value; the activity counts as busy while busy or loading is set or ready is not.
     */
    private fun busy(): Boolean { var b = true; scenario.onActivity { b = it.busy || it.loading || !it.ready }; return b }

    // The IO calls resume on the main looper, which the compose clock alone does not run.
    private fun until(cond: () -> Boolean) = rule.waitUntil(20_000) { ShadowLooper.idleMainLooper(); cond() }

    /** Connects or disconnects through the activity, once it has settled on its config and node. */
    private fun power() {
        // The wanted state is read before toggling, so the second wait ends only once the tunnel
        // has flipped and the activity is idle again.
        val want = !app.tunnel.connected
        until { !busy() }
        scenario.onActivity { it.togglePower() }
        until { app.tunnel.connected == want && !busy() }
        rule.waitForIdle()
    }

    @Test fun choosingThemeSwitchesPaletteStoresItTurnsOthersOffAndSurvivesRestart() {
        launch()
        // КЛАССИКА comes last, so the loop ends back on the classic theme it started from.
        for ((tile, key, palette) in listOf(
            Triple("BERSERK", "berserk", TTY_BERSERK), Triple("CYBERPUNK", "cyber", TTY_CYBER),
            Triple("СМЕШАРИКИ", "smesh", TTY_SMESH), Triple("ORBITAL", "globe", TTY_ORBITAL),
            Triple("КЛАССИКА", "", TTY_NOTFOUND),
        )) {
            profile()
            tap(tile)
            // Berserk's rite is skipped with "[ ПРОПУСТИТЬ ]", Cyberpunk's and Smeshariki's with
            // "[ТАП] ПРОПУСТИТЬ"; no rite is skipped for the other two tiles.
            if (Bs.riteRunning) tap(t("[ ПРОПУСТИТЬ ]")) else if (Cp.riteRunning || Sm.riteRunning) tap(t("[ТАП] ПРОПУСТИТЬ"))
            assertEquals(tile, palette, Tty.palette)
            assertEquals(key, app.store.theme)
            val on = mapOf("berserk" to Bs.on, "cyber" to Cp.on, "smesh" to Sm.on, "globe" to Gb.on, "cicada" to Cc.on, "nf" to Nc.on)
            // Only the chosen theme's flag may be on; for classic the empty key is filtered out,
            // so every flag, cicada and nf included, must be off.
            assertEquals(tile, listOf(key).filter { it.isNotEmpty() }, on.filterValues { it }.keys.toList())
            scenario.close()
            // TTY_CICADA belongs to no tile in the list, so the check after the restart passes
            // only if launch sets the palette again from the stored theme.
            Tty.palette = TTY_CICADA
            launch()
            assertEquals("$tile after restart", palette, Tty.palette)
        }
    }

    @Test fun riteStartsAndEndsAndTheMusicFollowsIt() {
        launch()
        profile()
        tap("BERSERK")
        val rite = played(R.raw.rite).single()
        assertEquals(State.STARTED, rite.state)
        tap(t("[ ПРОПУСТИТЬ ]"))
        assertFalse(Bs.riteRunning)
        assertEquals(State.END, rite.state)
        assertEquals(State.STARTED, played(R.raw.bs_ambient).single().state)

        tap("CYBERPUNK")
        // Choosing another theme ends the Berserk ambient player rather than leaving it running
        // under Cyberpunk's rite.
        assertEquals(State.END, played(R.raw.bs_ambient).single().state)
        val armageddon = played(R.raw.cyber_armageddon).single()
        assertEquals(State.STARTED, armageddon.state)
        // This rite is not skipped: moving the clock 500 ms past THEME_RITE_MS lets it end by
        // itself, after which cp_voice has played once.
        rule.mainClock.advanceTimeBy(THEME_RITE_MS + 500)
        rule.waitForIdle()
        assertFalse(Cp.riteRunning)
        assertEquals(State.END, armageddon.state)
        assertEquals(1, played(R.raw.cp_voice).size)

        // Switched off while its rite still runs (the classic tile's call): the rite ends, and a later choice starts it anew.
        tap("BERSERK")
        // quitOthers("") is called while the rite started by the tap above is still running.
        quitOthers("")
        rule.waitForIdle()
        assertFalse(Bs.riteRunning)
        tap("BERSERK")
        assertTrue(Bs.on && Bs.riteRunning)
    }

    @Test fun masterSwitchAndFirstRunQuestionGateThemeSounds() {
        prefs(theme = "cyber", master = false, asked = false)
        launch()
        rule.onNodeWithText(t("Включить звуки интерфейса?")).assertExists()
        // The first-run question is still open and master is off, so this connect and the
        // disconnect after it play no cp_connect.
        power()
        assertTrue(played(R.raw.cp_connect).isEmpty())
        power()
        tap(t("ВКЛЮЧИТЬ"))
        rule.onNodeWithText(t("Включить звуки интерфейса?")).assertDoesNotExist()
        assertTrue(app.store.soundMaster && app.store.soundAsked)
        // After ВКЛЮЧИТЬ has set both flags, this connect plays cp_connect once; the disconnect
        // after it adds none, since the count stays 1 below.
        power()
        assertEquals(1, played(R.raw.cp_connect).size)
        power()
        profile()
        tap(t("ЗВУКИ ИНТЕРФЕЙСА"))
        assertFalse(app.store.soundMaster)
        // With master switched off from the profile row, this connect adds no cp_connect.
        power()
        assertEquals(1, played(R.raw.cp_connect).size)
    }

    @Test fun connectPlaysTheChosenThemeSoundAtTheLevelItsRowSets() {
        launch()
        profile()
        tap("CYBERPUNK")
        tap(t("[ТАП] ПРОПУСТИТЬ"))
        // The first node with a SetProgress action is the row that sets the connect sound level,
        // as the connectVolume check confirms.
        rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).onFirst()
            .performSemanticsAction(SemanticsActions.SetProgress) { it(0.4f) }
        assertEquals(0.4f, app.store.connectVolume("cyber"), 1e-4f)
        // The expected left volume works out to 0.85 × 0.4 / 0.8 = 0.425.
        power()
        // 0.85 at the default 0.8, scaled by the row's level.
        assertEquals(0.85f * 0.4f / 0.8f, played(R.raw.cp_connect).single().leftVolume, 1e-4f)
    }
}
