// Stand-in for the native WireGuard tunnel (wireguard-go), which needs Android's native libraries:
// it keeps the tunnels that are on, owns their tun and counts the bytes it reads from it as sent.
package unified.vpn.sdk

import android.os.ParcelFileDescriptor
import java.io.FileInputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

object WireguardGo {
    private class Tunnel(val descriptor: ParcelFileDescriptor) {
        val tun = FileInputStream(descriptor.fileDescriptor)
        var bytesTx = 0L
    }

    private val tunnels = ConcurrentHashMap<Int, Tunnel>()
    private val handles = AtomicInteger()

    /** Answers the tunnel's handle, or -1 for a config without private_key, public_key or endpoint. */
    fun wgTurnOn(ifName: String, tun: ParcelFileDescriptor, settings: String): Int {
        val keys = settings.lines().map { it.substringBefore('=') }
        if (!keys.containsAll(listOf("private_key", "public_key", "endpoint"))) {
            return -1
        }
        val handle = handles.incrementAndGet()
        tunnels[handle] = Tunnel(tun)
        return handle
    }

    fun wgTurnOff(handle: Int) {
        tunnels.remove(handle)?.descriptor?.close()
    }

    fun wgGetConfig(handle: Int): String? {
        val tunnel = tunnels[handle] ?: return null
        synchronized(tunnel) {
            val buffer = ByteArray(4096)
            var read = tunnel.tun.read(buffer)
            while (read > 0) {
                tunnel.bytesTx += read
                read = tunnel.tun.read(buffer)
            }
            return "tx_bytes=${tunnel.bytesTx}\nrx_bytes=0\n"
        }
    }

    fun wgVersion() = "0.0.0-stand-in"
}
