/*
 * Parcelable holder of the traffic calculation interval in seconds; it writes a single int and
 * createFromParcel reads that int back, so both sides must stay in step if fields are added.
 */
package unified.vpn.sdk

import android.os.Parcel
import android.os.Parcelable

class WireguardSettings(val trafficCalcIntervalSeconds: Int) : Parcelable {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(trafficCalcIntervalSeconds)
    }

    override fun describeContents() = 0

    override fun toString() = "WireguardSettings(trafficCalcIntervalSeconds=$trafficCalcIntervalSeconds)"

    companion object CREATOR : Parcelable.Creator<WireguardSettings> {
        override fun createFromParcel(inParcel: Parcel) = WireguardSettings(inParcel.readInt())

        override fun newArray(size: Int): Array<WireguardSettings?> = arrayOfNulls(size)
    }
}
