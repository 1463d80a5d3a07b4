/*
 * Sets up the environment the WireGuard module runs in during tests. Constructing a HostCore
 * registers the module's dependencies in the process-wide DepsLocator and registers the content
 * provider, so a test must create it before asking the module for anything. Tests then get a
 * credentials source and a transport by reflection from a TransportConfig's class names. The
 * transport reports into states, errors and bytesTx, which are a copy-on-write list and a volatile
 * field so that writes from other threads reach the test thread. idle and runUntil advance the
 * Robolectric main looper; close shuts the server down.
 */
package unified.vpn.sdk

import android.content.Context
import android.os.Bundle
import android.os.Looper
import com.google.gson.Gson
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Plays the SDK core's part around the module: provides what it asks DepsLocator for, runs the
 * partner API server stand-in, registers the provider as Android does from the manifest, creates
 * the module's classes from their ClassSpecs and listens to the transport.
 */
internal class HostCore : AutoCloseable, VpnStateListener, TrafficListener {
    val context: Context = RuntimeEnvironment.getApplication()
    val server = PartnerWireguardApiServer()
    val tunFactory = VpnTunFactory(context)
    private val clientInfo = ClientInfo("carrier")
    val states = CopyOnWriteArrayList<VpnState>()
    val errors = CopyOnWriteArrayList<VpnException>()

    @Volatile
    var bytesTx = 0L

    init {
        // CarrierBackend filters these by country. Loading "us" therefore gives only the test
        // server, "de" gives only the unreachable address, and any other location gives none.
        val servers = listOf(PartnerApiCredentials.Server(server.address, "us"), PartnerApiCredentials.Server(UNREACHABLE, "de"))
        // register overwrites the provider for a class. A new HostCore in the next test therefore
        // replaces the entries, and the server address, of the previous one.
        DepsLocator.instance().register(Gson::class.java) { Gson() }
        DepsLocator.instance().register(ReportUrlPrefs::class.java) { ReportUrlPrefs() }
        DepsLocator.instance().register(SdkNetworkLayer::class.java) { SdkNetworkLayer() }
        DepsLocator.instance().register(CarrierBackend::class.java) { CarrierBackend("user", "secret", servers) }
        DepsLocator.instance().register(AccessTokenRepository::class.java) { AccessTokenRepository(TOKEN) }
        DepsLocator.instance().register(SwitcherParametersReader::class.java) { SwitcherParametersReader(clientInfo) }
        // Registered under the authority the module looks up, so contentResolver.call with the
        // provider's URI reaches an instance in this process.
        Robolectric.setupContentProvider(
            WireguardDataMainProcessContentProvider::class.java,
            WireguardDataMainProcessContentProvider.authority(context)
        )
    }

    /**
     * The class must have a public constructor that takes exactly these four types. The listener
     * and config-source arguments are empty objects.
     */
    fun credentialsSource(config: TransportConfig): CredentialsSource =
        Class.forName(config.credentialsSourceSpec.className).getConstructor(
            Context::class.java, ClientInfo::class.java, RemoteFileListener::class.java, UnifiedSdkConfigSource::class.java
        ).newInstance(context, clientInfo, object : RemoteFileListener {}, object : UnifiedSdkConfigSource {}) as CredentialsSource

    /**
     * The listeners are set right after create, so any state, error or traffic from the start that
     * follows lands in states, errors and bytesTx.
     */
    fun transport(config: TransportConfig = WireTransportConfig.create()): VpnTransport {
        val factory = Class.forName(config.transportFactorySpec.className).getDeclaredConstructor().newInstance() as TransportFactory
        return factory.create(context, tunFactory, object : TransportErrorCollector {}).also {
            it.stateListener = this
            it.trafficListener = this
        }
    }

    /**
     * SwitcherParametersReader.read requires the location key; the two DNS keys end up in the
     * session's VpnParams.
     */
    fun startExtras(location: String) = Bundle().apply {
        putString(SwitcherParametersReader.EXTRA_LOCATION, location)
        putString(SwitcherParametersReader.EXTRA_DNS1, "8.8.8.8")
        putString(SwitcherParametersReader.EXTRA_DNS2, "8.8.4.4")
    }

    /**
     * A token of "" is used to provoke a rejected connect. Each address gets country "us".
     */
    fun config(vararg addresses: String, token: String = TOKEN): String =
        Gson().toJson(WireguardConfigData("user", "secret", token, addresses.map { WireguardConfigServer(it, "us") }))

    fun credentials(config: String, customParams: Bundle = Bundle()) =
        VpnServiceCredentials(config, customParams, VpnParams("8.8.8.8", "8.8.4.4", listOf(VpnParams.Route("0.0.0.0", 0))))

    fun idle(duration: Duration) = shadowOf(Looper.getMainLooper()).idleFor(duration)

    /** Lets main-looper time pass in small steps while other threads work, until the condition holds. */
    fun runUntil(condition: () -> Boolean) {
        // There are at most 1000 rounds, each advancing 100 ms of looper time and sleeping 10 ms
        // of real time. That gives up to 100 s of looper time and about 10 s of sleep before the
        // test fails.
        repeat(1000) {
            if (condition()) {
                return
            }
            idle(Duration.ofMillis(100))
            // The real sleep gives background threads, such as network calls and tun reads, time
            // to make progress that idle alone cannot.
            Thread.sleep(10)
        }
        fail("condition not reached")
    }

    override fun vpnStateChanged(vpnState: VpnState) {
        states.add(vpnState)
    }

    override fun vpnError(e: VpnException) {
        errors.add(e)
    }

    override fun onTrafficUpdate(bytesTx: Long, bytesRx: Long) {
        this.bytesTx = bytesTx
    }

    /**
     * Only the server is closed. DepsLocator entries and the content provider registration are
     * left in place.
     */
    override fun close() = server.close()

    companion object {
        const val TOKEN = "access-token"
        // Port 1 on loopback has nothing listening in these tests, so posts to it fail and the
        // rotator moves on.
        const val UNREACHABLE = "127.0.0.1:1"
    }
}
