/*
 * Runs the whole host flow once and prints each step. It loads credentials for "us", starts the
 * transport with WireGuard settings added to the custom params, and reads its status. It then
 * writes bytes into the tun file to see the traffic count and prints the last WireGuard config.
 * Finally it makes the server drop its sessions and waits until a reconnect yields a new session
 * id before stopping. The reconnect path runs from the transport's vpnError through
 * WireguardExceptionHandler to a ReconnectManager that stops and restarts the same transport with
 * the same credentials.
 */
package unified.vpn.sdk

import android.os.Bundle
import com.google.gson.JsonParser
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.Duration

/**
 * The start: the host's part around the module, from registration to stop, against the partner
 * API server stand-in. Run it with `mvn -q test -Dtest=WireguardHostExample`.
 */
@RunWith(RobolectricTestRunner::class)
class WireguardHostExample {

    @Test
    fun run() = HostCore().use { host ->
        val config = WireTransportConfig.create()
        val loaded = runBlocking { host.credentialsSource(config).load("us", ConnectionAttemptId(), host.startExtras("us")) }.getOrThrow()
        println("credentials loaded, servers: ${JsonParser.parseString(loaded.config).asJsonObject["servers"]}")

        val transport = host.transport(config)
        // A copy, so that putAll leaves the loaded response's own custom params unchanged.
        val customParams = Bundle(loaded.customParams)
        customParams.putAll(WireguardTransport.buildWireguardParams(WireguardSettings(1)))
        val credentials = VpnServiceCredentials(loaded.config, customParams, loaded.vpnParams)
        val arguments = VpnStartArguments("us")
        val exceptionHandler = WireguardExceptionHandler(3)
        // Counts the handled errors and serves as the attempt number. With a limit of 3, attempts
        // 0 to 2 are accepted and the fourth error is refused.
        var attempt = 0
        // ReconnectManager posts the restart with a delay on the main looper, so it runs only
        // while the looper is advanced, as runUntil does.
        exceptionHandler.reconnectManager = ReconnectManager { args, reason ->
            println("reconnect scheduled by WireguardExceptionHandler ($reason): starting ${args.virtualLocation} again")
            transport.onStopVpn()
            transport.onStartVpn(credentials)
        }
        transport.stateListener = object : VpnStateListener {
            override fun vpnStateChanged(vpnState: VpnState) = println("state: $vpnState")

            override fun vpnError(e: VpnException) {
                println("vpn error: ${e.message}")
                // The state passed is always IDLE, whatever the transport is actually in.
                if (exceptionHandler.canHandleException(arguments, credentials, e, VpnState.IDLE, attempt)) {
                    exceptionHandler.handleException(arguments, credentials, e, attempt++)
                }
            }
        }

        transport.onStartVpn(credentials)
        val status = transport.connectionStatus
        println("status: session ${status.sessionId}, version ${status.version}, connected to ${status.successInfo}")
        // Writing to the tun file stands for outgoing traffic. The 2 s idle lets the traffic
        // listener report it.
        host.tunFactory.tunFile.appendBytes(ByteArray(4096))
        host.idle(Duration.ofSeconds(2))
        println("traffic: tx ${host.bytesTx} bytes")
        // Bundle operation 1 answers the transport's last config under "extra:last:config".
        println("last config:\n" + transport.performBundleOperation(1, Bundle()).getString("extra:last:config"))

        println("the server drops its sessions")
        host.server.dropSessions()
        // The loop advances the looper so that the ping can hit the dropped session, the error can
        // schedule a reconnect, and the delayed restart can run.
        host.runUntil { transport.connectionStatus.sessionId != status.sessionId }
        transport.onStopVpn()
        println("stopped")
    }
}
