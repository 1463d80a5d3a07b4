/*
 * Fetches Wireguard server credentials from the carrier backend and packs them into a
 * CredentialsResponse. load reads the switcher start config from the extras and requests
 * credentials for the session's location, profile, extras and DNS settings. prepareCreds then
 * turns those credentials into a JSON config, optionally patched, plus bundles of switcher
 * parameters and tracking data. Errors raised while requesting or preparing credentials come back
 * as a failed Result. The synchronous get and preload paths do nothing.
 */
package unified.vpn.sdk

import android.content.Context
import android.os.Bundle
import com.google.gson.Gson
import java.util.concurrent.TimeUnit

internal class WireguardCredentialsSource(
	private val context: Context,
	clientInfo: ClientInfo,
	remoteFileListener: RemoteFileListener,
	configSource: UnifiedSdkConfigSource
) : CredentialsSource {

	private val switcherParametersReader: SwitcherParametersReader
	private val gson: Gson
	private val backend: CarrierBackend
	private val accessTokenRepository: AccessTokenRepository

	init {
		gson = DepsLocator.instance().provide<Gson>(Gson::class.java)
		// Backend and token repository are provided with the client info under the "client" option
		// key.
		val opts: MutableMap<String, Any> = HashMap()
		opts["client"] = clientInfo
		backend = DepsLocator.instance().provide(CarrierBackend::class.java, opts)
		accessTokenRepository =
			DepsLocator.instance().provide(AccessTokenRepository::class.java, opts)
		switcherParametersReader = DepsLocator.instance().provide(SwitcherParametersReader::class.java)
	}

	private fun prepareCreds(
		config: SwitcherStartConfig,
		serverCredentials: PartnerApiCredentials
	): CredentialsResponse {
		// Only the address and country of each server are carried into the JSON config.
		val servers = ArrayList<WireguardConfigServer>()

		for (server in serverCredentials.servers) {
			servers.add(WireguardConfigServer(server.address, server.country))
		}

		val switcherCredentials = Bundle()
		switcherParametersReader.getResponse(
			switcherCredentials, serverCredentials,
			config.sessionConfig, config.clientInfo, null
		)
		// Filled by the same call and inputs as switcherCredentials; this bundle becomes client
		// data, while the first becomes custom params.
		val wireguardDeviceData = Bundle()
		switcherParametersReader.getResponse(
			wireguardDeviceData, serverCredentials,
			config.sessionConfig, config.clientInfo, null
		)
		val trackingInfo = Bundle()
		trackingInfo.putString("server_protocol", config.sessionConfig.transport)
		// Serialized with the repository's current access token alongside the partner username and
		// password.
		var wireguardConfig = gson.toJson(
			WireguardConfigData(
				serverCredentials.username, serverCredentials.password,
				accessTokenRepository.accessToken, servers
			)
		)

		var jsonPatchHelper = JsonPatchHelper(wireguardConfig)

		val configPatcher = ConfigPatcher.createPatcher(
			context,
			switcherParametersReader.getConfigPatcher(config.sessionConfig)
		)
		// When createPatcher returns a patcher, it rewrites the JSON through JsonPatchHelper and
		// the patched text replaces the config; on null, the raw JSON is used.
		if (configPatcher != null) {
			configPatcher.patch(jsonPatchHelper, serverCredentials, config.sessionConfig)
			wireguardConfig = jsonPatchHelper.patched
		}

		// Connection timeout is 60 seconds, passed as 60000 milliseconds in an Int.
		return CredentialsResponse.newBuilder().setClientData(wireguardDeviceData)
			.setConfig(wireguardConfig)
			.setCustomParams(switcherCredentials)
			.setTrackingData(trackingInfo)
			.setConnectionTimeout(
				TimeUnit.SECONDS.toMillis(
					60
				).toInt()
			)
			.setVpnParams(config.sessionConfig.vpnParams)
			.build()
	}

	override suspend fun load(
		virtualLocation: String,
		connectionAttemptId: ConnectionAttemptId,
		extra: Bundle
	): Result<CredentialsResponse> {
		// This read sits outside the try, so a failure here is thrown from load rather than
		// wrapped in a Result.
		val switcherConfig = switcherParametersReader.read(extra)

		return try {
			val credsData = CredentialsRequest.Builder()
				.withConnectionType(ConnectionType.WIREGUARD)
				.withLocation(
					switcherConfig.sessionConfig.location,
					switcherConfig.sessionConfig.locationProxy
				)
				.withLocationProfile(switcherConfig.sessionConfig.locationProfile)
				.withExtras(switcherConfig.credentialsExtras)
				.withCustomDns(switcherConfig.sessionConfig.nodeCustomDns)
				.withUserDns(switcherConfig.sessionConfig.nodeUserDns)
				.build()

			// The cast expects PartnerApiCredentials; any other type throws ClassCastException,
			// which the catch below returns as a failure.
			val serverCredentials = backend.credentials(
				switcherConfig.sessionConfig.apiAnalyticsExtrasBundle,
				credsData
			) as PartnerApiCredentials

			Result.success(prepareCreds(switcherConfig, serverCredentials))
		} catch (t: Throwable) {
			Result.failure(t)
		}
	}


	/**
	 * Always returns null; credentials come only through load.
	 */
	@Throws(Exception::class)
	override fun get(
		virtualLocation: String,
		connectionAttemptId: ConnectionAttemptId,
		params: Bundle
	): CredentialsResponse? {
		return null
	}

	/**
	 * Preloading does nothing for this source.
	 */
	override fun preloadCredentials(virtualLocation: String, params: Bundle) {
	}
}
