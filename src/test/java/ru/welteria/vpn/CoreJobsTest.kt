package ru.welteria.vpn

import android.content.Intent
import android.os.Environment
import org.amnezia.awg.backend.GoBackend
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowVpnService
import ru.welteria.vpn.data.Dbg
import ru.welteria.vpn.stub.PanelServer
import ru.welteria.vpn.ui.UpdateStage
import java.io.File

/** The core jobs through MainActivity's own methods against the panel stand-in. */
class CoreJobsTest : PanelTest() {
    private val app get() = PixelApp.instance
    private val store get() = app.store

    /**
     * Starts MainActivity as the app does: classic theme, sound question answered, optionally a saved key.
     * Frames are paused, so the looper runs the activity's coroutines without the screen's endless animations;
     * the system's VPN consent counts as given.
     */
    private fun start(key: String? = null): MainActivity {
        ShadowChoreographer.setPaused(true)
        ShadowVpnService.setPrepareResult(null)
        store.run { migrateThemes601(); theme = ""; soundAsked = true; if (key != null) this.key = key }
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun signedIn() = start(PanelServer.KEY).also { a -> until { a.ready && !a.loading } }

    /** Runs the main looper (the IO calls resume there) until [cond] holds; the clock stays put. */
    private fun until(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!cond()) {
            assertTrue("timed out; log:\n" + Dbg.text().takeLast(2000), System.currentTimeMillis() < end)
            ShadowLooper.idleMainLooper()
            Thread.sleep(10)
        }
    }

    @Test fun signInWithGoodKeyLoadsSubscriptionNodesAndConfig() {
        val a = start()
        // Typed without the prefix and in lower case: the key is saved canonically.
        a.signIn(PanelServer.KEY.removePrefix("NFVPN-").replace("-", "").lowercase())
        until { a.ready && !a.loading }
        assertTrue(a.loggedIn)
        assertEquals(PanelServer.KEY, store.key)
        assertEquals("Годовой", a.sub?.plan)
        assertEquals(listOf("de-fra", "nl-ams"), a.nodes.map { it.id })
        assertEquals("de-fra", a.currentNodeId)
        assertEquals("DE · Frankfurt", a.nodeTitle)
        assertTrue(a.address.startsWith("10.8.0."))
    }

    @Test fun malformedKeyIsRefusedBeforeAnyRequestAndUnknownKeyShowsServerError() {
        val a = start()
        Dbg.clear()
        a.signIn("NFVPN-12345")
        until { !a.busy }
        assertEquals("Ключ состоит из 40 символов 0-9 A-F", a.error)
        assertFalse(Dbg.text().contains("/client/status"))
        a.signIn("1".repeat(40))
        until { !a.busy }
        assertEquals("Ключ не найден", a.error)
        assertFalse(a.loggedIn)
        assertNull(store.key)
    }

    @Test fun signOutDropsTunnelAndKeyButKeepsDevice() {
        val a = signedIn()
        val device = store.deviceId
        a.togglePower()
        until { app.tunnel.connected && !a.busy }
        a.signOut()
        until { !a.loggedIn }
        assertFalse(app.tunnel.connected)
        assertNull(GoBackend.running)
        assertNull(store.key)
        assertEquals(device, store.deviceId)
        assertTrue(a.nodes.isEmpty() && a.nick.isEmpty() && a.sub == null)
    }

    @Test fun refreshMapsInactiveSubscriptionAndDeviceLimit() {
        val a = signedIn()
        assertTrue(store.config!!.contains("Endpoint = 127.0.0.1:51820"))
        store.key = PanelServer.INACTIVE_KEY
        a.refresh(true)
        until { !a.loading }
        assertFalse(a.ready)
        assertEquals("Доступ закрыт. Ключ бесплатный: возьмите его в боте", a.error)
        // The limit of one device is taken by another one: activation answers 409 with no text.
        store.key = PanelServer.FULL_KEY
        a.refresh(true)
        until { !a.loading }
        assertEquals("Лимит устройств исчерпан, сбросьте их в боте", a.error)
    }

    @Test fun selectNodeReactivatesAndReconnects() {
        val a = signedIn()
        a.togglePower()
        until { app.tunnel.connected && !a.busy }
        a.selectNode("nl-ams")
        until { !a.busy }
        assertNull(a.error)
        assertEquals("nl-ams", a.currentNodeId)
        assertEquals("nl-ams", store.nodeId)
        assertEquals("NL · Amsterdam", a.nodeTitle)
        assertTrue(app.tunnel.connected)
        assertEquals("127.0.0.1:51821", GoBackend.running!!.peers.single().endpoint)
    }

    @Test fun connectAndDisconnectWithSplitBySiteAndApp() {
        val a = signedIn()
        a.togglePower()
        until { app.tunnel.connected && !a.busy }
        assertEquals(listOf("0.0.0.0/0", "::/0"), GoBackend.running!!.peers.single().allowedIps)
        a.togglePower()
        until { !app.tunnel.connected && !a.busy }
        assertNull(GoBackend.running)
        // The split settings as the home screen's callbacks keep them.
        a.splitEnabled = true
        store.splitDomains = setOf("https://10.20.30.40/")
        a.splitApplications = setOf("org.example.browser")
        a.togglePower()
        until { app.tunnel.connected && !a.busy }
        val config = GoBackend.running!!
        assertEquals(setOf("org.example.browser"), config.`interface`.excludedApplications)
        val allowed = config.peers.single().allowedIps
        assertFalse("0.0.0.0/0" in allowed)
        assertTrue("::/0" in allowed && "128.0.0.0/1" in allowed && "10.20.30.41/32" in allowed)
        assertFalse(allowed.any { it.startsWith("10.20.30.40/") })
        a.togglePower()
        until { !app.tunnel.connected && !a.busy }
        assertNull(GoBackend.running)
    }

    private fun started(a: MainActivity) = generateSequence { shadowOf(a).nextStartedActivity }.toList()

    private fun download(a: MainActivity) {
        until { a.updateUi != null }
        assertEquals(UpdateStage.OFFER, a.updateUi!!.stage)
        a.startUpdate()
        until { a.updateUi!!.stage == UpdateStage.INSTALL || a.updateUi!!.stage == UpdateStage.FAILED }
    }

    @Test fun updateOfferDownloadVerifyInstall() {
        val a = start()
        download(a)
        val ui = a.updateUi!!
        assertEquals(UpdateStage.INSTALL, ui.stage)
        assertEquals("6.3.0", ui.version)
        assertEquals(panel.release!!.apk.size.toLong(), ui.received)
        assertEquals(ui.total, ui.received)
        val file = File(a.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "vpn-6.3.0.apk")
        assertArrayEquals(panel.release!!.apk, file.readBytes())
        val install = started(a).single { it.action == Intent.ACTION_VIEW }
        assertEquals("application/vnd.android.package-archive", install.type)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test fun checksumMismatchEndsInFailedAndDeletesFile() {
        val good = panel.release!!
        panel.release = PanelServer.Release("6.3.1", 59, good.apk, sha256 = "0".repeat(64))
        try {
            val a = start()
            download(a)
            assertEquals(UpdateStage.FAILED, a.updateUi!!.stage)
            assertEquals("Контрольная сумма не совпала", a.updateUi!!.message)
            assertFalse(File(a.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "vpn-6.3.1.apk").exists())
            assertTrue(started(a).none { it.action == Intent.ACTION_VIEW })
        } finally {
            panel.release = good
        }
    }
}
