/*
 * VPN error carrying a numeric code that also forms its message, so code 1002 gives "wireguard
 * transport error 1002".
 */
package unified.vpn.sdk

class WireguardTransportException(val code: Int, cause: Throwable?) :
    VpnException("wireguard transport error $code", cause) {

    companion object {
        const val WIREGUARD_CONNECT_ERROR = 1001
        const val WIREGUARD_CONNECTION_BROKEN = 1002
        const val WIREGUARD_FORBIDDEN_EXIT_NODE_MISSING = 1003
    }
}
