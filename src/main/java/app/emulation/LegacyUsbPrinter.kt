package app.emulation

import app.printer.session.ParseCode
import app.parser.StarResponseParser
import app.printer.connection.UsbPort
import app.printer2.EjectTask
import app.printer2.PrinterSession
import app.util.Stopwatch
import com.starmicronics.stario10.StarIO10CommunicationException
import com.starmicronics.stario10.StarPrinterStatus
import com.starmicronics.stario10.log.Logger
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

internal class LegacyUsbPrinter(port: UsbPort) : BasePrinter(port) {

    // 受信データが尽きるか、完全な応答を2回以上解析できるまで読み取り、最後に得た状態を返す
    suspend fun readStatus(): StarPrinterStatus? {
        var status: StarPrinterStatus? = null
        var success = 0

        var rx = StarResponseParser()
        // Each read asks for up to 1024 bytes. An empty read ends the loop.
        var bytes = port.readResponse(1024).await()
        // Bytes read and not yet parsed: a read may hold several frames or part of one.
        var pending = bytes
        while (true) {
            val result = rx.parse(pending, pending.size)
            // Bytes covered by the parse result, e.g. range 0..24 gives 24.
            val length = result.range.upper.toInt() - result.range.lower.toInt()
            if (result.code == ParseCode.Success) {
                success++
                status = rx.status()
            }

            // Stops once the bytes read so far ended with a whole frame and two or more frames
            // parsed. Returns null only if no frame parsed.
            if (bytes.isEmpty() || (length == pending.size && 2 <= success)) {
                break
            }

            // A new parser for each frame; after a frame the rest is parsed, after a byte that
            // starts none it is skipped, and only an unfinished frame waits for the next read.
            rx = StarResponseParser()
            when (result.code) {
                ParseCode.Success -> pending = result.remaining
                ParseCode.Failure -> pending = pending.drop(1)
                else -> {
                    bytes = port.readResponse(1024).await()
                    pending = pending + bytes
                }
            }
        }

        return status
    }

    override fun connect(timeout: Int): Deferred<Unit> {
        // The status from readStatus is discarded. The Deferred completes with Unit.
        return scope.async<Unit> { readStatus() }
    }

    override fun requestStatus(timeoutMillis: Int): Deferred<StarPrinterStatus> {
        return scope.async {
            val timer = Stopwatch().apply { start() }

            var status = readStatus()
            // Retries every 10 ms until a status arrives or timeoutMillis passes. A timeoutMillis
            // of zero or less allows one attempt only.
            while (status == null && timeoutMillis > timer.elapsedMillis) {
                kotlinx.coroutines.delay(10)

                status = readStatus()
            }
            // A timeout is logged before it is thrown as StarIO10CommunicationException.
            if (status == null) {
                val exception = StarIO10CommunicationException("Request timed out.")
                Logger.createEntry(this).log { Logger.formatError(exception) }
                throw exception
            }
            status
        }
    }

    override fun requestStatusAsync(timeoutMillis: Int): Deferred<StarPrinterStatus> {
        return scope.async {
            val timer = Stopwatch().apply { start() }

            var status = readStatus()
            while (status == null && timeoutMillis > timer.elapsedMillis) {
                kotlinx.coroutines.delay(10)

                status = readStatus()
            }
            if (status == null) {
                val exception = StarIO10CommunicationException("Request timed out.")
                Logger.createEntry(this).log { Logger.formatError(exception) }
                throw exception
            }
            status
        }
    }

    override suspend fun finishJob(timeoutMillis: Int) {
        sendCommand(timeoutMillis)
    }

    suspend fun sendCommand(timeoutMillis: Int) {
        EjectTask(PrinterSession(this), timeoutMillis).run()
    }

}
