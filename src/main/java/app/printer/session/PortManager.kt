/*
 * Serializes the opening of printer connections behind one shared mutex and keeps a list of the
 * connections it has created. openPort polls for the lock, reuses a matching tracked connection or
 * creates one, and refuses a connection that is already open. It then opens the connection with
 * whatever time remains. A failed open removes the connection from the list through releasePort,
 * and the lock is released on every exit from openPort.
 */
package app.printer.session

import android.content.Context
import app.printer.connection.PortFactory
import app.printer.connection.PrinterConnection
import app.util.Stopwatch
import com.starmicronics.stario10.InterfaceType
import com.starmicronics.stario10.StarIO10InUseException
import com.starmicronics.stario10.log.Logger
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex

internal object PortManager {
    /**
     * Connections persist across calls until releasePort removes them, so a device opened earlier
     * is found again.
     */
    private val openPorts = mutableListOf<PrinterConnection>()
    private val portMutex = Mutex()

    val opener = PortOpener()

    class PortOpener() {
        suspend fun openPort(
            interfaceType: InterfaceType, identifier: String, timeoutMillis: Int,
            context: Context,
        ): PrinterConnection {
            val timer = Stopwatch()
            timer.start()
            // tryLock does not suspend, so the loop polls every 10 ms. With timeoutMillis 500, it
            // throws once more than 500 ms have passed.
            while (!portMutex.tryLock())
                if (timeoutMillis < timer.elapsedMillis)
                    throw StarIO10InUseException("The device is in use by another process.").also {
                        Logger.createEntry(this).log { Logger.formatError(it) }
                    }
                else
                    delay(10)
            try {
                // A tracked entry is reused when matches(interfaceType, identifier) returns true for
                // it; otherwise a new one is created and tracked.
                val port = openPorts.firstOrNull {
                    it.matches(interfaceType, identifier)
                } ?: PortFactory.create(interfaceType, identifier, context).also {
                    openPorts.add(it)
                }
                // An open match means the device is already held, and the finally block still
                // unlocks the mutex.
                if (port.isOpen)
                    throw StarIO10InUseException(
                        "The device is in use by another process.",
                    ).also {
                        Logger.createEntry(this).log { Logger.formatError(it) }
                    }
                try {
                    // With timeoutMillis 3000 and 40 ms spent waiting for the lock, the open gets
                    // 2960 ms.
                    port.openAsync(timeoutMillis - timer.elapsedMillis.toInt())
                        .await()
                } catch (e: Exception) {
                    // Untracking here makes the next call create a fresh connection.
                    releasePort(port)
                    throw e
                }
                return port
            } finally {
                portMutex.unlock()
            }
        }

        fun releasePort(port: PrinterConnection) {
            openPorts.remove(port)
        }
    }
}
