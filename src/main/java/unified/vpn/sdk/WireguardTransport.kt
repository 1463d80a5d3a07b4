/*
 * Runs a WireGuard VPN connection. On start it reads settings from the credentials bundle, asks
 * the data source for a connect config with a fresh key pair, starts a ping job, builds the
 * WireGuard config and tun, then creates and starts a session. A listener built for each
 * connection turns session state changes and errors into connected or disconnected notifications,
 * and records the latest successful or failed domain and address. Stopping ends the session, and
 * connectionStatus reports those records together with the session id and version.
 */
package unified.vpn.sdk

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import androidx.annotation.VisibleForTesting
import com.wireguard.crypto.KeyPair
import kotlinx.coroutines.runBlocking
import java.util.UUID

class WireguardTransport internal constructor(
    private val context: Context,
    private val api: WireguardDataSource,
    private val sessionFactory: WireguardSessionFactory,
    private val configFactory: WireguardConfigFactory,
    private val pingJobFactoryProvider: WireguardPingJobFactoryProvider,
    vpnTunFactory: VpnTunFactory,
    transportErrorCollector: TransportErrorCollector
) : VpnTransport(vpnTunFactory, transportErrorCollector) {

    /**
     * Each list holds at most one entry, because every success or failure clears it first, so the
     * status shows only the latest outcome.
     */
    private val successInfo: MutableList<IpsInfo> = mutableListOf()
    private val failInfo: MutableList<IpsInfo> = mutableListOf()

    /**
     * If the bundle holds the key but getParcelable returns null, session creation below throws
     * WIREGUARD_CONNECT_ERROR. If the key is absent, the previous value is kept.
     */
    private var wireguardSettings : WireguardSettings? = WireguardSettings(DEFAULT_PING_GAP)
    private var session: WireguardSession? = null
    /**
     * Random until a connect replaces it with the id from the connect config.
     */
    private var sessionId = UUID.randomUUID().toString()

    /**
     * The wg-quick text of the last built config, which bundle operation 1 returns. It stays empty
     * until a start gets past the config build.
     */
    private var lastConfig: String = ""

    override fun onStartVpn(credentials: VpnServiceCredentials) {
        // Blocks the calling thread until every connect step has finished or thrown.
        runBlocking {
            initCustomParams(credentials)
            LOGGER.info("start vpn, settings = $wireguardSettings")

            val keyPair = KeyPair()
            var pingJob: PingJob? = null

            try {
                // `!!` turns a null connect result into a NullPointerException, which the catch
                // wraps as WIREGUARD_CONNECT_ERROR.
                val connectConfig = api.connect(credentials.config, credentials.customParams, keyPair)!!
                sessionId = connectConfig.sessionId
                val stateListener = buildVpnStateListener(connectConfig)
                // The ping job starts before the tun is established, so any later failure must
                // cancel it in the catch.
                pingJob = pingJobFactoryProvider.getFactory(connectConfig).startPingJob(context, api, credentials, connectConfig, stateListener)

                val config = configFactory.buildWireguardConfig(connectConfig, keyPair)
                LOGGER.verbose("wireguard library config is built")

                lastConfig = config.toWgQuickString()

                val vpnParams = configFactory.buildVpnParams(credentials, config, vpnTunFactory)
                val tun = vpnTunFactory.establish(vpnParams)

                // A session is created only when both settings and tun are non-null. If either is
                // null, the connect error is thrown.
                session = wireguardSettings?.let { settings ->
                    tun?.let {
                        sessionFactory.create(
                            connectConfig, config,
                            credentials, settings,
                            pingJob, tun,
                            stateListener, WireguardTrafficListener(this@WireguardTransport)
                        )
                    }
                } ?: throw WireguardTransportException(WireguardTransportException.WIREGUARD_CONNECT_ERROR, null)
                session?.start()
            } catch (t: Throwable) {
                // Any failure cancels the ping job and reports a disconnect, then rethrows so the
                // caller also sees the failure. Errors that are not transport errors are wrapped
                // with their cause.
                pingJob?.cancel()
                LOGGER.error(t, "wireguard connect error is thrown")
                val e = if (t is WireguardTransportException) {
                    t
                } else {
                    WireguardTransportException(WireguardTransportException.WIREGUARD_CONNECT_ERROR, t)
                }
                notifyDisconnected(e)
                throw e
            }
        }
    }

    @SuppressLint("NewApi")
    private fun initCustomParams(params: VpnServiceCredentials) {
        val customParams = params.customParams
        // The class loader must be set before reading, or the WireguardSettings parcelable cannot
        // be unmarshalled from the bundle.
        customParams.classLoader = WireguardSettings::class.java.classLoader
        if (customParams.containsKey(KEY_WIREGUARD_SETTINGS)) {
            wireguardSettings = customParams.getParcelable(KEY_WIREGUARD_SETTINGS)
        }
    }

    private fun buildVpnStateListener(connectConfig: WireguardConnectConfig) = object : VpnStateListener {
        override fun vpnStateChanged(vpnState: VpnState) {
            // CONNECTED records success and IDLE records failure. All other states are ignored.
            if (vpnState == VpnState.CONNECTED) {
                addConnectedInfo(connectConfig.extraDomain, connectConfig.connectAddress)
                notifyConnected()
            } else if (vpnState == VpnState.IDLE) {
                addFailInfo(connectConfig.extraDomain, connectConfig.connectAddress)
                notifyDisconnected(
                    WireguardTransportException(
                        WireguardTransportException.WIREGUARD_CONNECTION_BROKEN,
                        null
                    )
                )
            }
        }

        // Every error records a failure. Errors that are not transport errors become
        // WIREGUARD_CONNECTION_BROKEN with the original as cause.
        override fun vpnError(e: VpnException) {
            addFailInfo(connectConfig.extraDomain, connectConfig.connectAddress)
            if (e is WireguardTransportException) {
                notifyDisconnected(e)
            } else {
                notifyDisconnected(
                    WireguardTransportException(
                        WireguardTransportException.WIREGUARD_CONNECTION_BROKEN,
                        e
                    )
                )
            }
        }
    }

    private fun addFailInfo(domain: String, connectIp: String) {
        failInfo.clear()
        failInfo.add(IpsInfo(domain, listOf(connectIp)))
    }

    private fun addConnectedInfo(domain: String, connectIp: String) {
        successInfo.clear()
        successInfo.add(IpsInfo(domain, listOf(connectIp)))
    }

    override fun onUpdateConfig(params: VpnServiceCredentials) {
        // Config changes need a full stop and start.
        LOGGER.warning("it is not possible to update a wireguard config, vpn should be reconnected")
    }

    override fun onStopVpn() {
        runBlocking {
            LOGGER.info("stop vpn, session = $session")
            // The session is cleared after stopping, so a repeated stop does nothing.
            session?.let {
                it.stop()
                session = null
            }
        }
    }

    override val connectionStatus: ConnectionStatus
        get() {
            return WireguardConnectionStatus(
                successInfo,
                failInfo,
                transportName,
                sessionId,
                version()
            )
        }

    override val transportName: String
        get() = TRANSPORT_ID

    @VisibleForTesting(otherwise = VisibleForTesting.PROTECTED)
    fun testTransport(): String {
        return transportName
    }

    fun version(): String {
        // Falls back to "1.0.0" when no session exists.
        return session?.version ?: "1.0.0"
    }

    override val isSupportsPersistTun: Boolean
        get() = false

    override fun performBundleOperation(opType: Int, options: Bundle): Bundle {
        // Operation 1 returns lastConfig under "extra:last:config". Every other operation goes to
        // the base class.
        if (opType == 1) {
            val ret = Bundle()
            ret.putString("extra:last:config", lastConfig)
            return ret
        }
        return super.performBundleOperation(opType, options)
    }

    companion object {

        val LOGGER = Logger.create("WireguardTransport")

        const val DEFAULT_PING_GAP = 10
        const val DEFAULT_LONG_PING_MINUTES = 15 // minutes
        const val TRANSPORT_ID = "wireguard"

        const val KEY_WIREGUARD_SETTINGS = "wireguard:settings"

        /**
         * Builds the bundle that initCustomParams reads under KEY_WIREGUARD_SETTINGS.
         */
        fun buildWireguardParams(settings: WireguardSettings): Bundle {
            val params = Bundle()
            params.putParcelable(KEY_WIREGUARD_SETTINGS, settings)
            return params
        }
    }
}
