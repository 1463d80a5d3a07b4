/*
 * Lets a caller stop a running ping schedule through cancel.
 */
package unified.vpn.sdk

interface PingJob {
    fun cancel()
}
