/*
 * Reads printer status over a Bluetooth port: each request flushes the port, runs one Transceiver
 * exchange with a StatusResponse parser and fails if no status was parsed; finishJob does nothing.
 */
package app.emulation

import app.printer.connection.BluetoothPort
import app.printer.connection.PrinterConnection
import app.printer.session.StatusResponse
import app.util.Transceiver
import com.starmicronics.stario10.StarPrinterStatus
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

class BasicStatusReader(rawPort: BluetoothPort) : BasePrinter(rawPort) {
    override val port = rawPort

    /**
     * Delegates to requestStatus, so the async variant also flushes before the exchange.
     */
    override fun requestStatusAsync(timeout: Int): Deferred<StarPrinterStatus> {
        return requestStatus(timeout)
    }

    override fun requestStatus(timeout: Int): Deferred<StarPrinterStatus> {
        return scope.async {
            port.flush().await()

            val parser = StatusResponse()
            Transceiver.transact(port, parser, timeout)

            parser.status ?: error("Parse is not succeeded.")
        }
    }


    override fun getConnection(): PrinterConnection = port

    suspend override fun finishJob(timeout: Int) {

    }
}
