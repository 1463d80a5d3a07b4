/*
 * Drives WireguardDataMainProcessContentProvider through ContentResolver.call, passing the config
 * JSON, a public key, custom params and return params in each call's Bundle. The answer Bundle
 * carries a result code together with either the parsed response or the exception. The tests check
 * that connect skips an unreachable first server, that update and disconnect reach the server with
 * the connect's session, and that failures come back inside the answer Bundle: a dropped session,
 * a rejected token, a missing config or an unknown method.
 */
package unified.vpn.sdk

import android.os.Bundle
import com.wireguard.crypto.Key
import com.wireguard.crypto.KeyPair
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import unified.vpn.sdk.WireguardDataMainProcessContentProvider.Companion as Provider

@RunWith(RobolectricTestRunner::class)
class WireguardDataMainProcessContentProviderTest {
    private val host = HostCore()

    @After
    fun close() = host.close()

    private fun call(method: String, extras: Bundle): Bundle =
        host.context.contentResolver.call(Provider.getContentProviderUri(host.context), method, null, extras)!!

    private fun params(config: String, connect: WireguardConnectConfig? = null) = Bundle().apply {
        putString(Provider.EXTRA_CONFIG, config)
        // A new key pair is generated on every call, and only its public half is sent.
        putString(Provider.EXTRA_PUBLIC_KEY, KeyPair().publicKey.toBase64())
        putBundle(Provider.EXTRA_CUSTOM_PARAMS, Bundle())
        // The connect answer's extras go back as return params, which sessionCall adds to the
        // posted parameters.
        putBundle(Provider.EXTRA_RETURN_PARAMS, connect?.extras ?: Bundle())
        // The session id is added only for update and disconnect, which pass the connect answer.
        connect?.let { putString(Provider.EXTRA_SESSION_ID, it.sessionId) }
    }

    private fun connect(config: String) =
        call(Provider.METHOD_WIREGUARD_CONNECT, params(config)).getParcelableCompat(Provider.EXTRA_RESPONSE, WireguardConnectConfig::class.java)!!

    private fun exception(response: Bundle) = response.getSerializableCompat(Provider.EXTRA_EXCEPTION, Exception::class.java)

    @Test
    fun connectsUpdatesAndDisconnectsThroughTheFirstServerThatAnswers() {
        // The unreachable address comes first, so the connect can only succeed after
        // performApiCall gives up on it and moves to the server.
        val config = host.config(HostCore.UNREACHABLE, host.server.address)
        val connect = connect(config)
        assertEquals(host.server.address, connect.extraDomain)
        // Fails the test by throwing if the server public key is not a valid Base64 WireGuard key.
        Key.fromBase64(connect.serverPublicKey)
        assertTrue(connect.internalIp, connect.internalIp.matches(Regex("10\\.7\\.0\\.\\d+/32")))
        assertEquals("127.0.0.1:51820", "${connect.connectAddress}:${connect.connectPort}")
        assertEquals(listOf("10.7.0.1"), connect.dnsServers)
        assertEquals(25, connect.keepAliveSeconds)
        assertEquals("node-127.0.0.1", connect.extras.getString("node"))

        val update = call(Provider.METHOD_WIREGUARD_UPDATE, params(config, connect))
        assertEquals(Provider.RESULT_CODE_SUCCESS, update.getInt(Provider.EXTRA_RESULT_CODE))
        // Shows that the update reached the server under the session id that connect returned.
        assertEquals(1, host.server.updates(connect.sessionId))
        val disconnect = call(Provider.METHOD_WIREGUARD_DISCONNECT, params(config, connect))
        assertEquals(Provider.RESULT_CODE_SUCCESS, disconnect.getInt(Provider.EXTRA_RESULT_CODE))
    }

    @Test
    fun failedCallsAnswerTheirException() {
        val config = host.config(host.server.address)
        val connect = connect(config)
        call(Provider.METHOD_WIREGUARD_DISCONNECT, params(config, connect))
        // The server has forgotten the session after disconnect, so this update gets a 403, which
        // performApiCall turns into the missing-exit-node exception.
        val afterDisconnect = call(Provider.METHOD_WIREGUARD_UPDATE, params(config, connect))
        assertEquals(Provider.RESULT_CODE_ERROR, afterDisconnect.getInt(Provider.EXTRA_RESULT_CODE))
        val forbidden = exception(afterDisconnect) as WireguardTransportException
        assertEquals(WireguardTransportException.WIREGUARD_FORBIDDEN_EXIT_NODE_MISSING, forbidden.code)

        // An empty token gets a 401. That falls to performApiCall's generic branch, whose message
        // contains the status code.
        val noToken = exception(call(Provider.METHOD_WIREGUARD_CONNECT, params(host.config(host.server.address, token = ""))))
        assertTrue("$noToken", noToken is PartnerRequestException && noToken.message!!.contains("401"))
        val noConfig = params(config).apply { remove(Provider.EXTRA_CONFIG) }
        assertTrue(exception(call(Provider.METHOD_WIREGUARD_CONNECT, noConfig)) is IllegalArgumentException)
        assertTrue(exception(call("wireguard/unknown", params(config))) is UnsupportedOperationException)
    }
}
