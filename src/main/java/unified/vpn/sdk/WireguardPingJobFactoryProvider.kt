/*
 * Supplies a ping job factory whose job pings right away, then again a fixed gap after each ping
 * finishes, until cancelled. One runnable object both reschedules itself on a Handler bound to the
 * main looper and serves as the returned PingJob. It shares a cancelled flag and the current ping
 * with cancel.
 */
package unified.vpn.sdk

import android.content.Context
import android.os.Handler
import java.util.concurrent.TimeUnit

internal class WireguardPingJobFactoryProvider {

    fun getFactory(connectConfig: WireguardConnectConfig): WireguardPingJobFactory = PeriodicPingJobFactory()

    /** Pings at once, then every [WireguardTransport.DEFAULT_PING_GAP] seconds until cancelled. */
    private class PeriodicPingJobFactory : WireguardPingJobFactory() {
        override fun startPingJob(
            context: Context,
            wireguardDataSource: WireguardDataSource,
            credentials: VpnServiceCredentials,
            connectResponse: WireguardConnectConfig,
            stateListener: VpnStateListener,
        ): PingJob {
            val handler = Handler(context.mainLooper)
            val schedule = object : PingJob, Runnable {
                @Volatile
                private var cancelled = false

                @Volatile
                private var current: WireguardPingJob? = null

                override fun run() {
                    if (cancelled) {
                        return
                    }
                    val job = createPingJob(wireguardDataSource, credentials, connectResponse, stateListener)
                    // The gap counts from when a ping finishes, not from when it starts, so a slow
                    // ping pushes later ones back.
                    job.setOnFinished {
                        if (!cancelled) {
                            handler.postDelayed(this, TimeUnit.SECONDS.toMillis(WireguardTransport.DEFAULT_PING_GAP.toLong()))
                        }
                    }
                    current = job
                    job.execute()
                }

                override fun cancel() {
                    cancelled = true
                    // Clears a post already waiting and stops the running ping; the flag also
                    // stops any repost from a finish callback.
                    handler.removeCallbacks(this)
                    current?.cancel()
                }
            }
            schedule.run()
            return schedule
        }
    }
}
