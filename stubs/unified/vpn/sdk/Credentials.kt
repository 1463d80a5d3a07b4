// Stand-in for the SDK core's credentials side: the credentials source contract, the partner
// back-end, the session config the host starts with, and the config patcher.
package unified.vpn.sdk

import android.content.Context
import android.os.Bundle
import com.anchorfree.toolkit.clz.ClassSpec
import com.google.gson.JsonObject
import com.google.gson.JsonParser

interface CredentialsSource {
    suspend fun load(virtualLocation: String, connectionAttemptId: ConnectionAttemptId, extra: Bundle): Result<CredentialsResponse>

    @Throws(Exception::class)
    fun get(virtualLocation: String, connectionAttemptId: ConnectionAttemptId, params: Bundle): CredentialsResponse?

    fun preloadCredentials(virtualLocation: String, params: Bundle)
}

class CredentialsResponse(
    val clientData: Bundle,
    val config: String,
    val customParams: Bundle,
    val trackingData: Bundle,
    val connectionTimeout: Int,
    val vpnParams: VpnParams
) {
    class Builder {
        private var clientData = Bundle()
        private var config = ""
        private var customParams = Bundle()
        private var trackingData = Bundle()
        private var connectionTimeout = 0
        private var vpnParams = VpnParams("", "", emptyList())

        fun setClientData(clientData: Bundle) = apply { this.clientData = clientData }
        fun setConfig(config: String) = apply { this.config = config }
        fun setCustomParams(customParams: Bundle) = apply { this.customParams = customParams }
        fun setTrackingData(trackingData: Bundle) = apply { this.trackingData = trackingData }
        fun setConnectionTimeout(connectionTimeout: Int) = apply { this.connectionTimeout = connectionTimeout }
        fun setVpnParams(vpnParams: VpnParams) = apply { this.vpnParams = vpnParams }
        fun build() = CredentialsResponse(clientData, config, customParams, trackingData, connectionTimeout, vpnParams)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class CredentialsRequest(val connectionType: ConnectionType, val location: String, val extras: Bundle) {
    class Builder {
        private var connectionType = ConnectionType.WIREGUARD
        private var location = ""
        private var extras = Bundle()

        fun withConnectionType(connectionType: ConnectionType) = apply { this.connectionType = connectionType }
        fun withLocation(location: String, locationProxy: String?) = apply { this.location = location }
        fun withLocationProfile(locationProfile: String?) = this
        fun withExtras(extras: Bundle) = apply { this.extras = extras }
        fun withCustomDns(dns: List<String>) = this
        fun withUserDns(dns: List<String>) = this
        fun build() = CredentialsRequest(connectionType, location, extras)
    }
}

enum class ConnectionType { WIREGUARD }

class ConnectionAttemptId

class ClientInfo(val carrierId: String)

interface RemoteFileListener

interface UnifiedSdkConfigSource

class SessionConfig(
    val location: String,
    val transport: String,
    val vpnParams: VpnParams,
    val configPatcher: String?
) {
    val locationProxy: String? = null
    val locationProfile: String? = null
    val nodeCustomDns: List<String> = emptyList()
    val nodeUserDns: List<String> = emptyList()
    val apiAnalyticsExtrasBundle = Bundle()
}

class SwitcherStartConfig(val sessionConfig: SessionConfig, val clientInfo: ClientInfo, val credentialsExtras: Bundle)

/** Builds the start config from the plain keys that the host put in the start extras. */
class SwitcherParametersReader(private val clientInfo: ClientInfo) {

    fun read(extra: Bundle): SwitcherStartConfig {
        val vpnParams = VpnParams(
            extra.getString(EXTRA_DNS1, ""), extra.getString(EXTRA_DNS2, ""),
            listOf(VpnParams.Route("0.0.0.0", 0))
        )
        val sessionConfig = SessionConfig(
            requireNotNull(extra.getString(EXTRA_LOCATION)) { "$EXTRA_LOCATION must be provided" },
            extra.getString(EXTRA_TRANSPORT, "wireguard"), vpnParams, extra.getString(EXTRA_CONFIG_PATCHER)
        )
        return SwitcherStartConfig(sessionConfig, clientInfo, Bundle())
    }

    fun getResponse(
        response: Bundle,
        credentials: PartnerApiCredentials,
        sessionConfig: SessionConfig,
        clientInfo: ClientInfo,
        extra: Bundle?
    ) {
        response.putString("username", credentials.username)
        response.putString("location", sessionConfig.location)
        response.putString("carrier", clientInfo.carrierId)
    }

    fun getConfigPatcher(sessionConfig: SessionConfig): ClassSpec<out ConfigPatcher>? =
        sessionConfig.configPatcher?.let { ClassSpec.createClassSpec(Class.forName(it).asSubclass(ConfigPatcher::class.java)) }

    companion object {
        const val EXTRA_LOCATION = "session:location"
        const val EXTRA_TRANSPORT = "session:transport"
        const val EXTRA_DNS1 = "session:dns1"
        const val EXTRA_DNS2 = "session:dns2"
        const val EXTRA_CONFIG_PATCHER = "session:config_patcher"
    }
}

class AccessTokenRepository(val accessToken: String)

class PartnerApiCredentials(val username: String, val password: String, val servers: List<Server>) {
    class Server(val address: String, val country: String)
}

/** The partner back-end: answers with the servers the host gave it that stand in the requested location. */
class CarrierBackend(private val username: String, private val password: String, private val servers: List<PartnerApiCredentials.Server>) {

    fun credentials(extras: Bundle, request: CredentialsRequest): PartnerApiCredentials {
        val found = servers.filter { it.country == request.location }
        if (found.isEmpty()) {
            throw PartnerRequestException("no ${request.connectionType} servers in location ${request.location}")
        }
        return PartnerApiCredentials(username, password, found)
    }
}

class JsonPatchHelper(json: String) {
    val root: JsonObject = JsonParser.parseString(json).asJsonObject
    val patched: String
        get() = root.toString()
}

interface ConfigPatcher {
    fun patch(helper: JsonPatchHelper, credentials: PartnerApiCredentials, sessionConfig: SessionConfig)

    companion object {
        fun createPatcher(context: Context, spec: ClassSpec<out ConfigPatcher>?): ConfigPatcher? =
            spec?.let { Class.forName(it.className).getDeclaredConstructor().newInstance() as ConfigPatcher }
    }
}
