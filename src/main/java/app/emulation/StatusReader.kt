/*
 * Reads LAN printer status over a second connection on port 9101, then writes one zero byte on the
 * main connection. requestStatusAsync adds an ETB counter parsed from up to 1024 bytes read on the
 * main connection into a buffer that persists between calls and is cleared by reset.
 */
package app.emulation

import app.printer.connection.LanConnection
import app.printer.connection.PrinterConnection
import app.printer.session.ParseCode
import app.printer.session.StatusParser
import app.printer.session.StatusRecord
import app.printer2.PrintRunner
import app.util.ByteQueue
import app.util.Stopwatch
import app.util.Transceiver
import com.starmicronics.stario10.StarIO10Exception
import com.starmicronics.stario10.StarPrinterStatus
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

class StatusReader(rawPort: LanConnection) : BasePrinter(rawPort) {
    override val port = rawPort

    /**
     * Holds main-connection bytes across calls so a reply split over several reads can still be
     * parsed; after a success only the unparsed tail is kept.
     */
    private val buffer = ByteQueue<Byte>()

    override fun getConnection(): PrinterConnection = port

    override fun reset() {
        getConnection().reset()
        buffer.clear()
    }

    override fun requestStatusAsync(timeout: Int): Deferred<StarPrinterStatus> {
        return scope.async {
            val status = requestStatus(timeout).await()
            val parser = StatusParser()
            val read = port.readResponse(1024)
            buffer.add(read.await())

            val result = parser.parse(buffer.snapshot(), buffer.size)
            // Any other parse code leaves the bytes buffered for the next call and returns the
            // status with its counter unchanged.
            if (result.code == ParseCode.Success) {
                status.detail.etbCounter = (parser.etbCounter ?: error("Parse is not succeeded.")).toInt()
                buffer.clear()
                buffer.add(result.remaining)
            }

            status
        }
    }

    override fun requestStatus(timeout: Int): Deferred<StarPrinterStatus> {
        return scope.async {
            val watch = Stopwatch()
            watch.start()

            val rx = StatusRecord()

            // Status is read over a separate connection on port 9101, retried every 100 ms until the timeout runs out
            while (true) {
                val statusPort = LanConnection(port.identifier, 9101)
                statusPort.nicInfo = port.nicInfo
                try {
                    // Each step gets what is left of the timeout: with 3000 ms and 2600 ms already
                    // spent, opening gets 400 ms and the exchange whatever remains after that.
                    statusPort.openAsync(timeout - watch.elapsedMillis.toInt()).await()

                    Transceiver.transact(statusPort, rx, timeout - watch.elapsedMillis.toInt())

                    statusPort.reset()
                    break
                } catch (e: StarIO10Exception) {
                    // A failed attempt is rethrown only once elapsed time passes the timeout, so
                    // an attempt ending exactly at the limit still retries.
                    if (timeout - watch.elapsedMillis.toInt() < 0) {
                        throw e
                    }
                    kotlinx.coroutines.delay(100)
                } finally {
                    // Closes a connection that a failed attempt left open.
                    if (statusPort.isOpen()) statusPort.reset()
                }
            }

            port.writeBlock(listOf(0.toByte()), timeout - watch.elapsedMillis.toInt()).await()

            rx.status ?: error("Parse is not succeeded.")
        }
    }

    suspend override fun finishJob(timeout: Int) {
        awaitRequest(timeout)
    }

    suspend fun awaitRequest(printerTimeout: Int) {
        PrintRunner(this).sendStatusCommands(printerTimeout).await()
    }
}
