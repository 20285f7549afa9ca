package ru.welteria.vpn.vpn

import kotlinx.coroutines.runBlocking
import org.amnezia.awg.backend.GoBackend
import org.amnezia.awg.backend.Tunnel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowVpnService
import java.math.BigInteger
import java.net.InetAddress

/** Split tunnelling: the backend gets exactly the default route minus the chosen site, and the chosen apps excluded. */
@RunWith(RobolectricTestRunner::class)
class SplitTunnelTest {
    /**
     * 43 'A' characters followed by '=' decode to 32 bytes, the length the config parser's key
     * check accepts.
     */
    private val key = "A".repeat(43) + "="
    private val config = """
        [Interface]
        PrivateKey = $key
        Address = 10.8.0.3/32

        [Peer]
        PublicKey = $key
        Endpoint = 127.0.0.1:51820
        AllowedIPs = 0.0.0.0/0, ::/0, 10.8.0.0/24
    """.trimIndent()

    /**
     * Reads the address bytes as an unsigned number, so IPv4 addresses xor and shift as 32-bit
     * values.
     */
    private fun num(ip: String) = BigInteger(1, InetAddress.getByName(ip).address)

    @Test fun siteIsCutOutOfDefaultRouteAndAppIsExcluded() = runBlocking {
        ShadowVpnService.setPrepareResult(null) // VPN consent given
        val tunnel = TunnelManager(RuntimeEnvironment.getApplication())
        tunnel.connect(config, true, setOf("https://www.10.20.30.40/path"), setOf(" org.example.browser "))
        assertEquals(null, tunnel.error.value)
        assertEquals(Tunnel.State.UP, tunnel.state.value)
        val got = GoBackend.running!!
        assertEquals(setOf("org.example.browser"), got.`interface`.excludedApplications)
        val allowed = got.peers.single().allowedIps
        assertTrue("::/0" in allowed && "10.8.0.0/24" in allowed)
        val site = num("10.20.30.40")
        val v4 = (allowed - "10.8.0.0/24").filter { '.' in it }.map { num(it.substringBefore('/')) to it.substringAfter('/').toInt() }
        v4.forEach { (net, p) -> assertTrue("$net/$p holds the site", site.xor(net).shiftRight(32 - p) != BigInteger.ZERO) }
        // Disjoint blocks of a binary split that miss the site and add up to 2^32 - 1 addresses are its exact complement.
        assertEquals(BigInteger.ONE.shiftLeft(32) - BigInteger.ONE, v4.sumOf { (_, p) -> BigInteger.ONE.shiftLeft(32 - p) })
        tunnel.disconnect()
        // Disconnecting clears the backend's running config.
        assertEquals(null, GoBackend.running)
    }
}
