/*
 * Reads printer status over a USB port through a single Transceiver exchange with a StatusData
 * parser, converted to StarPrinterStatus. requestStatus adds a flush before that exchange, and
 * finishJob suspends until a PrintRunner has sent its status commands for this reader.
 */
package app.emulation

import app.printer.connection.PrinterConnection
import app.printer.session.StatusData
import app.printer2.PrintRunner
import app.util.Transceiver
import app.printer.connection.UsbPort
import com.starmicronics.stario10.StarPrinterStatus
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

class RawStatusReader(rawPort: UsbPort) : BasePrinter(rawPort) {
    override val port = rawPort

    override fun requestStatusAsync(timeout: Int): Deferred<StarPrinterStatus> = scope.async {
        fetchStatusInternal(port, timeout)
    }

    /**
     * Unlike requestStatusAsync, this flushes the port first and then does the same exchange.
     */
    override fun requestStatus(timeout: Int): Deferred<StarPrinterStatus> {
        return scope.async {
            getConnection().flush().await()
            fetchStatusInternal(port, timeout)
        }
    }

    /**
     * Uses the port parameter rather than the field, so both callers pass the same USB port but
     * any connection works here.
     */
    suspend fun fetchStatusInternal(port: PrinterConnection, timeout: Int): StarPrinterStatus {
        val status = StatusData()
        Transceiver.transact(port, status, timeout)
        return status.toStatus()
    }

    override fun getConnection(): PrinterConnection = port

    suspend override fun finishJob(timeout: Int) {
        awaitRequest(timeout)
    }

    suspend fun awaitRequest(printerTimeout: Int) {
        PrintRunner(this).sendStatusCommands(printerTimeout).await()
    }

}
