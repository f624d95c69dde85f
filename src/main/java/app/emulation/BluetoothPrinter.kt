package app.emulation

import app.printer.connection.BluetoothPort
import app.printer.connection.PrinterConnection
import app.printer2.PrintRunner
import app.printer.session.StatusData
import app.util.Transceiver
import com.starmicronics.stario10.StarPrinterStatus
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

class BluetoothPrinter(val rawPort : BluetoothPort) : BasePrinter(rawPort) {

    override fun getConnection() : PrinterConnection {
        return this.rawPort
    }

    /**
     * Read the status.
     */
    override fun requestStatusAsync(millis: Int) : Deferred<StarPrinterStatus> {
        return scope.async {
            // request the status
            readStatusFromPort(this@BluetoothPrinter.rawPort,millis)
        }
    }

    override fun requestStatus(millis: Int) : Deferred<StarPrinterStatus> {
        // Unlike requestStatusAsync, this flushes the connection first and waits for the flush to
        // finish before the status exchange starts.
        return scope.async {
            getConnection().flush().await()

            readStatusFromPort(this@BluetoothPrinter.rawPort, millis)
        }
    }

    /**
     * This sends the printer status commands within the timeout.
     */
    override suspend fun finishJob(timeout : Int) {
        this.awaitCommand(timeout)
    }

    /**
     * Send the print status command to the printer then read the status response.
     * @param connection This is the target for writing the request.
     * @param timeout Timeout for the exchange.
     * @return Returns the status event.
     */
    suspend fun readStatusFromPort(connection : PrinterConnection, timeout : Int) : StarPrinterStatus
    {
        val statusData = StatusData()

        // The timeout covers the whole write-and-read exchange, which fills statusData before it
        // is turned into a status.
        Transceiver.transact(connection, statusData, timeout)

        return statusData.toStatus()
    }

    suspend fun awaitCommand(timeout: Int) {
        PrintRunner(this@BluetoothPrinter).sendStatusCommands(timeout).await()
    }
}
