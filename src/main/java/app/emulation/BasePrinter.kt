/*
 * Provides the shared printer behaviour: the raw I/O calls are forwarded to the connection
 * returned by getConnection, which by default is the port given to the constructor. Status queries
 * call the abstract requestStatus or requestStatusAsync, which subclasses implement, and then log
 * the result. Asynchronous work runs in one scope on Dispatchers.Default under a SupervisorJob.
 */
package app.emulation

import android.util.Range
import app.printer.connection.PrinterConnection
import app.util.Stopwatch
import com.starmicronics.stario10.StarIO10CommunicationException
import com.starmicronics.stario10.StarPrinterEmulation
import com.starmicronics.stario10.StarPrinterStatus
import com.starmicronics.stario10.log.Logger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async

abstract class BasePrinter(rawPort : PrinterConnection) : PrinterController {

    /**
     *  Definition for the connection method this printer is using.
     */
    open val port: PrinterConnection = rawPort

    /**
     * Currently selected printer emulation type.
     */
    var mEmulation : StarPrinterEmulation = StarPrinterEmulation.Unknown

    /**
     * A SupervisorJob stops a failure in one async block from cancelling the other blocks in
     * scope, while cancelling this job cancels all of them.
     */
    val job : CompletableJob = SupervisorJob()

    /**
     * Scope in which the deferred operations of this printer run.
     */
    val scope : CoroutineScope = CoroutineScope(Dispatchers.Default + job)

    override fun readBlock(length : Int) : Deferred<List<Byte>> {
        return getConnection().readBlock(length)
    }

    /**
     * Read a response from the connected printer.
     * Keeps reading until exactly the requested number of bytes has arrived or the timeout has elapsed.
     * @param bytesToRead number of bytes to read.
     * @param timeoutMillis timeout in milliseconds.
     * @return deferred promise containing the data.
     */
    override fun readBlockAt(bytesToRead : Int, timeoutMillis : Int) : Deferred<List<Byte>> {
        // Polls readResponse until the collected size equals bytesToRead. The elapsed time is
        // checked only between reads, so one slow readResponse is not cut short by timeoutMillis.
        return scope.async {
            val data = ArrayList<Byte>()
            val stopwatch = Stopwatch()
            stopwatch.start()

            // The first read happens before any timeout check, so even a timeout of 0 gets one
            // read attempt; here data is empty, so the full bytesToRead is requested.
            data.addAll(readResponse(bytesToRead - data.size).await())
            while (data.size != bytesToRead) {
                // The comparison is strict: with timeoutMillis 500, an elapsed time of 500 keeps
                // polling and 501 throws.
                if (timeoutMillis < stopwatch.elapsedMillis) {
                    val e = StarIO10CommunicationException("Request timed out.")
                    Logger.createEntry(this).log {
                        Logger.formatError(e)
                    }
                    // The throw completes the deferred with this exception, and a caller receives
                    // it from await.
                    throw e
                }
                // Waits 10 ms between polls so an empty connection is not read in a tight loop.
                kotlinx.coroutines.delay(10L)
                data.addAll(readResponse(bytesToRead - data.size).await())
            }

            data
        }
    }

    override fun readRange(range : Range<Int>) : Deferred<List<Byte>> {
        return getConnection().readRange(range)
    }

    override fun writeBlock(data : List<Byte>, timeout : Int) : Deferred<Unit> {
        return getConnection().writeBlock(data, timeout)
    }

    override fun reset() {
        getConnection().reset()
    }

    /**
     * Get the current printer emulation.
     */
    override fun getEmulation(): StarPrinterEmulation {
        return mEmulation
    }

    override fun readResponse(maxLength : Int) : Deferred<List<Byte>> {
        return getConnection().readResponse(maxLength)
    }

    override fun connect(timeout : Int) : Deferred<Unit> {
        // Returns an already completed deferred without any I/O, ignoring the timeout.
        return CompletableDeferred(Unit)
    }

    override fun queryStatus(timeout : Int) : Deferred<StarPrinterStatus> {
        return scope.async {
            val status = requestStatus(timeout).await()

            Logger.createEntry(this).log {
                Logger.formatStatus(status)
            }

            status
        }
    }

    override fun isConnected() : Boolean {
        return getConnection().isOpen()
    }

    override fun flush() : Deferred<Unit> {
        return getConnection().flush()
    }

    override fun queryStatusFor(timeout : Int) : Deferred<StarPrinterStatus> {
        return scope.async {
            // Differs from queryStatus only in calling requestStatusAsync instead of
            // requestStatus.
            val status = requestStatusAsync(timeout).await()

            Logger.createEntry(this).log {
                Logger.formatStatus(status)
            }

            status
        }
    }

    /**
     * Every forwarding method goes through this call, so a subclass that overrides it redirects
     * all of them.
     */
    override fun getConnection() : PrinterConnection {
        return port
    }

    /**
     * millis is the timeout that queryStatus passes through unchanged.
     */
    abstract fun requestStatus(millis: Int) : Deferred<StarPrinterStatus>

    abstract fun requestStatusAsync(millis : Int) : Deferred<StarPrinterStatus>
}
