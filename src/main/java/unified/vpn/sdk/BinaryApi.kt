/*
 * Drives one native WireGuard tunnel at a time: start turns it on over a tun descriptor with the
 * config in userspace key=value form and keeps its handle, traffic reads byte counters back
 * through that handle, and stop turns it off.
 */
package unified.vpn.sdk

import android.os.ParcelFileDescriptor
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config

class BinaryApi {

    interface TunnelStateListener {
        fun onStateChange(state: Tunnel.State)
    }

    class Traffic(val bytesTx: Long, val bytesRx: Long)

    private var handle = -1
    private var listener: TunnelStateListener? = null

    fun start(tun: ParcelFileDescriptor, config: Config, sessionId: String, listener: TunnelStateListener) {
        val newHandle = WireguardGo.wgTurnOn("wg-$sessionId", tun, config.toWgUserspaceString())
        // A negative handle means the config was refused; this throws IllegalStateException and
        // leaves handle and listener as they were.
        check(newHandle >= 0) { "wireguard tunnel refused the config of session $sessionId" }
        handle = newHandle
        this.listener = listener
        listener.onStateChange(Tunnel.State.UP)
    }

    fun stop(): Boolean {
        if (handle < 0) {
            return false
        }
        WireguardGo.wgTurnOff(handle)
        handle = -1
        listener?.onStateChange(Tunnel.State.DOWN)
        listener = null
        return true
    }

    val traffic: Traffic
        get() {
            var bytesTx = 0L
            var bytesRx = 0L
            // Sums every tx_bytes and rx_bytes line, so the counters of several peers add up
            // (tx_bytes=100 and tx_bytes=50 give 150); a null config gives Traffic(0, 0).
            for (line in WireguardGo.wgGetConfig(handle)?.lines().orEmpty()) {
                if (line.startsWith("tx_bytes=")) {
                    bytesTx += line.substringAfter('=').toLong()
                } else if (line.startsWith("rx_bytes=")) {
                    bytesRx += line.substringAfter('=').toLong()
                }
            }
            return Traffic(bytesTx, bytesRx)
        }

    val version: String
        get() = WireguardGo.wgVersion()
}
