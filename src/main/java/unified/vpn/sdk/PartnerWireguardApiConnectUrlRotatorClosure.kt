/*
 * Supplies a fixed URL list as domains for a round-robin rotator.
 */
package unified.vpn.sdk

internal class PartnerWireguardApiConnectUrlRotatorClosure(urls: List<String>) : RoundRobinUrlRotator.DomainSource {
    override val domains: List<String> = urls
}
