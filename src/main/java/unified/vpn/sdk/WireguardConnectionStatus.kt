/*
 * Status reported for a WireGuard connection; it copies both IP info lists, so later changes by
 * the caller don't show here.
 */
package unified.vpn.sdk

internal class WireguardConnectionStatus(
    successInfo: List<IpsInfo>,
    failInfo: List<IpsInfo>,
    override val transportName: String,
    override val sessionId: String,
    override val version: String
) : ConnectionStatus {
    override val successInfo = successInfo.toList()
    override val failInfo = failInfo.toList()
}
