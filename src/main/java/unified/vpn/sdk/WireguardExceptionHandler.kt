/*
 * Decides whether a VPN failure is retried, and schedules the retry. canHandleException accepts
 * only a WireguardTransportException with one of three codes, and even then it also requires the
 * parent's check to pass. handleException schedules a restart with the same start arguments after
 * a fixed two-second delay. The Parcel constructor and CREATOR let the handler be rebuilt from a
 * Parcel.
 */
package unified.vpn.sdk

import android.os.Parcel
import android.os.Parcelable
import java.util.concurrent.TimeUnit

internal class WireguardExceptionHandler: ReconnectExceptionHandler {
    constructor(reconnectionAttemptLimit: Int) : super(reconnectionAttemptLimit)
    /**
     * Restores the state that the parent reads from the Parcel. CREATOR below depends on this
     * constructor.
     */
    constructor(inParcel: Parcel) : super(inParcel)

    override fun canHandleException(
        vpnStartArguments: VpnStartArguments,
        lastStartCredentials: VpnServiceCredentials?,
        vpnException: VpnException,
        vpnState: VpnState,
        attemptNumber: Int,
    ): Boolean {
        // The code checks run first, and the parent check (which is given the attempt number) is
        // reached only for the three accepted codes.
        return vpnException is WireguardTransportException
                && (vpnException.code == WireguardTransportException.WIREGUARD_CONNECT_ERROR
                || vpnException.code == WireguardTransportException.WIREGUARD_CONNECTION_BROKEN
                || vpnException.code == WireguardTransportException.WIREGUARD_FORBIDDEN_EXIT_NODE_MISSING)
                && super.canHandleException(
            vpnStartArguments,
            lastStartCredentials,
            vpnException,
            vpnState,
            attemptNumber
        )
    }

    override fun handleException(
        vpnStartArguments: VpnStartArguments,
        vpnServiceCredentials: VpnServiceCredentials?,
        e: VpnException,
        attemptNumber: Int,
    ) {
        // The delay does not depend on attemptNumber: TimeUnit gives 2000 ms for every retry,
        // tagged with the reason "a_error".
        reconnectManager.scheduleVpnStart(
            vpnStartArguments,
            TimeUnit.SECONDS.toMillis(2),
            "a_error"
        )
    }

    /**
     * The Parcelable creator that Android uses to rebuild handlers. Arrays it creates start with
     * null entries.
     */
    companion object CREATOR: Parcelable.Creator<WireguardExceptionHandler> {
        override fun createFromParcel(inParcel: Parcel): WireguardExceptionHandler {
            return WireguardExceptionHandler(inParcel)
        }
        override fun newArray(size: Int): Array<WireguardExceptionHandler?> {
            return arrayOfNulls(size)
        }

    }
}
