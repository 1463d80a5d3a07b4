// Stand-in for the SDK core's service locator, logger, reconnection base classes and Bundle compat getters.
package unified.vpn.sdk

import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcel
import android.os.Parcelable
import android.util.Log
import java.io.Serializable
import java.util.concurrent.ConcurrentHashMap

class DepsLocator private constructor() {
    private val providers = ConcurrentHashMap<Class<*>, (Map<String, Any>?) -> Any>()

    fun <T : Any> register(clz: Class<T>, provider: (Map<String, Any>?) -> T) {
        providers[clz] = provider
    }

    fun <T> provide(clz: Class<T>, opts: Map<String, Any>? = null): T =
        clz.cast(requireNotNull(providers[clz]) { "nothing provides ${clz.name}" }(opts))

    companion object {
        private val INSTANCE = DepsLocator()

        @JvmStatic
        fun instance() = INSTANCE
    }
}

class Logger private constructor(private val tag: String) {

    fun info(message: String, vararg args: Any?) = log(Log.INFO, null, message, args)
    fun debug(message: String, vararg args: Any?) = log(Log.DEBUG, null, message, args)
    fun verbose(message: String, vararg args: Any?) = log(Log.VERBOSE, null, message, args)
    fun verbose(t: Throwable?, message: String, vararg args: Any?) = log(Log.VERBOSE, t, message, args)
    fun warning(message: String, vararg args: Any?) = log(Log.WARN, null, message, args)
    fun warning(t: Throwable?, message: String, vararg args: Any?) = log(Log.WARN, t, message, args)
    fun error(t: Throwable?, message: String, vararg args: Any?) = log(Log.ERROR, t, message, args)

    private fun log(priority: Int, t: Throwable?, message: String, args: Array<out Any?>) {
        val text = if (args.isEmpty()) message else String.format(message, *args)
        Log.println(priority, tag, if (t == null) text else text + "\n" + Log.getStackTraceString(t))
    }

    companion object {
        @JvmStatic
        fun create(tag: String) = Logger(tag)
    }
}

class VpnStartArguments(val virtualLocation: String)

/** Runs the host's start after the delay, on the main looper. */
class ReconnectManager(private val start: (VpnStartArguments, String) -> Unit) {
    private val handler = Handler(Looper.getMainLooper())

    fun scheduleVpnStart(arguments: VpnStartArguments, delayMs: Long, reason: String) {
        handler.postDelayed({ start(arguments, reason) }, delayMs)
    }
}

abstract class ReconnectExceptionHandler : Parcelable {
    private val reconnectionAttemptLimit: Int
    lateinit var reconnectManager: ReconnectManager

    constructor(reconnectionAttemptLimit: Int) {
        this.reconnectionAttemptLimit = reconnectionAttemptLimit
    }

    constructor(inParcel: Parcel) {
        reconnectionAttemptLimit = inParcel.readInt()
    }

    open fun canHandleException(
        vpnStartArguments: VpnStartArguments,
        lastStartCredentials: VpnServiceCredentials?,
        vpnException: VpnException,
        vpnState: VpnState,
        attemptNumber: Int,
    ): Boolean = attemptNumber < reconnectionAttemptLimit

    abstract fun handleException(
        vpnStartArguments: VpnStartArguments,
        vpnServiceCredentials: VpnServiceCredentials?,
        e: VpnException,
        attemptNumber: Int,
    )

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(reconnectionAttemptLimit)
    }

    override fun describeContents() = 0
}

@Suppress("DEPRECATION", "UNCHECKED_CAST")
fun <T : Serializable> Bundle.getSerializableCompat(key: String, clz: Class<T>): T? =
    if (Build.VERSION.SDK_INT >= 33) getSerializable(key, clz) else getSerializable(key) as? T

@Suppress("DEPRECATION")
fun <T : Parcelable> Bundle.getParcelableCompat(key: String, clz: Class<T>): T? =
    if (Build.VERSION.SDK_INT >= 33) getParcelable(key, clz) else getParcelable(key)
