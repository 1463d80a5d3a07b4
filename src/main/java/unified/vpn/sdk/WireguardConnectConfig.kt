/*
 * Holds connect parameters that Gson fills from JSON and carries them across a Parcel. Fields
 * missing from the JSON keep their defaults of empty strings, zero and empty collections.
 * returnParams leaves the object only as the extras Bundle, and extraDomain is the one field that
 * can change after construction.
 */
package unified.vpn.sdk

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class WireguardConnectConfig(
    @SerializedName("session_id") val sessionId: String = "",
    @SerializedName("server_public_key") val serverPublicKey: String = "",
    @SerializedName("internal_ip") val internalIp: String = "",
    @SerializedName("connect_address") val connectAddress: String = "",
    @SerializedName("connect_port") val connectPort: Int = 0,
    @SerializedName("dns_servers") val dnsServers: List<String> = emptyList(),
    @SerializedName("keep_alive_seconds") val keepAliveSeconds: Int = 0,
    @SerializedName("return_params") private val returnParams: Map<String, String> = emptyMap(),
    var extraDomain: String = ""
) : Parcelable {

    /**
     * Builds a fresh Bundle on each read, with one string entry per returnParams pair, so changing
     * it doesn't touch this object.
     */
    val extras: Bundle
        get() = Bundle().apply { returnParams.forEach { (key, value) -> putString(key, value) } }

    /**
     * The write order here must match the reads in createFromParcel, since a Parcel holds no field
     * names.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(sessionId)
        dest.writeString(serverPublicKey)
        dest.writeString(internalIp)
        dest.writeString(connectAddress)
        dest.writeInt(connectPort)
        dest.writeStringList(dnsServers)
        dest.writeInt(keepAliveSeconds)
        dest.writeBundle(extras)
        dest.writeString(extraDomain)
    }

    override fun describeContents() = 0

    override fun toString() = "WireguardConnectConfig(sessionId=$sessionId, connect=$connectAddress:$connectPort, domain=$extraDomain)"

    companion object CREATOR : Parcelable.Creator<WireguardConnectConfig> {
        /**
         * Reads in writeToParcel's order and turns each null string, list or bundle into an empty
         * one.
         */
        override fun createFromParcel(inParcel: Parcel): WireguardConnectConfig {
            val sessionId = inParcel.readString().orEmpty()
            val serverPublicKey = inParcel.readString().orEmpty()
            val internalIp = inParcel.readString().orEmpty()
            val connectAddress = inParcel.readString().orEmpty()
            val connectPort = inParcel.readInt()
            val dnsServers = inParcel.createStringArrayList().orEmpty()
            val keepAliveSeconds = inParcel.readInt()
            val extras = inParcel.readBundle(WireguardConnectConfig::class.java.classLoader) ?: Bundle()
            // The extras Bundle turns back into the returnParams map, with a null value stored as
            // an empty string; extraDomain is read last, matching its write.
            return WireguardConnectConfig(
                sessionId, serverPublicKey, internalIp, connectAddress, connectPort, dnsServers, keepAliveSeconds,
                extras.keySet().associateWith { extras.getString(it).orEmpty() }, inParcel.readString().orEmpty()
            )
        }

        override fun newArray(size: Int): Array<WireguardConnectConfig?> = arrayOfNulls(size)
    }
}
