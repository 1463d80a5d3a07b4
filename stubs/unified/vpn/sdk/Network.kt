// Stand-in for the SDK core's network layer: plain HTTP POST of form params, its callback types,
// and the round-robin rotation over a list of domains.
package unified.vpn.sdk

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread

class PartnerRequestException(message: String, cause: Throwable? = null) : Exception(message, cause)

class CallbackData(val body: String, val httpCode: Int)

interface ApiCallback<T> {
    fun success(response: T)
    fun failure(error: PartnerRequestException)
}

class SdkNetworkLayer {

    /** Posts to http://domain+path off the calling thread; any HTTP answer is a success. */
    fun postRequest(domain: String, path: String, params: Map<String, String>, callback: ApiCallback<CallbackData>) {
        thread(isDaemon = true) {
            val form = params.entries.joinToString("&") {
                URLEncoder.encode(it.key, "UTF-8") + "=" + URLEncoder.encode(it.value, "UTF-8")
            }
            val data = try {
                val connection = URL("http://$domain$path").openConnection() as HttpURLConnection
                connection.connectTimeout = TIMEOUT_MS
                connection.readTimeout = TIMEOUT_MS
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                connection.outputStream.use { it.write(form.toByteArray()) }
                val code = connection.responseCode
                val stream = if (code < 400) connection.inputStream else connection.errorStream
                CallbackData(stream?.bufferedReader()?.use { it.readText() }.orEmpty(), code)
            } catch (e: IOException) {
                callback.failure(PartnerRequestException("no answer from $domain$path", e))
                return@thread
            }
            callback.success(data)
        }
    }

    companion object {
        private const val TIMEOUT_MS = 10_000
    }
}

/** Where each rotator keeps its place. */
class ReportUrlPrefs {
    private val positions = ConcurrentHashMap<String, Int>()

    fun position(key: String) = positions[key] ?: 0

    fun setPosition(key: String, position: Int) {
        positions[key] = position
    }
}

class RoundRobinUrlRotator(private val source: DomainSource, private val prefs: ReportUrlPrefs) {
    interface DomainSource {
        val domains: List<String>
    }

    private val key = source.domains.joinToString(",")

    val size: Int
        get() = source.domains.size

    fun provide(): String = source.domains[prefs.position(key) % size]

    fun fail(domain: String) {
        if (provide() == domain) {
            prefs.setPosition(key, (prefs.position(key) + 1) % size)
        }
    }
}
