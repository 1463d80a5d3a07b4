/*
 * Runs one WireGuard tunnel session. start hands the tunnel descriptor and config to BinaryApi,
 * launches a coroutine in the class's own main scope that feeds BinaryApi traffic counters to the
 * TrafficListener, and reports CONNECTED. stop asks BinaryApi to stop; only if that returns true
 * does it cancel the ping job, tell the data source to disconnect and cancel the traffic polling.
 * The state listener is cleared at the end of stop, so nothing more is reported after it. Tunnel
 * state callbacks from BinaryApi are only logged.
 */
package unified.vpn.sdk

import android.os.ParcelFileDescriptor
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class WireguardSession internal constructor(
    private val connectResponse: WireguardConnectConfig,
    private val wireguardConfig: Config,
    private val settings: WireguardSettings,
    private val credentials: VpnServiceCredentials,
    private val api: WireguardDataSource,
    private val pingJob: PingJob,
    private val binaryApi: BinaryApi,
    tunnelFileDescriptor: ParcelFileDescriptor?,
    private val trafficListener: TrafficListener,
    vpnStateListener: VpnStateListener,
) : BinaryApi.TunnelStateListener, CoroutineScope by MainScope() {

    /**
     * Fails at construction with IllegalArgumentException when no descriptor is given, so start
     * can pass it on without a null check.
     */
    private val tunnelFileDescriptor: ParcelFileDescriptor =
        requireNotNull(tunnelFileDescriptor) { "tunnelFileDescriptor must not be null" }

    /**
     * Nullable and mutable so that stop can drop it.
     */
    private var vpnStateListener: VpnStateListener? = vpnStateListener

    private var daemonJob: Job? = null

    @JvmOverloads
    suspend fun stop(user: Boolean = true) {
        LOGGER.info("stop session: %s, called from user: %s", this, user)
        // Teardown runs only when the binary reports a successful stop, so a failed stop leaves
        // pinging and traffic polling running.
        if (binaryApi.stop()) {
            pingJob.cancel()
            api.disconnect(
                credentials.config,
                credentials.customParams,
                connectResponse
            )
            daemonJob?.cancel()
        }
        // A stop started by the user sends no IDLE state from here.
        if (!user) {
            vpnStateListener?.vpnStateChanged(VpnState.IDLE)
        }
        vpnStateListener = null
    }

    fun start() {
        LOGGER.info("Start wireguard session: %s", this)
        // A second start is ignored, and since stop does not reset daemonJob, a stopped session
        // cannot be restarted.
        if (daemonJob != null) {
            return
        }
        // Periodically reports traffic counters until the job is cancelled.
        daemonJob = launch {
            try {
                while (isActive) {
                    val trafficStats = binaryApi.traffic
                    trafficListener.onTrafficUpdate(
                        trafficStats.bytesTx,
                        trafficStats.bytesRx
                    )
                    // The interval is in seconds, so a setting of 5 waits 5000 ms between reports.
                    delay(settings.trafficCalcIntervalSeconds * 1_000L)
                }
            } catch (ex: CancellationException) {
                LOGGER.info("Daemon job cancelled.")
            }
        }
        binaryApi.start(tunnelFileDescriptor, wireguardConfig, connectResponse.sessionId, this)
        // Resets the listener's counters before the first poll reports real values.
        trafficListener.onTrafficUpdate(0, 0)
        vpnStateListener?.vpnStateChanged(VpnState.CONNECTED)
    }

    override fun onStateChange(state: Tunnel.State) {
        LOGGER.info("onStateChange %s", state)
    }

    override fun toString(): String {
        return "WireguardSession(sessionId = ${connectResponse.sessionId})"
    }

    val version: String
        get() = binaryApi.version

    companion object {
        private val LOGGER = Logger.create("WireguardSession")
    }
}
