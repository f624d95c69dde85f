/*
 * Serves status requests and job completion for a Bluetooth printer in the Star emulations that
 * EmulationFactory routes here. Both status methods run the same coroutine on the shared scope.
 * Each awaits a port flush, loads a StarResponseParser with the status-request bytes, and runs
 * Transceiver.transact on the port with the timeout. It then returns the parser's status.
 * Finishing a job drains the receive buffer through a new PrinterSession wrapped around this
 * printer.
 */
package app.emulation

import app.command.EmulationProbeCommands
import app.parser.StarResponseParser
import app.printer.connection.BluetoothPort
import app.printer2.PrinterSession
import app.util.Transceiver
import com.starmicronics.stario10.StarPrinterStatus
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

/**
 * StarLine や Star のエミュレーションを使用します。
 *
 * @property port 各種操作に用いるポート
 */
internal class DirectPrinter(override val port: BluetoothPort) : BasePrinter(port) {

    override fun requestStatus(timeoutMillis: Int): Deferred<StarPrinterStatus> {
        return scope.async {
            // The flush is awaited before the parser is built, so the exchange starts only after
            // the port has finished flushing.
            port.flush().await()
            val response = StarResponseParser()
            response.feed(EmulationProbeCommands.statusRequest().toList())
            Transceiver.transact(port, response, timeoutMillis)

            response.status()
        }
    }

    /**
     * Same steps as requestStatus, each call with its own StarResponseParser.
     */
    override fun requestStatusAsync(timeoutMillis: Int): Deferred<StarPrinterStatus> {
        return scope.async {
            port.flush().await()
            val response = StarResponseParser()
            response.feed(EmulationProbeCommands.statusRequest().toList())
            Transceiver.transact(port, response, timeoutMillis)

            response.status()
        }
    }

    override suspend fun finishJob(timeoutMillis: Int) {
        sendCommand(timeoutMillis)
    }

    suspend fun sendCommand(timeoutMillis: Int) {
        // Suspends until the drain completes, so finishJob returns only after it.
        PrinterSession(this).drainReceiveBuffer(timeoutMillis).await()
    }

}
