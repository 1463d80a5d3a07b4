// Stand-in for the SDK core's transport types: the base class a transport extends, its factory,
// the tun it establishes and the listeners through which it reports to the host.
package unified.vpn.sdk

import android.app.PendingIntent
import android.content.Context
import android.os.Bundle
import android.os.ParcelFileDescriptor
import com.anchorfree.toolkit.clz.ClassSpec
import java.io.File
import java.net.InetAddress

class TransportConfig(
    val name: String,
    val transportFactorySpec: ClassSpec<out TransportFactory>,
    val credentialsSourceSpec: ClassSpec<out CredentialsSource>
)

interface TransportFactory {
    fun create(context: Context, vpnTunFactory: VpnTunFactory, transportErrorCollector: TransportErrorCollector): VpnTransport
}

interface TransportErrorCollector

abstract class VpnTransport(
    protected val vpnTunFactory: VpnTunFactory,
    protected val transportErrorCollector: TransportErrorCollector
) {
    var stateListener: VpnStateListener? = null
    var trafficListener: TrafficListener? = null

    abstract fun onStartVpn(credentials: VpnServiceCredentials)
    abstract fun onUpdateConfig(params: VpnServiceCredentials)
    abstract fun onStopVpn()
    abstract val connectionStatus: ConnectionStatus
    abstract val transportName: String
    abstract val isSupportsPersistTun: Boolean

    open fun performBundleOperation(opType: Int, options: Bundle): Bundle = Bundle()

    protected fun notifyConnected() {
        stateListener?.vpnStateChanged(VpnState.CONNECTED)
    }

    protected fun notifyDisconnected(e: VpnException) {
        stateListener?.vpnError(e)
    }

    fun notifyTrafficUpdate(bytesTx: Long, bytesRx: Long) {
        trafficListener?.onTrafficUpdate(bytesTx, bytesRx)
    }
}

/** Establishes the tun as a file under the cache dir: what the host writes there is the apps' outgoing traffic. */
class VpnTunFactory(context: Context) {
    val tunFile = File(context.cacheDir, "tun")
    var params: VpnTunParams? = null
        private set

    fun createVpnTunParams(credentials: VpnServiceCredentials): VpnTunParams = VpnTunParams()

    fun establish(params: VpnTunParams): ParcelFileDescriptor? {
        this.params = params
        return ParcelFileDescriptor.open(
            tunFile,
            ParcelFileDescriptor.MODE_READ_WRITE or ParcelFileDescriptor.MODE_CREATE or ParcelFileDescriptor.MODE_TRUNCATE
        )
    }
}

class VpnTunParams {
    var mtu = 0
        private set
    val addresses = mutableListOf<String>()
    val dnsServers = mutableListOf<String>()
    val routes = mutableListOf<String>()
    var configureIntent: PendingIntent? = null
        private set

    fun setMtu(mtu: Int) {
        this.mtu = mtu
    }

    fun addAddress(address: InetAddress, mask: Int) {
        addresses.add("${address.hostAddress}/$mask")
    }

    fun addDnsServer(server: String) {
        dnsServers.add(server)
    }

    fun addRoute(route: String, mask: Int) {
        routes.add("$route/$mask")
    }

    fun setConfigureIntent(intent: PendingIntent?) {
        configureIntent = intent
    }
}

class VpnServiceCredentials(val config: String, val customParams: Bundle, val vpnParams: VpnParams)

class VpnParams(val dns1: String, val dns2: String, val routes: List<Route>) {
    class Route(val route: String, val mask: Int)
}

enum class VpnState { IDLE, CONNECTED }

interface VpnStateListener {
    fun vpnStateChanged(vpnState: VpnState)
    fun vpnError(e: VpnException)
}

open class VpnException(message: String?, cause: Throwable?) : Exception(message, cause)

interface TrafficListener {
    fun onTrafficUpdate(bytesTx: Long, bytesRx: Long)
}

interface ConnectionStatus {
    val successInfo: List<IpsInfo>
    val failInfo: List<IpsInfo>
    val transportName: String
    val sessionId: String
    val version: String
}

data class IpsInfo(val domain: String, val ips: List<String>)
