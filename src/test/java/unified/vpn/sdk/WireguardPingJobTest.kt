/*
 * Checks the transport's periodic update ping and WireguardExceptionHandler. The first test waits
 * for two updates spaced at least DEFAULT_PING_GAP seconds of looper time apart. It then drops the
 * server's sessions, expecting exactly one missing-exit-node error plus fail info, and closes the
 * server so later ping failures are only logged. The second test checks which errors the handler
 * accepts under its limit of 3, that the limit survives a Parcel round trip, and that the
 * reconnect is scheduled 2 s later with reason a_error.
 */
package unified.vpn.sdk

import android.os.Parcel
import android.os.SystemClock
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class WireguardPingJobTest {
    private val host = HostCore()

    @After
    fun close() = host.close()

    @Test
    fun pingsTheSessionAndReportsItsLoss() {
        val transport = host.transport()
        val started = SystemClock.uptimeMillis()
        transport.onStartVpn(host.credentials(host.config(host.server.address)))
        val sessionId = transport.connectionStatus.sessionId
        // Two separate waits, so the count must pass through 1 before reaching 2 and the second
        // ping is confirmed to come after the first.
        host.runUntil { host.server.updates(sessionId) == 1 }
        host.runUntil { host.server.updates(sessionId) == 2 }
        // DEFAULT_PING_GAP is in seconds, so it is scaled to milliseconds here. Uptime grows
        // through the looper idling that runUntil does.
        assertTrue(SystemClock.uptimeMillis() - started >= WireguardTransport.DEFAULT_PING_GAP * 1000L)

        host.server.dropSessions()
        host.runUntil { host.errors.isNotEmpty() }
        // single() fails if the dropped session was reported more than once.
        val error = host.errors.single() as WireguardTransportException
        assertEquals(WireguardTransportException.WIREGUARD_FORBIDDEN_EXIT_NODE_MISSING, error.code)
        assertEquals(listOf(IpsInfo(host.server.address, listOf("127.0.0.1"))), transport.connectionStatus.failInfo)

        host.server.close()
        // With the server closed, pings fail as requests rather than with a 403, and the job logs
        // these without reporting them, so the error count stays at one.
        host.runUntil { ShadowLog.getLogsForTag("WireguardPingJob").any { it.msg == "unknown ping error, skip" } }
        assertEquals(1, host.errors.size)
        transport.onStopVpn()
    }

    @Test
    fun exceptionHandlerReconnectsOnWireguardErrorsWithinItsLimit() {
        val arguments = VpnStartArguments("us")
        val handler = WireguardExceptionHandler(3)
        // A local extension that fixes the start arguments and the IDLE state, leaving only the
        // exception and attempt number to vary.
        fun WireguardExceptionHandler.accepts(e: VpnException, attempt: Int) =
            canHandleException(arguments, null, e, VpnState.IDLE, attempt)
        for (code in listOf(
            WireguardTransportException.WIREGUARD_CONNECT_ERROR,
            WireguardTransportException.WIREGUARD_CONNECTION_BROKEN,
            WireguardTransportException.WIREGUARD_FORBIDDEN_EXIT_NODE_MISSING
        )) {
            // Attempt 2 is under the limit of 3 for each of the three WireGuard codes.
            assertTrue(handler.accepts(WireguardTransportException(code, null), 2))
        }
        val broken = WireguardTransportException(WireguardTransportException.WIREGUARD_CONNECTION_BROKEN, null)
        // Attempt 3 equals the limit and is refused, as in the base class's attemptNumber < limit
        // check.
        assertFalse(handler.accepts(broken, 3))
        // A plain VpnException is refused even at attempt 0, so the handler also checks the
        // exception's type.
        assertFalse(handler.accepts(VpnException("other", null), 0))

        val parcel = Parcel.obtain()
        handler.writeToParcel(parcel, 0)
        // The parcel is rewound before reading; otherwise createFromParcel would start reading
        // after the written limit.
        parcel.setDataPosition(0)
        val restored = WireguardExceptionHandler.CREATOR.createFromParcel(parcel)
        assertTrue(restored.accepts(broken, 2))
        assertFalse(restored.accepts(broken, 3))

        val starts = mutableListOf<String>()
        restored.reconnectManager = ReconnectManager { args, reason -> starts.add("${args.virtualLocation} $reason") }
        restored.handleException(arguments, null, broken, 1)
        // Nothing starts after 1999 ms and the start happens at 2000 ms, which pins the reconnect
        // delay to exactly 2 s.
        host.idle(Duration.ofMillis(1999))
        assertEquals(listOf<String>(), starts)
        host.idle(Duration.ofMillis(1))
        assertEquals(listOf("us a_error"), starts)
    }
}
