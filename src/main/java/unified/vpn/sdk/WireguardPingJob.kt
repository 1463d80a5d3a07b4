/*
 * Runs one session update call, used as a ping, on an IO coroutine. execute launches pingSuspend,
 * which calls WireguardDataSource.update. A WireguardTransportException is reported to the state
 * listener as a VPN error, while other errors are only logged. Any failure is wrapped and then
 * logged by execute, and onFinished runs after every attempt, so it should be set before execute.
 */
package unified.vpn.sdk

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal class WireguardPingJob(
    private val credentials: VpnServiceCredentials,
    private val response: WireguardConnectConfig,
    private val wireguardDataSource: WireguardDataSource,
    private val stateListener: VpnStateListener,
) : PingJob {

    /**
     * A no-op default, so the finally block can always call it.
     */
    private var onFinished: Runnable = Runnable {}

    fun setOnFinished(onFinished: Runnable) {
        this.onFinished = onFinished
    }

    private suspend fun pingSuspend() {
        try {
            try {
                LOGGER.info("Start session ping %s", response.toString())
                wireguardDataSource.update(
                    credentials.config,
                    credentials.customParams,
                    response
                )
                LOGGER.info("successful ping")
            } catch (pingApiError: Throwable) {
                LOGGER.error(pingApiError, "Update error")
                when (pingApiError) {
                    is WireguardTransportException -> {
                        LOGGER.warning("wireguard transport exception is thrown on ping, stop connection")
                        stateListener.vpnError(pingApiError)
                    }
                    else -> {
                        LOGGER.warning("unknown ping error, skip")
                    }
                }
                // Every failure, including one already reported to the listener, is rethrown
                // wrapped. The catch in execute logs it, so the coroutine ends without the error
                // escaping.
                throw RuntimeException(pingApiError)
            }
        } finally {
            // Runs on success and on failure alike.
            onFinished.run()
        }
    }

    /**
     * Each instance has its own IO scope. cancel stops only the stored job, not the scope.
     */
    private val scope = CoroutineScope(Dispatchers.IO)
    private var pingJob: Job? = null

    fun execute(): Job {
        val pJob = scope.launch {
            try {
                pingSuspend()
            } catch (e: Exception) {
                LOGGER.error(e, "ping error")
            }
        }
        // Only the most recently launched job is kept, so cancel affects that one.
        pingJob = pJob
        return pJob
    }

    override fun cancel() {
        LOGGER.info("Stop pinger")
        pingJob?.cancel()
    }

    companion object {
        private val LOGGER = Logger.create("WireguardPingJob")
    }
}
