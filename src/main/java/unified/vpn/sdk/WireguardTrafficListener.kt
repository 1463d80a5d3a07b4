/*
 * Forwards each traffic update unchanged to the transport it wraps.
 */
package unified.vpn.sdk

internal class WireguardTrafficListener(private val transport: VpnTransport) : TrafficListener {
    override fun onTrafficUpdate(bytesTx: Long, bytesRx: Long) {
        transport.notifyTrafficUpdate(bytesTx, bytesRx)
    }
}
