/*
 * Covers WireguardTransport start and stop against the test server. A good start reports only
 * CONNECTED, builds the tun from the connect answer plus the credentials' DNS and route, and
 * reports status and the last config. It also counts bytes written into the tun file; after stop,
 * no further updates or traffic are reported. Two failing starts check that an unreachable server
 * and a failure after connect both throw WIREGUARD_CONNECT_ERROR and report the same exception to
 * the listener. In the second case the ping also ends after at most one update.
 */
package unified.vpn.sdk

import android.os.Bundle
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class WireguardTransportTest {
    private val host = HostCore()

    @After
    fun close() = host.close()

    @Test
    fun startsReportsAndStopsTheVpn() {
        val transport = host.transport()
        val customParams = WireguardTransport.buildWireguardParams(WireguardSettings(1))
        transport.onStartVpn(host.credentials(host.config(host.server.address), customParams))

        // The state list must hold exactly CONNECTED, with no intermediate or repeated states.
        assertEquals(listOf(VpnState.CONNECTED), host.states)
        val tun = host.tunFactory.params!!
        assertEquals(1500, tun.mtu)
        // The server's DNS from the connect answer comes first, followed by the two from the
        // credentials.
        assertEquals(listOf("10.7.0.1", "8.8.8.8", "8.8.4.4"), tun.dnsServers)
        assertTrue(tun.addresses.single().matches(Regex("10\\.7\\.0\\.\\d+/32")))
        assertEquals(listOf("0.0.0.0/0"), tun.routes)

        val status = transport.connectionStatus
        assertEquals("wireguard", status.transportName)
        assertEquals(WireguardGo.wgVersion(), status.version)
        assertEquals(listOf(IpsInfo(host.server.address, listOf("127.0.0.1"))), status.successInfo)
        // The check waits for the first update before reading the last config.
        host.runUntil { host.server.updates(status.sessionId) == 1 }
        val lastConfig = transport.performBundleOperation(1, Bundle()).getString("extra:last:config")!!
        assertTrue(lastConfig, lastConfig.contains("Endpoint = 127.0.0.1:51820") && lastConfig.contains("PublicKey = "))

        host.tunFactory.tunFile.appendBytes(ByteArray(1200))
        // The traffic report needs looper time to pass; 3 s covers it here.
        host.idle(Duration.ofSeconds(3))
        assertEquals(1200L, host.bytesTx)

        transport.onStopVpn()
        // Stop disconnects the session, after which the server reports 0 updates for it.
        assertEquals(0, host.server.updates(status.sessionId))
        host.tunFactory.tunFile.appendBytes(ByteArray(300))
        // Three ping gaps of looper time plus a real sleep: long enough that a ping or traffic
        // report still running after stop would have shown up.
        host.idle(Duration.ofSeconds(3 * WireguardTransport.DEFAULT_PING_GAP.toLong()))
        Thread.sleep(300)
        assertEquals(1200L, host.bytesTx)
        assertEquals(listOf<VpnException>(), host.errors)
    }

    @Test
    fun startWithoutAReachableServerFails() {
        val transport = host.transport()
        val error = assertThrows(WireguardTransportException::class.java) {
            transport.onStartVpn(host.credentials(host.config(HostCore.UNREACHABLE)))
        }
        assertEquals(WireguardTransportException.WIREGUARD_CONNECT_ERROR, error.code)
        // The thrown exception is also the one reported through vpnError, and it is the only one.
        assertEquals(listOf<VpnException>(error), host.errors)
    }

    @Test
    fun startThatFailsAfterConnectReportsItAndStopsThePing() {
        val transport = host.transport()
        // A null settings entry lets the connect succeed and the start fail afterwards.
        val customParams = Bundle().apply { putParcelable(WireguardTransport.KEY_WIREGUARD_SETTINGS, null) }
        val error = assertThrows(WireguardTransportException::class.java) {
            transport.onStartVpn(host.credentials(host.config(host.server.address), customParams))
        }
        assertEquals(WireguardTransportException.WIREGUARD_CONNECT_ERROR, error.code)
        assertEquals(listOf<VpnException>(error), host.errors)
        repeat(3) {
            host.idle(Duration.ofSeconds(WireguardTransport.DEFAULT_PING_GAP.toLong()))
            Thread.sleep(300)
        }
        // Up to one update is tolerated in case a ping ran before the failed start stopped it; any
        // more would mean the ping kept running.
        assertTrue(host.server.updates(transport.connectionStatus.sessionId) <= 1)
    }
}
