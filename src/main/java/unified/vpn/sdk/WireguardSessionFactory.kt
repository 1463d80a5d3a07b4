/*
 * Builds WireguardSession objects. Every session gets the BinaryApi and WireguardDataSource the
 * factory was built with, and all other values come from create's arguments.
 */
package unified.vpn.sdk

import android.os.ParcelFileDescriptor
import com.wireguard.config.Config

class WireguardSessionFactory internal constructor(
    private val binaryApi: BinaryApi,
    private val dataSource: WireguardDataSource
) {

    fun create(
        connectConfig: WireguardConnectConfig,
        wireguardConfig: Config,
        credentials: VpnServiceCredentials,
        wireguardSettings: WireguardSettings,
        pingJob: PingJob,
        tunnelFileDescriptor: ParcelFileDescriptor,
        vpnStateListener: VpnStateListener,
        trafficListener: TrafficListener
    ): WireguardSession {
        // The arguments are passed by position, so this order must follow the session constructor,
        // where settings comes third and binaryApi comes before the descriptor.
        return WireguardSession(
            connectConfig,
            wireguardConfig,
            wireguardSettings,
            credentials,
            dataSource,
            pingJob,
            binaryApi,
            tunnelFileDescriptor,
            trafficListener,
            vpnStateListener
        )
    }
}
