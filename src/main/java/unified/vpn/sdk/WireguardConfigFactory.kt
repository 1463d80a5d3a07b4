/*
 * Turns a server's connect response into a wireguard Config, and that Config into tunnel
 * parameters. buildWireguardConfig builds one interface from the internal IP, the local key pair
 * and the resolved DNS servers, plus one peer that routes all IPv4 traffic to the server endpoint.
 * buildVpnParams copies that interface's DNS servers and addresses into VpnTunParams, then appends
 * the session's own DNS servers and routes.
 */
package unified.vpn.sdk

import com.wireguard.config.BadConfigException
import com.wireguard.config.Config
import com.wireguard.config.InetEndpoint
import com.wireguard.config.InetNetwork
import com.wireguard.config.Interface
import com.wireguard.config.ParseException
import com.wireguard.config.Peer
import com.wireguard.crypto.Key
import com.wireguard.crypto.KeyFormatException
import com.wireguard.crypto.KeyPair
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.LinkedList
import java.util.Locale

internal class WireguardConfigFactory {
    @Throws(
        ParseException::class,
        UnknownHostException::class,
        BadConfigException::class,
        KeyFormatException::class
    )
    fun buildWireguardConfig(
        connectConfig: WireguardConnectConfig,
        pair: KeyPair
    ): Config {
        val inetEndpoint = InetEndpoint.parse(
            String.format(
                Locale.ENGLISH, "%s:%d", connectConfig.connectAddress, connectConfig.connectPort
            )
        )

        val dnsList = LinkedList<InetAddress>()
        for (item in connectConfig.dnsServers) {
            // getByName also accepts hostnames and may do a lookup for them; an entry that cannot
            // be resolved throws UnknownHostException and aborts the whole build.
            dnsList.add(InetAddress.getByName(item))
        }
        // Single peer that receives all traffic
        return Config.Builder()
            .setInterface(
                Interface.Builder()
                    .addAddress(InetNetwork.parse(connectConfig.internalIp))
                    .setKeyPair(pair)
                    .addDnsServers(dnsList)
                    .build()
            )
            .addPeer(
                Peer.Builder()
                    .addAllowedIp(InetNetwork.parse("0.0.0.0/0"))
                    .setPersistentKeepalive(connectConfig.keepAliveSeconds)
                    .setPublicKey(Key.fromBase64(connectConfig.serverPublicKey))
                    .setEndpoint(inetEndpoint)
                    .build()
            )
            .build()
    }

    /**
     * Config-derived DNS servers and addresses are added first, then the session's dns1, dns2 and
     * routes. No route is added from the config's allowed IPs, so tunnel routing comes only from
     * vpnParams.routes.
     */
    fun buildVpnParams(
        credentials: VpnServiceCredentials,
        wireguardConfig: Config,
        rawParamsFactory: VpnTunFactory
    ): VpnTunParams {
        val vpnTunParams = rawParamsFactory.createVpnTunParams(credentials)
        // MTU is fixed at 1500 and is not taken from the wireguard config.
        vpnTunParams.setMtu(1500)
        WireguardTransport.LOGGER.debug("mtu set: %s", 1500)
        for (dnsServer in wireguardConfig.`interface`.dnsServers) {
            val nameServer = dnsServer.hostAddress
            // A server whose hostAddress is null is left out of the tunnel DNS but is still
            // logged.
            if (nameServer != null) {
                vpnTunParams.addDnsServer(nameServer)
            }
            WireguardTransport.LOGGER.debug("dns server added: %s", dnsServer.hostAddress)
        }
        for (address in wireguardConfig.`interface`.addresses) {
            vpnTunParams.addAddress(address.address, address.mask)
            WireguardTransport.LOGGER.debug("address added: %s:%s", address.address, address.mask)
        }

        val vpnParams = credentials.vpnParams
        vpnTunParams.addDnsServer(vpnParams.dns1)
        vpnTunParams.addDnsServer(vpnParams.dns2)
        for (route in vpnParams.routes) {
            vpnTunParams.addRoute(route.route, route.mask)
        }
        vpnTunParams.setConfigureIntent(null)
        return vpnTunParams
    }
}
