package ru.welteria.vpn

import android.os.Handler
import androidx.compose.ui.platform.AndroidUiDispatcher
import kotlin.coroutines.ContinuationInterceptor
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import ru.welteria.vpn.stub.PanelServer

/** Base for Robolectric tests: one panel stand-in per class, its url in "panel.url" before PixelApp starts. */
@RunWith(RobolectricTestRunner::class)
abstract class PanelTest {
    /**
     * Outermost, before each test: Compose's main dispatcher runs its queue once. Robolectric empties the main
     * looper between tests; when a background thread's state write (Dbg's log, as the last requests end) has just
     * queued the dispatcher's callback there, the dispatcher stays marked as scheduled and never posts again, so
     * snapshot changes are never applied and Compose never gets idle.
     */
    @get:Rule(order = Int.MIN_VALUE) val runUiDispatcher = TestRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                // The dispatcher is the context's own interceptor element; its private fields are
                // read by reflection, so a rename inside Compose fails every test here with
                // NoSuchFieldException.
                val ui = AndroidUiDispatcher.Main[ContinuationInterceptor]!!
                fun field(name: String) = ui.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(ui)
                (field("handler") as Handler).post(field("dispatchCallback") as Runnable)
                base.evaluate()
            }
        }
    }

    companion object {
        /**
         * Shared by every test of the class; only valid between startPanel and stopPanel.
         */
        lateinit var panel: PanelServer

        /**
         * Runs once per class, before Robolectric creates PixelApp for the first test, which reads
         * "panel.url".
         */
        @BeforeClass @JvmStatic fun startPanel() {
            panel = PanelServer().start()
            System.setProperty("panel.url", panel.url)
        }

        @AfterClass @JvmStatic fun stopPanel() {
            panel.close()
            // Cleared so a later class never reaches this closed server; each class sets its own
            // url.
            System.clearProperty("panel.url")
        }
    }
}
