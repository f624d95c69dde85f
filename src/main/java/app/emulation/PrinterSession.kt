/*
 * Serves reads on a LAN printer connection from whole parsed responses. Each read first drains the
 * port through pollAll, and bytes that don't yet form a response wait in incoming for a later
 * call. Status is asked on a second connection to port 9101, using the same identifier and
 * nicInfo, and is retried until the timeout runs out.
 */
package app.emulation

import app.command.StatusCodes
import app.printer.session.ParseCode
import app.parser.StarResponseParser
import android.util.Range
import app.printer.connection.LanConnection
import app.printer2.PrinterSession as ReceiveBufferDrainer
import app.util.ByteQueue
import app.util.Stopwatch
import app.util.Transceiver
import com.starmicronics.stario10.StarIO10Exception
import kotlinx.coroutines.async

internal class PrinterSession(private val rawPort: LanConnection) : BasePrinter(rawPort) {

    /**
     * Raw bytes read from the port that no parse has consumed yet.
     */
    private val incoming = ByteQueue<Byte>()
    /**
     * Payloads of successfully parsed responses, which the read methods take from.
     */
    private val parsed = ByteQueue<Byte>()

    override val port: LanConnection
        get() = rawPort

    override fun reset() {
        port.reset()
        // Both queues are emptied so that partial bytes from before the reset can't join later
        // replies.
        incoming.clear()
        parsed.clear()
    }

    override fun readResponse(n: Int) = scope.async {
        pollAll()
        parsed.take(n).toList()
    }

    override fun requestStatus(timeout: Int) = scope.async {
        val stopwatch = Stopwatch()
        stopwatch.start()

        rawPort.flush().await()

        val parser = StarResponseParser()

        var error: StarIO10Exception? = null
        // Retry on a separate connection until the timeout runs out.
        while(true) {
            val statusPort = LanConnection(rawPort.identifier, 9101)
            statusPort.nicInfo = rawPort.nicInfo
            try {
                // Each step gets only the time left, so for a timeout of 3000 with 1200 ms already
                // spent, the open gets 1800.
                statusPort.openAsync(timeout - stopwatch.elapsedMillis.toInt()).await()

                parser.feed(StatusCodes.statusRequest().toList())

                Transceiver.transact(statusPort, parser, timeout - stopwatch.elapsedMillis.toInt())
                statusPort.reset()
                break
            } catch (e: StarIO10Exception) {
                error = e
            } finally {
                // Closes a connection that a failed attempt left open.
                if (statusPort.isOpen()) statusPort.reset()
            }
            // The loop only reaches this check after a caught exception, so error is set whenever
            // it is thrown.
            if (timeout - stopwatch.elapsedMillis.toInt() < 0) {
                throw error!!
            }
            kotlinx.coroutines.delay(100)
        }

        rawPort.writeBlock(listOf(0.toByte()), timeout - stopwatch.elapsedMillis.toInt()).await()

        parser.status()
    }

    override fun requestStatusAsync(timeout: Int) = requestStatus(timeout)

    override fun readRange(range: Range<Int>) = scope.async {
        pollAll()
        parsed.takeRange(range).toList()
    }

    override fun readBlock(n: Int) = scope.async {
        pollAll()
        parsed.take(n).toList()
    }

    private suspend fun pollAll() {
        while(true) {
            // Reads 1024-byte chunks until one comes back empty.
            val bytes = rawPort.readResponse(1024).await()
            if (bytes.isEmpty()) {
                break
            }
            incoming.add(bytes)
        }
        val all = incoming.snapshot().toByteArray()
        val buffer = mutableListOf<Byte>()
        // Each longer prefix is parsed with a fresh parser, and an incomplete prefix keeps
        // growing. For 5 bytes holding a 3-byte response, prefixes of 1 and 2 bytes wait, the
        // 3-byte prefix succeeds, and the last 2 bytes start a new prefix.
        all.forEach {
            buffer.add(it)
            val parser = StarResponseParser()
            val code = parser.parse(buffer, buffer.size).code
            if (code == ParseCode.Success) {
                parsed.add(parser.data ?: throw IllegalStateException("Parse is not succeeded."))
                incoming.removeRange(Range(0, buffer.size))
                buffer.clear()
            } else if (code == ParseCode.Failure) {
                // Drops the bytes that are no response from the front of incoming too.
                incoming.removeRange(Range(0, buffer.size))
                buffer.clear()
            }
        }
    }

    override suspend fun finishJob(timeout: Int) = awaitCommand(timeout)

    private suspend fun awaitCommand(timeout: Int) {
        ReceiveBufferDrainer(this).drainReceiveBuffer(timeout).await()
    }
}
