/*
 * Runs MainActivity under Robolectric once per home page task and checks each result both on
 * screen and in app.store or app.tunnel. start puts the store in a known state, signs in through
 * app.api.activateKey only when the store is not yet signed in, launches the activity, moves the
 * compose clock past the boot and waits for the DE · FRANKFURT row; each test closes its scenario
 * with use. Tunnel and store changes finish on the main looper, which the compose clock does not
 * run, so the waits for them idle it inside waitUntil. Texts are matched exactly, in their Russian
 * wording.
 */
package ru.welteria.vpn.ui

import android.Manifest
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import kotlinx.coroutines.runBlocking
import org.amnezia.awg.backend.Tunnel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowVpnService
import ru.welteria.vpn.MainActivity
import ru.welteria.vpn.PanelTest
import ru.welteria.vpn.PixelApp
import ru.welteria.vpn.data.Dbg
import ru.welteria.vpn.stub.PanelServer

/** The home screen through MainActivity against the panel stand-in: one test per page job. */
class TtyHomeTest : PanelTest() {
    @get:Rule val compose = createEmptyComposeRule()
    private val app get() = PixelApp.instance

    /** Signed in, classic theme, sound question answered; returns once home has loaded its node. */
    private fun start(advanced: Boolean = false): ActivityScenario<MainActivity> {
        app.store.migrateThemes601()
        app.store.theme = ""
        app.store.soundAsked = true
        app.store.advanced = advanced
        // VPN consent already given, and no update offer whose banner would cover the rows.
        ShadowVpnService.setPrepareResult(null)
        panel.release = null
        // The second start in favouriteStaysAfterRestart finds the store still signed in, so the
        // key is activated only once; runBlocking waits for the call to finish before the launch.
        if (!app.store.loggedIn) runBlocking { app.api.activateKey(PanelServer.KEY) }
        return ActivityScenario.launch(MainActivity::class.java).also {
            // 6 000 ms is where TtyLoginTest shows the boot gone.
            compose.mainClock.advanceTimeBy(6_000)
            waitText("DE · FRANKFURT")
        }
    }

    private fun waitText(text: String, substring: Boolean = false) =
        compose.waitUntil(15_000) { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    // Page rows may sit below the fold; the dock and menus have no scroll parent.
    private fun tap(text: String) = compose.onAllNodesWithText(text).onFirst().apply { runCatching { performScrollTo() } }.performClick()

    /** Lazy lists compose only what is on screen, so the list is scrolled to the row first. */
    private fun scrollToText(text: String) = compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text, substring = true))

    @Test fun homeShowsNodeAndSubscriptionAndPowerTogglesTunnel() {
        start().use {
            waitText("АКТИВНА · ДЕЙСТВУЕТ ДО 2099-12-31", substring = true)
            tap("ПОДКЛЮЧИТЬ")
            // Waits on the tunnel's state flow rather than on the label, so the connect has
            // finished before ПОДКЛЮЧЕНО is looked for.
            compose.waitUntil(15_000) { ShadowLooper.idleMainLooper(); app.tunnel.state.value == Tunnel.State.UP }
            waitText("ПОДКЛЮЧЕНО")
            tap("ОТКЛЮЧИТЬ")
            compose.waitUntil(15_000) { ShadowLooper.idleMainLooper(); app.tunnel.state.value == Tunnel.State.DOWN }
            waitText("ОТКЛЮЧЕНО")
        }
    }

    @Test fun pickingServerSwitchesNode() {
        start(advanced = true).use {
            tap("СЕРВЕРЫ")
            // The last of the NL · AMSTERDAM matches is clicked; performScrollTo is not wrapped
            // here, so that row must sit in a scrolling parent.
            compose.onAllNodesWithText("NL · AMSTERDAM").onLast().performScrollTo().performClick()
            compose.waitUntil(15_000) { ShadowLooper.idleMainLooper(); app.store.nodeId == "nl-ams" }
            tap("ГЛАВНАЯ")
            waitText("NL · AMSTERDAM")
        }
    }

    @Test fun favouriteStaysAfterRestart() {
        start(advanced = true).use {
            tap("СЕРВЕРЫ")
            // The first toggle on the servers page is the DE · FRANKFURT favourite, as the set
            // check below confirms.
            compose.onAllNodes(isToggleable()).onFirst().performClick()
            assertEquals(setOf("de-fra"), app.store.favorites)
        }
        // A second launch on the same store: favorites must have kept de-fra after the first
        // activity was closed.
        start(advanced = true).use {
            tap("СЕРВЕРЫ")
            tap("ИЗБРАННЫЕ")
            waitText("DE · FRANKFURT")
            // ИЗБРАННЫЕ leaves only the favourite rows, so no NL row is composed.
            assertEquals(0, compose.onAllNodesWithText("NL · AMSTERDAM").fetchSemanticsNodes().size)
            compose.onNode(isToggleable()).assertIsOn()
        }
    }

    @Test fun splitSwitchSitesAndAppReachStore() {
        val pkg = "org.example.browser"
        // Installs one package that asks for INTERNET with the permission granted and carries the
        // label Browser, which is the text the split page later lists and the test taps.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = pkg
            requestedPermissions = arrayOf(Manifest.permission.INTERNET)
            requestedPermissionsFlags = intArrayOf(PackageInfo.REQUESTED_PERMISSION_GRANTED)
            applicationInfo = ApplicationInfo().apply { packageName = pkg; enabled = true; nonLocalizedLabel = "Browser" }
        })
        start().use {
            tap("ТУННЕЛЬ")
            // onNode needs exactly one match, so the tunnel page must show a single toggle, the
            // split switch.
            compose.onNode(isToggleable()).performClick()
            // The comma-separated entries are stored as a set of two names, without the space
            // after the comma.
            compose.onAllNodes(hasSetTextAction()).onFirst().performTextInput("a.example, b.example")
            scrollToText("Browser")
            tap("Browser")
            compose.waitForIdle()
            assertEquals(true, app.store.splitEnabled)
            assertEquals(setOf("a.example", "b.example"), app.store.splitDomains)
            assertEquals(setOf(pkg), app.store.splitApplications)
        }
    }

    @Test fun languageSwitchChangesTexts() {
        start().use {
            tap("ПРОФИЛЬ")
            tap("ЯЗЫК")
            tap("🇬🇧 English")
            // Both the page title and the dock label must now come out in English.
            waitText("LANGUAGE")
            waitText("PROFILE")
            assertEquals("en", app.store.lang)
        }
    }

    @Test fun signOutReturnsToLoginAndSignsInAgain() {
        start().use {
            tap("ПРОФИЛЬ")
            tap("ВЫЙТИ ИЗ АККАУНТА")
            waitText("АКТИВИРОВАТЬ")
            assertFalse(app.store.loggedIn)
            // Home is composed again in the same window, with the activity's view model already there.
            compose.onNode(hasSetTextAction()).performTextInput(PanelServer.KEY)
            tap("АКТИВИРОВАТЬ")
            // ГЛАВНАЯ appears once sign-in has succeeded; tapping it opens home, where the node
            // row must show again.
            waitText("ГЛАВНАЯ")
            tap("ГЛАВНАЯ")
            waitText("DE · FRANKFURT")
            assertEquals(PanelServer.KEY, app.store.key)
        }
    }

    @Test fun consoleShowsLoggedLineAndClearsIt() {
        start().use {
            // Logged before the console is opened, so the page must list a line that is already in
            // Dbg's log.
            Dbg.log("test", "console marker")
            tap("ПРОФИЛЬ")
            tap("КОНСОЛЬ")
            scrollToText("console marker")
            tap("ОЧИСТИТЬ")
            // Matches by substring, like scrollToText, and ends once no node contains the marker.
            compose.waitUntil(5_000) { compose.onAllNodesWithText("console marker", true).fetchSemanticsNodes().isEmpty() }
        }
    }
}
