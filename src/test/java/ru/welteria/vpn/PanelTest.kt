package ru.welteria.vpn

import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.welteria.vpn.stub.PanelServer

/** Base for Robolectric tests: one panel stand-in per class, its url in "panel.url" before PixelApp starts. */
@RunWith(RobolectricTestRunner::class)
abstract class PanelTest {
    companion object {
        lateinit var panel: PanelServer

        @BeforeClass @JvmStatic fun startPanel() {
            panel = PanelServer().start()
            System.setProperty("panel.url", panel.url)
        }

        @AfterClass @JvmStatic fun stopPanel() {
            panel.close()
            System.clearProperty("panel.url")
        }
    }
}
