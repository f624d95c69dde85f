/*
 * Blocks the calling thread until Android grants USB permission for a device, the configured
 * timeout elapses or the thread is interrupted. awaitPermission sends at most one permission
 * request every 3000 ms across all instances, coordinated through the shared companion state, and
 * polls hasPermission every 100 ms while it waits. A call that finds a pending entry for the
 * device, or a request made too recently, returns the current permission state at once without
 * waiting.
 */
package app.util

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import com.starmicronics.stario10.StarIO10ErrorCode
import com.starmicronics.stario10.StarIO10IllegalHostDeviceStateException
import com.starmicronics.stario10.log.Logger

class UsbPermissionRequester(
    private val context: Context,
    timeout: Int
) {
    private val timeoutMs: Long
    private var interrupted = false

    companion object {
        /**
         * Shared by every instance; zero means no request is being throttled, so the next "now
         * minus this" check exceeds 3000.
         */
        var lastRequestTime: Long = 0
        /**
         * Keyed by device name and guarded by synchronizing on the map itself.
         */
        val pendingReceivers = hashMapOf<String, BroadcastReceiver>()
    }

    init {
        // Negative timeouts become 0, so the wait loop exits after its first 100 ms sleep if
        // permission is still missing.
        this.timeoutMs = if (timeout < 0) 0 else timeout.toLong()
    }

    fun awaitPermission(device: UsbDevice): Boolean {
        interrupted = false
        val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager?
        if (usbManager == null) {
            val e = StarIO10IllegalHostDeviceStateException(
                "USB unavailable.",
                StarIO10ErrorCode.UsbUnavailable
            )
            Logger.createEntry(this).log { Logger.formatError(e) }
            throw e
        } else {
            if (!usbManager.hasPermission(device)) {
                // True when a request is already pending or was made too recently, so no waiting is done
                val skipWait = synchronized(
                    pendingReceivers,
                    {
                        val intent = Intent("com.starmicronics.starmgsio.USB_PERMISSION")
                        val permissionIntent = PendingIntent.getBroadcast(context, 0, intent, 0)
                        val existRecv = pendingReceivers[device.deviceName]
                        if (existRecv != null) {
                            // A pending entry more than 3000 ms old unregisters every stored
                            // receiver and resets the throttle, but this call still skips waiting.
                            if (3000 < System.currentTimeMillis() - lastRequestTime) {
                                lastRequestTime = 0
                                for (item in pendingReceivers.values) {
                                    context.unregisterReceiver(item)
                                }
                                pendingReceivers.clear()
                            }
                            true
                        } else if (3000 < System.currentTimeMillis() - lastRequestTime) {
                            lastRequestTime = System.currentTimeMillis()
                            usbManager.requestPermission(device, permissionIntent)
                            false
                        } else {
                            true
                        }
                    }
                )
                val startTime = System.currentTimeMillis()
                while (!usbManager.hasPermission(device) && !skipWait) {
                    try {
                        Thread.sleep(100)
                    } catch (e: InterruptedException) {
                        interrupted = true
                    }
                    // The loop exits on interrupt, grant or timeout; a grant resets
                    // lastRequestTime so another device can be asked right away, and the device's
                    // pending entry is dropped in every case.
                    if (interrupted || usbManager.hasPermission(device) || (timeoutMs < System.currentTimeMillis() - startTime)) {
                        if (usbManager.hasPermission(device)) {
                            lastRequestTime = 0
                        }
                        synchronized(
                            pendingReceivers,
                            {
                                pendingReceivers.remove(device.deviceName)
                            }
                        )
                        break
                    }
                }
            }
            // A device that already has permission returns true without any request; skipped or
            // timed-out waits report whatever the manager says at this point.
            return usbManager.hasPermission(device)
        }
    }
}
