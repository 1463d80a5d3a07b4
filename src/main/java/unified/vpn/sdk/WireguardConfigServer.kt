/*
 * Gson-mapped server entry carrying an address and a country.
 */
package unified.vpn.sdk

import com.google.gson.annotations.SerializedName

internal class WireguardConfigServer(
    @SerializedName("address") val address: String,
    @SerializedName("country") val country: String
)
