/*
 * Checks the credentials source named by WireTransportConfig. Loading "us" must give a config
 * built from CarrierBackend's credentials and the us server, carrying the access token, tracking
 * data, connection timeout and DNS. A ConfigPatcher class named in the extras must rewrite the
 * config JSON. A location with no servers must fail with the back-end's PartnerRequestException.
 */
package unified.vpn.sdk

import com.google.gson.Gson
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WireguardCredentialsSourceTest {
    private val host = HostCore()
    private val config = WireTransportConfig.create()

    @After
    fun close() = host.close()

    /**
     * The virtual location argument is empty; the location that counts comes from the extras that
     * SwitcherParametersReader reads.
     */
    private fun load(extra: android.os.Bundle) =
        runBlocking { host.credentialsSource(config).load("", ConnectionAttemptId(), extra) }

    @Test
    fun registersAndLoadsTheCredentialsOfTheLocation() {
        assertEquals("wireguard", config.name)
        assertTrue(host.transport(config) is WireguardTransport)

        val response = load(host.startExtras("us")).getOrThrow()
        val data = Gson().fromJson(response.config, WireguardConfigData::class.java)
        assertEquals(listOf("user", "secret", HostCore.TOKEN), listOf(data.username, data.password, data.token))
        // Only the server from HostCore appears: the unreachable "de" entry is filtered out by
        // country.
        assertEquals(listOf(host.server.address to "us"), data.servers.map { it.address to it.country })
        assertEquals("wireguard", response.trackingData.getString("server_protocol"))
        assertEquals(60000, response.connectionTimeout)
        assertEquals("8.8.8.8", response.vpnParams.dns1)
    }

    @Test
    fun patchesTheConfigAndFailsWithoutServers() {
        val extra = host.startExtras("us").apply { putString(SwitcherParametersReader.EXTRA_CONFIG_PATCHER, TokenPatcher::class.java.name) }
        val patched = Gson().fromJson(load(extra).getOrThrow().config, WireguardConfigData::class.java)
        assertEquals("patched", patched.token)

        // "fr" matches no server, so CarrierBackend throws, and its message names the requested
        // location.
        val failure = load(host.startExtras("fr")).exceptionOrNull()
        assertTrue("$failure", failure is PartnerRequestException && failure.message!!.contains("fr"))
    }

    /**
     * Created by ConfigPatcher.createPatcher through getDeclaredConstructor().newInstance(), so it
     * needs a no-argument constructor. The extras carry its binary class name, which Class.forName
     * accepts.
     */
    class TokenPatcher : ConfigPatcher {
        override fun patch(helper: JsonPatchHelper, credentials: PartnerApiCredentials, sessionConfig: SessionConfig) {
            helper.root.addProperty("token", "patched")
        }
    }
}
