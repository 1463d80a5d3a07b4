/*
 * Declares suspending worker-thread calls to connect, ping the status of and disconnect a
 * Wireguard session. Connect may return null. The later two calls also take the session id and an
 * extra returnParams bundle.
 */
package unified.vpn.sdk

import android.os.Bundle
import androidx.annotation.WorkerThread
import java.io.IOException

interface WireguardApi {

	@WorkerThread
	@Throws(IOException::class)
	suspend fun connect(
		config: String,
		extraParams: Bundle,
		publicKey: String
	): WireguardConnectConfig?

	@WorkerThread
	@Throws(IOException::class)
	suspend fun pingConnectionStatus(
		config: String,
		extraParams: Bundle,
		returnParams: Bundle,
		publicKey: String,
		sessionId: String
	)

	@WorkerThread
	@Throws(IOException::class)
	suspend fun disconnect(
		config: String,
		extraParams: Bundle,
		returnParams: Bundle,
		publicKey: String,
		sessionId: String
	)
}
