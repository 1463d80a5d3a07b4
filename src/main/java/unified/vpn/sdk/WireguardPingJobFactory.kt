/*
 * createPingJob builds a WireguardPingJob, reordering the arguments to match its constructor.
 * Subclasses decide in startPingJob how a ping job is started using a Context, and return it as a
 * PingJob.
 */
package unified.vpn.sdk

import android.content.Context

internal abstract class WireguardPingJobFactory {
    fun createPingJob(
        wireguardDataSource: WireguardDataSource,
        credentials: VpnServiceCredentials,
        connectResponse: WireguardConnectConfig,
        stateListener: VpnStateListener,
    ): WireguardPingJob {
        // The constructor takes credentials first, so the order differs from this method's
        // parameters.
        return WireguardPingJob(credentials, connectResponse, wireguardDataSource, stateListener)
    }

    abstract fun startPingJob(
        context: Context,
        wireguardDataSource: WireguardDataSource,
        credentials: VpnServiceCredentials,
        connectResponse: WireguardConnectConfig,
        stateListener: VpnStateListener,
    ): PingJob
}
