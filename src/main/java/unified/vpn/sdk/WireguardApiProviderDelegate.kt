/*
 * Forwards a named method call with a Bundle to a content provider on the IO dispatcher. Any
 * exception the provider packed into its reply is rethrown here. Otherwise the reply's parcelable
 * response is returned, or null when there is no reply or no response in it.
 */
package unified.vpn.sdk

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.os.Parcelable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class WireguardApiProviderDelegate(private val context: Context) {
    @SuppressLint("NewApi")
    suspend fun performWireguardApiCall(method: String, params: Bundle): Parcelable? =
        withContext(Dispatchers.IO) {
            val response = context.contentResolver.call(
                WireguardDataMainProcessContentProvider.getContentProviderUri(context),
                method,
                null,
                params
            )

            // The class loader must be set before reading serializable or parcelable extras, so
            // that types from this package can be unmarshalled from the bundle.
            response?.classLoader =
                WireguardDataMainProcessContentProvider::class.java.classLoader

            val exception =
                response?.getSerializableCompat(WireguardDataMainProcessContentProvider.EXTRA_EXCEPTION, Exception::class.java)
            if (exception != null) {
                throw exception
            }

            response?.getParcelableCompat(WireguardDataMainProcessContentProvider.EXTRA_RESPONSE, Parcelable::class.java)
        }
}
