/*
 * Builds a WireguardTransport for the given context, with a new BinaryApi and one
 * WireguardDataSource passed to both the transport and its session factory, so the two share a
 * data source.
 */
package unified.vpn.sdk

import android.content.Context

class WireguardTransportFactory : TransportFactory {
    override fun create(
        context: Context,
        vpnTunFactory: VpnTunFactory,
        transportErrorCollector: TransportErrorCollector
    ): VpnTransport {
        val dataSource = WireguardDataSource(WireguardApiProviderDelegate(context))
        return WireguardTransport(
            context,
            dataSource,
            WireguardSessionFactory(BinaryApi(), dataSource),
            WireguardConfigFactory(),
            WireguardPingJobFactoryProvider(),
            vpnTunFactory,
            transportErrorCollector
        )
    }
}
