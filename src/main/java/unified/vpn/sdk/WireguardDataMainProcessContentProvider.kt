/*
 * Exposes WireGuard session operations (connect, status update, disconnect) to other processes
 * through ContentProvider.call. It maps a method name and a Bundle of extras onto a
 * PartnerWireguardApi call, then packs the outcome into a reply Bundle. onCreate must run first,
 * because it builds the api from DepsLocator dependencies. call blocks its thread while
 * callSuspend runs the work on the IO dispatcher. Replies carry EXTRA_RESULT_CODE: success after a
 * finished call, or error plus the serialized exception when buildApiCall throws. query, getType
 * and the insert, delete and update methods return null or throw.
 */
package unified.vpn.sdk

import android.annotation.SuppressLint
import android.content.ContentProvider
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

class WireguardDataMainProcessContentProvider : ContentProvider() {

    companion object {

        /**
         * Values written under EXTRA_RESULT_CODE in the replies built by callSuspend and
         * buildApiCall.
         */
        const val RESULT_CODE_SUCCESS = 0
        const val RESULT_CODE_ERROR = 1

        /**
         * Method names accepted by call; any other name raises UnsupportedOperationException,
         * which comes back as an error reply.
         */
        const val METHOD_WIREGUARD_UPDATE = "wireguard/update"
        const val METHOD_WIREGUARD_CONNECT = "wireguard/connect"
        const val METHOD_WIREGUARD_DISCONNECT = "wireguard/disconnect"

        /**
         * Bundle keys read from the request (public key, session id, custom and return params,
         * config) or written into the reply (response, result code, exception).
         */
        const val EXTRA_PUBLIC_KEY = "wireguard:public_key"
        const val EXTRA_SESSION_ID = "wireguard:session_id"
        const val EXTRA_CUSTOM_PARAMS = "wireguard:custom:params"
        const val EXTRA_RETURN_PARAMS = "wireguard:return:params"
        const val EXTRA_CONFIG = "wireguard:config"
        const val EXTRA_RESPONSE = "wireguard:response"
        const val EXTRA_RESULT_CODE = "wireguard:result_code"
        const val EXTRA_EXCEPTION = "wireguard:exception"

        /**
         * Appends ".wireguard.provider" to the package name, so "com.example.app" gives
         * "com.example.app.wireguard.provider"; callers reach this provider only if the manifest
         * declares the same authority.
         */
        fun authority(context: Context): String {
            return String.format("%s.wireguard.provider", context.packageName)
        }

        fun getContentProviderUri(context: Context): Uri {
            return Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(authority(context))
                .path("credentials")
                .build()
        }

        val LOGGER = Logger.create("WireguardContentProvider")

    }

    /**
     * Stays null until onCreate runs; callSuspend fails its check while it is null.
     */
    private var wireguardApi: WireguardApi? = null

    override fun onCreate(): Boolean {
        LOGGER.verbose("onCreate wireguard content provider")

        val gson = DepsLocator.instance().provide(Gson::class.java)
        val reportUrlPrefs = DepsLocator.instance().provide(ReportUrlPrefs::class.java)
        val networkLayer = DepsLocator.instance().provide(SdkNetworkLayer::class.java)
        // The api gets the Gson, ReportUrlPrefs and SdkNetworkLayer from the shared DepsLocator,
        // so those must be registered before the provider starts.
        wireguardApi = PartnerWireguardApi(gson, reportUrlPrefs, networkLayer)
        return true
    }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor? {
        // Queries are not served; every caller gets a null cursor.
        return null
    }

    /**
     * runBlocking holds the calling thread until callSuspend finishes, so the caller gets the
     * final reply, not a pending result.
     */
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        return runBlocking {
            return@runBlocking callSuspend(method, arg, extras)
        }
    }

    /**
     * The check and requireNotNull run outside the try, so a missing api or null extras throw
     * straight to the caller instead of producing an error Bundle. Anything thrown inside
     * buildApiCall is caught and returned with RESULT_CODE_ERROR and the exception under
     * EXTRA_EXCEPTION.
     */
    @SuppressLint("NewApi")
    suspend fun callSuspend(method: String, arg: String?, extras: Bundle?): Bundle? {
        check(wireguardApi != null) { "wireguardApi must not be null" }
        requireNotNull(extras) { "bundle must not be empty!" }

        try {
            val result = buildApiCall(method, extras)
            LOGGER.verbose(null, String.format("wireguard api call %s finished successfully, result = %s", method, result))
            return result
        } catch (ex: Exception) {
            LOGGER.warning(ex, String.format("wireguard api call %s finished with an error", method))
            val response = Bundle()
            response.putInt(EXTRA_RESULT_CODE, RESULT_CODE_ERROR)
            response.putSerializable(EXTRA_EXCEPTION, ex)
            return response
        }
    }

    private suspend fun buildApiCall(
        method: String,
        extras: Bundle
    ): Bundle {
        // Runs the api calls on Dispatchers.IO, away from the thread that entered call.
        return withContext(Dispatchers.IO) {
            val response = Bundle()
            when (method) {
                METHOD_WIREGUARD_CONNECT -> {
                    // Sets the classLoader to WireguardSettings' loader so Parcelable values
                    // inside the custom params can be unparceled.
                    val customParams = getCustomParams(extras).apply {
                        this.classLoader = WireguardSettings::class.java.classLoader
                    }
                    val config = getConfig(extras)
                    // Only connect returns a value, which goes under EXTRA_RESPONSE; update and
                    // disconnect replies carry just the result code.
                    val result = wireguardApi?.connect(
                        config,
                        customParams,
                        getPublicKey(extras)
                    )
                    response.apply {
                        putParcelable(EXTRA_RESPONSE, result)
                        putInt(EXTRA_RESULT_CODE, RESULT_CODE_SUCCESS)
                    }
                }
                // Update and disconnect also need return params and a session id. If either is
                // absent, IllegalArgumentException is thrown before the api method runs.
                METHOD_WIREGUARD_UPDATE -> {
                    val customParams = getCustomParams(extras).apply {
                        this.classLoader = WireguardSettings::class.java.classLoader
                    }
                    val returnParams = getReturnParams(extras)
                    val config = getConfig(extras)
                    wireguardApi?.pingConnectionStatus(
                        config,
                        customParams,
                        returnParams,
                        getPublicKey(extras),
                        getSessionId(extras)
                    )
                    response.apply {
                        putInt(EXTRA_RESULT_CODE, RESULT_CODE_SUCCESS)
                    }
                }
                METHOD_WIREGUARD_DISCONNECT -> {
                    val customParams = getCustomParams(extras).apply {
                        this.classLoader = WireguardSettings::class.java.classLoader
                    }
                    val config = getConfig(extras)
                    val returnParams = getReturnParams(extras)
                    wireguardApi?.disconnect(
                        config,
                        customParams,
                        returnParams,
                        getPublicKey(extras),
                        getSessionId(extras)
                    )
                    response.apply {
                        putInt(EXTRA_RESULT_CODE, RESULT_CODE_SUCCESS)
                    }
                }
                else -> {
                    throw UnsupportedOperationException("method $method not supported")
                }
            }
            return@withContext response
        }
    }

    /**
     * Each getter throws IllegalArgumentException when its key is absent, and callSuspend turns
     * that into an error reply.
     */
    private fun getCustomParams(extras: Bundle): Bundle {
        return extras.getBundle(EXTRA_CUSTOM_PARAMS)
            ?: throw IllegalArgumentException("EXTRA_CUSTOM_PARAMS must be provided")
    }

    private fun getReturnParams(extras: Bundle): Bundle {
        return extras.getBundle(EXTRA_RETURN_PARAMS)
            ?: throw IllegalArgumentException("EXTRA_RETURN_PARAMS must be provided")
    }

    private fun getConfig(extras: Bundle): String {
        return extras.getString(EXTRA_CONFIG)
            ?: throw IllegalArgumentException("EXTRA_CONFIG must be provided")
    }

    private fun getPublicKey(params: Bundle): String {
        return params.getString(EXTRA_PUBLIC_KEY)
            ?: throw IllegalArgumentException("EXTRA_PUBLIC_KEY must be provided")
    }

    private fun getSessionId(params: Bundle): String {
        return params.getString(EXTRA_SESSION_ID)
            ?: throw IllegalArgumentException("EXTRA_SESSION_ID must be provided")
    }

    /**
     * No MIME type is reported for any uri.
     */
    override fun getType(uri: Uri): String? {
        return null
    }

    /**
     * Writes through insert, delete and update are rejected; operations travel only through call.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        throw UnsupportedOperationException("insert not supported")
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        throw UnsupportedOperationException("delete not supported")
    }

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?
    ): Int {
        throw UnsupportedOperationException("update not supported")
    }
}
