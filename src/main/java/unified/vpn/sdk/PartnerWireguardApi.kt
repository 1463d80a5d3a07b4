/*
 * Calls the partner WireGuard endpoints through SdkNetworkLayer. Connect, update and disconnect
 * each parse the JSON config string into WireguardConfigData and hand a map of string parameters
 * to performApiCall. performApiCall posts to the config's server addresses one at a time and stops
 * at the first HTTP answer, so only a failed request moves it on to the next address. Connect
 * turns the answer body into a WireguardConnectConfig tagged with the domain that answered. Update
 * and disconnect send the connect's return params plus the token, public key and session id, and
 * ignore the body.
 */
package unified.vpn.sdk

import android.os.Bundle
import com.google.gson.Gson
import kotlinx.coroutines.suspendCancellableCoroutine
import java.net.HttpURLConnection

internal class PartnerWireguardApi(
    private val gson: Gson,
    private val reportUrlPrefs: ReportUrlPrefs,
    private val networkLayer: SdkNetworkLayer
) : WireguardApi {

    /**
     * Returns null when Gson yields null for the body, for example an empty body, because of the
     * safe call before apply. extraDomain records which server took the session, since later calls
     * may land on a different address.
     */
    override suspend fun connect(config: String, extraParams: Bundle, publicKey: String): WireguardConnectConfig? {
        val configData = gson.fromJson(config, WireguardConfigData::class.java)
        val (domain, body) = performApiCall(configData, "/wireguard/connect", mapOf("token" to configData.token, "public_key" to publicKey))
        return gson.fromJson(body, WireguardConnectConfig::class.java)?.apply { extraDomain = domain }
    }

    override suspend fun pingConnectionStatus(
        config: String,
        extraParams: Bundle,
        returnParams: Bundle,
        publicKey: String,
        sessionId: String
    ) = sessionCall("/wireguard/update", config, returnParams, publicKey, sessionId)

    override suspend fun disconnect(
        config: String,
        extraParams: Bundle,
        returnParams: Bundle,
        publicKey: String,
        sessionId: String
    ) = sessionCall("/wireguard/disconnect", config, returnParams, publicKey, sessionId)

    /** Update and disconnect: the session's params and the return params of its connect. */
    private suspend fun sessionCall(path: String, config: String, returnParams: Bundle, publicKey: String, sessionId: String) {
        val configData = gson.fromJson(config, WireguardConfigData::class.java)
        // Null return-param values become "". The map on the right wins on duplicate keys: a
        // return param named "token" or "session_id" is replaced by the value from the config or
        // the argument.
        val params = returnParams.keySet().associateWith { returnParams.getString(it).orEmpty() } +
            mapOf("token" to configData.token, "public_key" to publicKey, "session_id" to sessionId)
        // The domain and body are dropped, so update and disconnect only fail by throwing from
        // performApiCall.
        performApiCall(configData, path, params)
    }

    /** Posts to the rotator's domain, moving to the next one until a server answers; gives the domain and the body. */
    private suspend fun performApiCall(configData: WireguardConfigData, path: String, params: Map<String, String>): Pair<String, String> {
        // The rotator is built anew on every call from the config's server addresses, so a failure
        // recorded with fail reaches this rotator and ReportUrlPrefs, not a later call's server
        // list.
        val rotator = RoundRobinUrlRotator(PartnerWireguardApiConnectUrlRotatorClosure(configData.servers.map { it.address }), reportUrlPrefs)
        var error: PartnerRequestException? = null
        // There is one attempt per rotator entry. With two servers where the first refuses the
        // connection and the second answers 200, the first pass calls fail on the first domain and
        // records the error, and the second pass returns.
        repeat(rotator.size) {
            val domain = rotator.provide()
            val answer = try {
                // The coroutine is suspended until the closure given the continuation resumes it.
                // Cancelling the caller cancels this wait.
                suspendCancellableCoroutine<CallbackData> { continuation ->
                    networkLayer.postRequest(domain, path, params, PartnerWireguardApiPerformApiCallClosure(continuation))
                }
            } catch (e: PartnerRequestException) {
                // Only PartnerRequestException moves the loop on. Any other exception from the
                // post leaves performApiCall at once.
                rotator.fail(domain)
                error = e
                return@repeat
            }
            // Any HTTP answer ends the loop. Codes other than 200 throw at once without trying the
            // remaining domains.
            when (answer.httpCode) {
                HttpURLConnection.HTTP_OK -> return domain to answer.body
                // A 403 is reported as a missing exit node. The transport's ping and reconnect
                // handling test for this code.
                HttpURLConnection.HTTP_FORBIDDEN -> throw WireguardTransportException(
                    WireguardTransportException.WIREGUARD_FORBIDDEN_EXIT_NODE_MISSING,
                    PartnerRequestException("$domain$path answered ${answer.httpCode}: ${answer.body}")
                )
                else -> throw PartnerRequestException("$domain$path answered ${answer.httpCode}: ${answer.body}")
            }
        }
        // error is null only when the rotator had no entries, for example when the config's server
        // list is empty.
        throw error ?: PartnerRequestException("no servers in the wireguard config")
    }
}
