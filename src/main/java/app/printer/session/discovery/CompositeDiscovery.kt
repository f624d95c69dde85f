/*
 * Passes one startDiscovery call to every wrapped discovery manager through a single shared
 * callback. That callback forwards each found printer under one lock and counts down the
 * discoveries still running. It passes onDiscoveryFinished on only when that count reaches zero.
 */
package app.printer.session.discovery

import android.content.Context
import com.starmicronics.stario10.StarDeviceDiscoveryManager
import com.starmicronics.stario10.StarPrinter

/**
 * Runs several discoveries at once: every printer any of them finds is reported, and
 * onDiscoveryFinished comes once, after the last of them has finished.
 */
class CompositeDiscovery(
    private val discoveries: List<StarDeviceDiscoveryManager>,
    @Suppress("UNUSED_PARAMETER") context: Context,
) : StarDeviceDiscoveryManager {
    private var time: Int = 10000

    /** Applies to each discovery. */
    override var discoveryTime: Int
        get() = time
        set(value) {
            time = value
            discoveries.forEach { it.discoveryTime = value }
        }

    override fun startDiscovery(callback: StarDeviceDiscoveryManager.Callback) {
        val lock = Any()
        // Lowered under the lock by each inner finish. With an empty list the caller is told at
        // once, because no inner discovery would ever finish.
        var running = discoveries.size

        if (running == 0) {
            callback.onDiscoveryFinished()
            return
        }

        val each = object : StarDeviceDiscoveryManager.Callback {
            override fun onPrinterFound(printer: StarPrinter) {
                synchronized(lock) {
                    callback.onPrinterFound(printer)
                }
            }

            override fun onDiscoveryFinished() {
                synchronized(lock) {
                    running -= 1

                    if (running == 0) {
                        callback.onDiscoveryFinished()
                    }
                }
            }
        }

        // The count is set before any start, so a discovery that finishes inside its own
        // startDiscovery call cannot bring it to zero early.
        discoveries.forEach { it.startDiscovery(each) }
    }

    override fun stopDiscovery() {
        discoveries.forEach { it.stopDiscovery() }
    }
}
