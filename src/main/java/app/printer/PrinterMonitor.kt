package app.printer

import app.emulation.PrinterController
import app.printer.detect.PrinterModelInfo
import app.util.ExpiryTimer
import app.util.PrinterMonitorBase
import app.util.Stopwatch
import com.starmicronics.stario10.DisplayDelegate
import com.starmicronics.stario10.DrawerDelegate
import com.starmicronics.stario10.InputDeviceDelegate
import com.starmicronics.stario10.PrinterDelegate
import com.starmicronics.stario10.StarIO10Exception
import com.starmicronics.stario10.StarPrinterModel
import com.starmicronics.stario10.log.Logger
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Every connection use runs under this mutex, so status polling and other holders of the same
 * mutex never talk to the printer at the same time.
 */
class PrinterMonitor(/**
 * Mutex controlling access to printer resources.
 */
    private val mutex: Mutex,
) : PrinterMonitorBase() {
    /**
     * Communication connection.
     */
    var connection: PrinterController? = null

    /**
     * Delegate which receives printer status.
     */
    var printerDelegate: PrinterDelegate? = null

    /**
     * Delegate which receives cash drawer status.
     */
    var drawerDelegate: DrawerDelegate? = null

    /**
     * Delegate which receives input device status.
     */
    var inputDeviceDelegate: InputDeviceDelegate? = null

    /**
     * Delegate which receives display status.
     */
    var displayDelegate: DisplayDelegate? = null

    /**
     * Handler which attaches printer status delegate to printer.
     */
    var printerHandler: StatusHandler? = null

    /**
     * Handler which attaches cash drawer status delegate to printer.
     */
    var drawerHandler: StatusHandler? = null

    /**
     * Handler which attaches input device status delegate to printer.
     */
    var inputHandler: StatusHandler? = null

    /**
     * Handler which attaches display status delegate to printer.
     */
    var displayHandler: StatusHandler? = null

    /**
     * Optional error handler.
     */
    var errorListener: ErrorListener? = null

    /**
     * Printer model, needed to adjust communication capabilities.
     */
    internal var model = StarPrinterModel.Unknown

    /**
     * Sends status queries to the printer, and forwards any responses to the delegates.
     *
     * @param connection
     *   Printer connection.
     * @param timeout
     *   Maximum time to wait, in milliseconds.
     */
    suspend fun monitorStatus(connection: PrinterController, timeout: Int) {
        // Start timing so we can enforce timeout.
        val stopwatch = Stopwatch()
        stopwatch.start()

        // Find active handlers.
        val handlers = this.collectHandlers()
        // With no handlers attached, the connection is never touched.
        if (handlers.isEmpty()) {
            return
        }

        // Check which handlers need printer status, and gather the bytes to send to peripherals.
        var needsPrinterStatus = false
        val buffer = ArrayList<Byte>()
        for (handler in handlers) {
            // The printer status is queried once if any handler asks for it, not once per handler.
            needsPrinterStatus = needsPrinterStatus or handler.needsPrinterStatus()
            // Peripheral requests are joined in collectHandlers order and sent in one write.
            buffer.addAll(handler.getRequest())
        }

        try {
            // Prioritize getting status on the printer.
            connection.flush().await()
            if (needsPrinterStatus) {
                val response =
                    connection.queryStatus(timeout - stopwatch.elapsedMillis.toInt()).await()
                for (handler in handlers) {
                    // A stop request stops notifying the remaining handlers.
                    if (this.running && !isStopRequested()) {
                        handler.onStatusChanged(response)
                    } else {
                        return
                    }
                }
            }

            // Nothing to send to peripherals.
            if (buffer.isEmpty()) {
                return
            }

            // Otherwise wait for peripheral responses.
            connection.writeBlock(buffer, timeout - stopwatch.elapsedMillis.toInt()).await()
            // Bytes build up across reads, so each handler checks everything received so far.
            val response = ArrayList<Byte>()
            val pending = ArrayList(handlers)
            while (true) {
                response.addAll(connection.readResponse(1024).await())
                // This loop walks a copy, because pending shrinks while it runs.
                for (handler in ArrayList(pending)) {
                    if (!this.running || isStopRequested()) {
                        return
                    }
                    if (handler.checkResponse(response)) {
                        pending.remove(handler)
                    }
                }
                // The timeout is checked only after a read finishes, so the last read can run past
                // it.
                if (pending.isEmpty() || timeout < stopwatch.elapsedMillis) {
                    break
                }
            }
        } catch (e: StarIO10Exception) {
            // Only StarIO10Exception is caught here; any other exception goes to the caller.
            reportError(e)
        }
    }

    /**
     * Monitors the printer for status until told to stop.
     */
    override suspend fun keepPolling(expiry: ExpiryTimer) {
        // Get connection instance.
        val connection = this.connection ?: throw IllegalStateException()
        while (true) {
            // Check if we're done waiting.
            if (expiry.expired) {
                break
            }

            // Get status, may block on an active job.
            this.mutex.withLock {
                monitorStatus(connection, 10000)
            }

            // Wait for a while.
            delay(500L)
        }
    }

    /**
     * Changes the printer model.
     *
     * @param model
     *   New model number.
     */
    fun setModel(model: StarPrinterModel) {
        // Handlers are rebuilt only here, so delegates set later have no effect until the next
        // call.
        this.model = model

        // Attach handler for receiving printer status.
        this.printerHandler = this.printerDelegate?.let(::PrinterStatusHandler)

        // Attach handler for receiving drawer status.
        this.drawerHandler = this.drawerDelegate?.let(::DrawerStatusAdapter)

        // Attach handler for receiving input device status.
        this.inputHandler = this.inputDeviceDelegate?.takeIf {
            // A model missing from the lookup gets no input handler.
            PrinterModelInfo.models[this.model]?.supportsInputDevice ?: false
        }?.let(::InputDeviceStatusAdapter)

        // Attach handler for receiving display status.
        this.displayHandler = this.displayDelegate?.takeIf {
            // A model missing from the lookup gets no display handler.
            PrinterModelInfo.models[this.model]?.supportsDisplay ?: false
        }?.let(::DisplayStatusAdapter)
    }

    /**
     * Finds the status handlers which should be attached to a printer.
     *
     * @return List of status handlers.
     */
    fun collectHandlers(): List<StatusHandler> {
        // This order sets both the order of the write bytes and the order of notification.
        return listOfNotNull(
            this.printerHandler,
            this.drawerHandler,
            this.inputHandler,
            this.displayHandler,
        )
    }

    /**
     * Stops polling; called when the printer is closed.
     */
    override fun onStop() = stop()

    /**
     * Reports communication errors to all delegates.
     *
     * @param e
     *   Exception that was raised during communication.
     */
    private fun reportError(e: StarIO10Exception) {
        // A log entry is written only for delegates that are set.
        if (this.printerDelegate != null) {
            Logger.createEntry(this).log(PrinterErrorLog)
        }
        this.printerDelegate?.onCommunicationError(e)

        if (this.drawerDelegate != null) {
            Logger.createEntry(this).log(DrawerErrorLog)
        }
        this.drawerDelegate?.onCommunicationError(e)

        if (this.inputDeviceDelegate != null) {
            Logger.createEntry(this).log(InputDeviceErrorLog)
        }
        this.inputDeviceDelegate?.onCommunicationError(e)

        if (this.displayDelegate != null) {
            Logger.createEntry(this).log(DisplayErrorLog)
        }
        this.displayDelegate?.onCommunicationError(e)

        this.errorListener?.onError(e)

        // Any single communication error stops monitoring after every listener has been told.
        stop()
    }
}
