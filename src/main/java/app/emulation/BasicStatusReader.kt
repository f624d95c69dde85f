package app.emulation

import app.printer.connection.BluetoothPort
import app.printer.connection.PrinterConnection
import app.printer.session.StatusResponse
import app.util.Transceiver
import com.starmicronics.stario10.StarPrinterStatus
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

class BasicStatusReader(rawPort: BluetoothPort) : BasePrinter(rawPort) {
    val port = rawPort

    override fun fetchStatusAsync(timeout: Int): Deferred<StarPrinterStatus> {
        // Both fetch paths are the same and always start a session.
        return fetchStatus(timeout)
    }

    override fun fetchStatus(timeout: Int): Deferred<StarPrinterStatus> {
        return scope.async {
            port.startSession().await()

            val parser = StatusResponse()
            Transceiver.instance.transact(port, parser, timeout)

            // Fails if the exchange ended without a parsed status.
            parser.status ?: error("Parse is not succeeded.")
        }
    }


    override val printerConnection: PrinterConnection
        get() = port

    /**
     * No status commands are sent for this connection type.
     */
    suspend override fun sendAndAwait(timeout: Int) {

    }
}
