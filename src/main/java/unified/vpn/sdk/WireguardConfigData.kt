/*
 * Wireguard credentials serialized by Gson: username, password, token and server list, each under
 * a fixed JSON key.
 */
package unified.vpn.sdk

import com.google.gson.annotations.SerializedName

internal class WireguardConfigData(
    @SerializedName("username") val username: String,
    @SerializedName("password") val password: String,
    @SerializedName("token") val token: String,
    @SerializedName("servers") val servers: List<WireguardConfigServer>
)
