/*
 * Builds the transport configuration that pairs the Wireguard transport id with class specs for
 * its transport factory and credentials source.
 */
package unified.vpn.sdk

import com.anchorfree.toolkit.clz.ClassSpec

internal object WireTransportConfig {

	@JvmStatic
	fun create(): TransportConfig {
		val transportFactorySpec = ClassSpec.createClassSpec(WireguardTransportFactory::class.java)
		val credentialsSourceSpec = ClassSpec.createClassSpec(WireguardCredentialsSource::class.java)
		return TransportConfig(WireguardTransport.TRANSPORT_ID, transportFactorySpec, credentialsSourceSpec)
	}
}
