package ru.welteria.vpn.ui

import android.os.Looper
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.test.core.app.ActivityScenario
import kotlinx.coroutines.runBlocking
import org.amnezia.awg.backend.Tunnel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowVpnService
import ru.welteria.vpn.MainActivity
import ru.welteria.vpn.PanelTest
import ru.welteria.vpn.PixelApp
import ru.welteria.vpn.R
import ru.welteria.vpn.stub.PanelServer
import java.time.Duration
import kotlin.math.abs

/** The Cicada theme through the app: boot, deploy/exfil on the power control, menu music, its settings. */
class CicadaTest : PanelTest() {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var scenario: ActivityScenario<MainActivity>
    private val players = mutableListOf<ShadowMediaPlayer>()
    private val app get() = PixelApp.instance

    @Before fun sound() {
        // Every player "prepares"; the created ones are kept to see which track plays.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(3_600_000, 0) }
        ShadowMediaPlayer.setCreateListener { _, shadow -> players += shadow }
        // The theme's objects live for the whole JVM: a run or a player left by another test would leak in.
        CcLive.reset()
        CcMusic.stop()
        CcWipe.clear()
        // Ends any rite or boot a previous test left running.
        Cc.finishRite(); Cc.finishBoot()
    }

    @After fun close() = scenario.close()

    /** A fresh install, or one that already runs Cicada with sound on; [signedIn] activates the panel's key first. */
    private fun launch(fresh: Boolean = false, signedIn: Boolean = false) {
        panel.release = null   // no update banner over the home screen
        ShadowVpnService.setPrepareResult(null)
        if (!fresh) app.store.theme = "cicada"
        // Activated before launch, so the activity starts signed in.
        if (signedIn) runBlocking { app.api.activateKey(PanelServer.KEY) }
        // Time moves only through pass(), so the boot's timeline is under the test's control.
        compose.mainClock.autoAdvance = false
        scenario = ActivityScenario.launch(MainActivity::class.java)
        // 6500 ms takes the boot past its end (login shows by 6500 ms in the fresh-install test);
        // then it waits for the connect control and a config.
        if (signedIn) { pass(6500); until { shown("ПОДКЛЮЧИТЬ") && app.store.config != null } }
    }

    /** Moves both the Compose clock and the main looper (lifecycleScope, System time) by [ms]. */
    private fun pass(ms: Long) = repeat((ms / 100).toInt()) {
        compose.mainClock.advanceTimeBy(100)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }

    private fun text(ru: String) = compose.onNodeWithText(t(ru))
    private fun shown(ru: String) = compose.onAllNodes(hasText(t(ru))).fetchSemanticsNodes().isNotEmpty()
    private fun until(cond: () -> Boolean) {
        // At most 300 rounds of 100 ms, 30 s of test time; the 20 ms real sleep lets panel calls
        // on other threads finish.
        repeat(300) { if (cond()) return; pass(100); Thread.sleep(20) }
        assertTrue("condition not reached", cond())
    }
    /**
     * Any player of the main menu track counts, as long as it is in STARTED.
     */
    private fun music() = players.any { it.sourceResId == R.raw.cc_m_main && it.state == ShadowMediaPlayer.State.STARTED }

    @Test fun freshInstallBootsIntoCicadaBootThenLogin() {
        launch(fresh = true)
        assertTrue(Cc.on)
        pass(500)
        // At 500 ms the boot's skip prompt is up and login is not; after 6500 ms in all, login is
        // shown.
        assertTrue(shown("[ ТАП - ПРОПУСТИТЬ ]"))
        assertFalse(shown("АКТИВИРОВАТЬ"))
        pass(6000)
        assertTrue(shown("АКТИВИРОВАТЬ"))
    }

    @Test fun powerTapDeploysThenExfilsAndRecordsBest() {
        launch(signedIn = true)
        text("ПОДКЛЮЧИТЬ").performClick()
        val deploy = CcLive.deploy!!
        // Kept in a local: CcLive.deploy turns null once the deploy screen goes.
        until { deploy.done }
        assertTrue(deploy.ok)
        assertEquals(Tunnel.State.UP, app.tunnel.state.value)

        // The session started two minutes ago (System time is the real clock here), then the second tap evacuates.
        CcLive.sessionStart -= 120_000
        until { CcLive.deploy == null && CcWipe.progress == 0f }   // the deploy screen and its wipe are gone
        text("ОТКЛЮЧИТЬ").performClick()
        val exfil = CcLive.exfil!!
        until { exfil.done }
        assertEquals(Tunnel.State.DOWN, app.tunnel.state.value)
        assertTrue(exfil.best)
        // The two minutes moved back give a session of at least 120 here.
        assertTrue(app.store.ccBest >= 120)
    }

    @Test fun musicOnlyAfterBootAndOutsideRiteStopsWithMasterSwitch() {
        launch()
        // No music during the boot; only after about 7 s in all.
        pass(1000)
        assertTrue(NfSound.on)
        assertFalse(music())
        pass(6000)
        assertTrue(music())

        Cc.replay()
        pass(500)
        assertFalse(music())
        text("[ ТАП - ПРОПУСТИТЬ ]").performClick()   // ends the rite, then its boot plays
        pass(500)
        assertTrue(Cc.booting)
        assertFalse(music())
        pass(6500)
        assertTrue(music())

        // Turning the master switch off stops the menu track within 200 ms.
        NfSound.setOn(false)
        pass(200)
        assertFalse(music())
    }

    @Test fun settingsRowsChangeWhatTheyName() {
        launch(signedIn = true)
        text("ПРОФИЛЬ").performClick()
        until { shown("ГОЛОС И ЗВУКИ") }
        // Rows may sit below the fold: their switches are found by the label's row and toggled by their semantics action.
        fun mid(n: androidx.compose.ui.semantics.SemanticsNode) = n.positionInRoot.y + n.size.height / 2f
        // A switch belongs to the label whose centre is within 48 px of its own centre.
        fun toggle(label: String) = compose.onNode(isToggleable() and SemanticsMatcher(label) { n ->
            abs(mid(n) - mid(text(label).fetchSemanticsNode())) < 48f
        }).performSemanticsAction(SemanticsActions.OnClick)

        toggle("ГОЛОС И ЗВУКИ")
        pass(200)
        assertFalse(Cc.sound)
        assertFalse(app.store.ccSound)
        // The description row goes away once voice and sounds are off.
        assertFalse(shown("AEGIS-017, помехи, щелчки меню"))

        // Music is checked as on first, so the next toggle is seen stopping it.
        assertTrue(music())
        toggle("МУЗЫКА МЕНЮ")
        pass(200)
        assertFalse(Cc.music)
        assertFalse(music())
        assertTrue(shown("выключена"))

        text("ПЕРЕСМОТРЕТЬ БРИФИНГ").performSemanticsAction(SemanticsActions.OnClick)
        pass(200)
        assertTrue(Cc.riteRunning)
        assertTrue(shown("[ ТАП - ПРОПУСТИТЬ ]"))
    }
}
