/*
 * Starts MainActivity through createAndroidComposeRule, with an outer rule preparing the store
 * before the activity exists, then checks the boot's timing and key sign-in on the login page. The
 * boot tests turn automatic clock advancing off to place the boot's end between 5 000 and 6 000
 * ms; the sign-in tests step past it and wait up to 15 s for the panel's answer.
 */
package ru.welteria.vpn.ui

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runners.model.Statement
import ru.welteria.vpn.MainActivity
import ru.welteria.vpn.PanelTest
import ru.welteria.vpn.PixelApp
import ru.welteria.vpn.stub.PanelServer

/** Boot and key login through MainActivity against the panel stand-in, signed out, classic theme. */
class TtyLoginTest : PanelTest() {
    private val compose = createAndroidComposeRule<MainActivity>()

    // The store is set before the activity starts: classic theme (its boot is TtyBoot), sound question answered.
    @get:Rule val rules: RuleChain = RuleChain.outerRule { base, _ ->
        object : Statement() {
            // The store is written before base.evaluate(), and the compose rule sits inside the
            // chain, so the write happens before the activity is created.
            override fun evaluate() {
                PixelApp.instance.store.run { migrateThemes601(); theme = ""; soundAsked = true }
                base.evaluate()
            }
        }
    }.around(compose)

    private fun text(s: String) = compose.onNodeWithText(s)
    private fun waitText(s: String) =
        compose.waitUntil(15_000) { compose.onAllNodesWithText(s).fetchSemanticsNodes().isNotEmpty() }

    @Test fun bootEndsByItselfOnKeyLogin() {
        // With autoAdvance off, the clock moves only by the explicit steps, which pin the boot's
        // end between 5 000 and 6 000 ms.
        compose.mainClock.autoAdvance = false
        compose.mainClock.advanceTimeBy(5_000)
        text("[ТАП] ПРОПУСТИТЬ").assertExists()
        compose.mainClock.advanceTimeBy(1_000)
        text("[ КЛЮЧ ДОСТУПА ]").assertExists()
        text("[ТАП] ПРОПУСТИТЬ").assertDoesNotExist()
    }

    @Test fun tapSkipsBoot() {
        compose.mainClock.autoAdvance = false
        text("[ТАП] ПРОПУСТИТЬ").performClick()
        // A single frame after the tap is enough for the key page to show.
        compose.mainClock.advanceTimeByFrame()
        text("[ КЛЮЧ ДОСТУПА ]").assertExists()
    }

    @Test fun keySignInReachesHome() {
        compose.mainClock.advanceTimeBy(6_000)
        compose.onNode(hasSetTextAction()).performTextInput(PanelServer.KEY)
        text("АКТИВИРОВАТЬ").performClick()
        waitText("ГЛАВНАЯ")
        assertEquals(PanelServer.KEY, PixelApp.instance.store.key)
    }

    @Test fun emptyOrMalformedKeyShowsErrorAndStays() {
        compose.mainClock.advanceTimeBy(6_000)
        // Both the empty key and the key one character short must give the same 40-character
        // message and leave the user signed out.
        for (typed in listOf("", PanelServer.KEY.dropLast(1))) {
            compose.onNode(hasSetTextAction()).performTextInput(typed)
            text("АКТИВИРОВАТЬ").performClick()
            // busy drops once the attempt has finished, so the checks below see its outcome.
            compose.waitUntil(15_000) { !compose.activity.busy }
            text("Ключ состоит из 40 символов 0-9 A-F").assertExists()
            text("[ КЛЮЧ ДОСТУПА ]").assertExists()
            assertFalse(compose.activity.loggedIn)
        }
    }
}
