/*
 * Drives a USB printer port. A status request flushes the port, feeds the probe status command to
 * a parser, runs it through Transceiver with the timeout, and returns the parser's status.
 * Finishing a job drains the receive buffer.
 */
package app.emulation

import app.command.EmulationProbeCommands
import app.parser.StarResponseParser
import app.printer.connection.UsbPort
import app.printer2.PrinterSession as ReceiveBufferDrainer
import app.util.Transceiver
import kotlinx.coroutines.async

internal open class SimplePrinter(rawPort: UsbPort) : BasePrinter(rawPort) {

    override val port: UsbPort = rawPort

    override fun requestStatus(timeout: Int) = scope.async {
        port.flush().await()

        val parser = StarResponseParser()
        parser.feed(EmulationProbeCommands.statusRequest().toList())

        Transceiver.transact(port, parser, timeout)

        parser.status()
    }

    /**
     * Runs the same steps as requestStatus.
     */
    override fun requestStatusAsync(timeout: Int) = scope.async {
        port.flush().await()

        val parser = StarResponseParser()
        parser.feed(EmulationProbeCommands.statusRequest().toList())

        Transceiver.transact(port, parser, timeout)

        parser.status()
    }

    override suspend fun finishJob(timeout: Int) = awaitCommand(timeout)

    /**
     * Waits until a ReceiveBufferDrainer built around this printer has drained within the timeout.
     */
    private suspend fun awaitCommand(timeout: Int) {
        ReceiveBufferDrainer(this).drainReceiveBuffer(timeout).await()
    }
}
