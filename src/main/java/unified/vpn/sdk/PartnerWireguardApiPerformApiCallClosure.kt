/*
 * Bridges a callback-style API call into a coroutine: success resumes the suspended continuation
 * with the response, and failure resumes it by throwing the request exception.
 */
package unified.vpn.sdk

import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

internal class PartnerWireguardApiPerformApiCallClosure(private val continuation: CancellableContinuation<CallbackData>) : ApiCallback<CallbackData> {
	override fun success(response: CallbackData) {
		continuation.resume(response)
	}

	override fun failure(error: PartnerRequestException) {
		continuation.resumeWithException(error)
	}
}
