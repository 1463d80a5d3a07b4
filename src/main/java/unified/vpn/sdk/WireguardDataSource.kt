/*
 * Runs the connect, update and disconnect API calls for a WireGuard session through the delegate,
 * packing each request into a Bundle built by buildApiParams. connect stores the key pair's Base64
 * public key and the connect result, and every later request reuses both, so connect should run
 * before update or disconnect. Failures are handled differently by each call: connect returns null
 * on an Exception, disconnect logs and swallows any Throwable, and update logs and rethrows so its
 * caller can react.
 */
package unified.vpn.sdk

import android.os.Bundle
import com.wireguard.crypto.KeyPair
import java.util.Objects

internal class WireguardDataSource(
    private val apiProviderDelegate: WireguardApiProviderDelegate,
) {

    /**
     * Set only by connect. It is sent as EXTRA_PUBLIC_KEY on every request, including update and
     * disconnect.
     */
    private var latestPublicKey = ""
    /**
     * Holds the last successful connect result. Its extras are echoed as EXTRA_RETURN_PARAMS on
     * every later request, including the next connect, and disconnect does not reset it.
     */
    private var lastConnectConfig: WireguardConnectConfig? = null

    suspend fun connect(config: String, customParams: Bundle, pair: KeyPair):
            WireguardConnectConfig? {
        // The key must be stored before the params are built, because buildApiParams reads this
        // field rather than taking the key as an argument.
        latestPublicKey = pair.publicKey.toBase64()
        return getWireguardConnectDataConfig(config, customParams)
    }

    suspend fun disconnect(
        config: String,
        extraParams: Bundle,
        connectConfig: WireguardConnectConfig
    ) {
        try {
            // The session id comes from the connectConfig argument, while the return params come
            // from lastConnectConfig, so the two can refer to different connects.
            val params = buildApiParams(config, connectConfig.sessionId, extraParams)
            apiProviderDelegate.performWireguardApiCall(
                WireguardDataMainProcessContentProvider.METHOD_WIREGUARD_DISCONNECT,
                params
            )
            LOGGER.info("successful disconnect")
        } catch (error: Throwable) {
            LOGGER.error(error, "error on disconnect api call")
        }
    }

    suspend fun update(config: String, extraParams: Bundle, connectResponse: WireguardConnectConfig) {
        try {
            val params = buildApiParams(config, connectResponse.sessionId, extraParams)
            apiProviderDelegate.performWireguardApiCall(
                WireguardDataMainProcessContentProvider.METHOD_WIREGUARD_UPDATE,
                params
            )
            LOGGER.info("successful update")
        } catch (error: Throwable) {
            LOGGER.error(error, "error on update api call")
            // Rethrown so that WireguardPingJob can see the failure and check for a transport
            // exception.
            throw error
        }
    }

    private fun buildApiParams(
        vpnConfig: String,
        sessionId: String?,
        customParams: Bundle,
    ): Bundle {
        val apiParams = Bundle()
        // Connect passes null here, so its request carries no session id.
        if (sessionId != null) {
            apiParams.putString(
                WireguardDataMainProcessContentProvider.EXTRA_SESSION_ID,
                sessionId,
            )
        }
        apiParams.putBundle(
            WireguardDataMainProcessContentProvider.EXTRA_CUSTOM_PARAMS,
            customParams,
        )
        // Skipped until a connect has succeeded.
        this.lastConnectConfig?.let {
            apiParams.putBundle(
                WireguardDataMainProcessContentProvider.EXTRA_RETURN_PARAMS,
                it.extras,
            )
        }
        apiParams.putString(WireguardDataMainProcessContentProvider.EXTRA_PUBLIC_KEY, latestPublicKey)
        apiParams.putString(WireguardDataMainProcessContentProvider.EXTRA_CONFIG, vpnConfig)
        return apiParams
    }

    private suspend fun getWireguardConnectDataConfig(
        vpnConfig: String,
        customParams: Bundle,
    ): WireguardConnectConfig? {
        return try {
            val apiParams = buildApiParams(
                vpnConfig,
                null,
                customParams,
            )
            // requireNonNull turns a null result into an exception, and the cast throws if the
            // result is some other type. Both are caught below and give null, and
            // lastConnectConfig then keeps its previous value.
            lastConnectConfig = Objects.requireNonNull(
                apiProviderDelegate.performWireguardApiCall(
                    WireguardDataMainProcessContentProvider.METHOD_WIREGUARD_CONNECT,
                    apiParams,
                ),
            ) as WireguardConnectConfig
            LOGGER.info(String.format("successful connect = %s", lastConnectConfig))
            lastConnectConfig
        } catch (e: Exception) {
            LOGGER.error(e, "error on connection")
            null
        }
    }

    companion object {
        private val LOGGER: Logger = Logger.create("WireguardDataSource")
    }
}
