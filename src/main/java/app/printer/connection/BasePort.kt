/*
 * Base class for printer connection ports. Subclasses supply blocking read, write, open and close
 * primitives. Each public operation first checks the shared opened flag, then runs the matching
 * primitive as a coroutine on a Default-dispatcher scope. openAsync must complete before any read,
 * write, reset or flush; calling them earlier throws synchronously, before any coroutine starts.
 * readBlockAt and flush build on readResponse, polling until a byte count is reached or pending
 * input is drained.
 */
package app.printer.connection

import android.util.Range
import app.util.InterfaceNames
import app.util.Stopwatch
import com.starmicronics.stario10.InterfaceType
import com.starmicronics.stario10.StarIO10CommunicationException
import com.starmicronics.stario10.StarIO10InvalidOperationException
import com.starmicronics.stario10.log.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.delay

abstract class BasePort(val identifier: String) : PrinterConnection {

    /**
     * Set only inside openAsync's coroutine and cleared only by reset; every read, write and flush
     * call checks it first.
     */
    protected var opened: Boolean = false

    override fun isOpen(): Boolean = opened

    /**
     * A SupervisorJob keeps one failed request from cancelling the whole scope, so later calls on
     * this port still run after an earlier one throws.
     */
    protected val supervisorJob = SupervisorJob()

    protected val scope = CoroutineScope(Dispatchers.Default + supervisorJob)

    /**
     * matches looks up the normalized name in this list.
     */
    abstract val names: List<String>

    protected abstract fun readSync(size: Int): List<Byte>

    protected abstract fun readRangeSync(range: Range<Int>): List<Byte>

    protected abstract fun readAvailableSync(size: Int): List<Byte>

    protected abstract fun writeSync(data: List<Byte>, timeout: Int)

    protected abstract fun openSync(timeout: Int)

    protected abstract fun closeSync()

    override fun readResponse(size: Int): Deferred<List<Byte>> {
        if (!opened) {
            val e = StarIO10InvalidOperationException("Not opened.")
            Logger.createEntry(this).log { Logger.formatError(e) }
            throw e
        }

        return scope.async { readSync(size) }
    }

    override fun openAsync(timeout: Int): Deferred<Unit> {
        if (opened) {
            val e = StarIO10InvalidOperationException("Already Opened.")
            Logger.createEntry(this).log { Logger.formatError(e) }
            throw e
        }

        // opened becomes true only after openSync returns; if openSync throws, the port stays
        // closed.
        return scope.async {
            openSync(timeout)
            opened = true
        }
    }

    /**
     * True only when the port's interface type equals type and the normalized name is one of
     * names; a matching type with an unlisted name still gives false.
     */
    override fun matches(type: InterfaceType, name: String?): Boolean {
        val normalized = InterfaceNames.normalize(name)
        return interfaceType == type && names.contains(normalized)
    }

    /**
     * closeSync runs on the caller's thread rather than in scope; if it throws, opened stays true.
     */
    override fun reset() {
        if (!opened) {
            val e = StarIO10InvalidOperationException("Not opened.")
            Logger.createEntry(this).log { Logger.formatError(e) }
            throw e
        }

        closeSync()
        opened = false
    }

    override fun readRange(range: Range<Int>): Deferred<List<Byte>> {
        if (!opened) {
            val e = StarIO10InvalidOperationException("Not opened.")
            Logger.createEntry(this).log { Logger.formatError(e) }
            throw e
        }

        return scope.async { readRangeSync(range) }
    }

    override fun readBlock(size: Int): Deferred<List<Byte>> {
        if (!opened) {
            val e = StarIO10InvalidOperationException("Not opened.")
            Logger.createEntry(this).log { Logger.formatError(e) }
            throw e
        }

        return scope.async { readAvailableSync(size) }
    }

    override fun readBlockAt(size: Int, timeout: Int): Deferred<List<Byte>> {
        if (!opened) {
            val e = StarIO10InvalidOperationException("Not opened.")
            Logger.createEntry(this).log { Logger.formatError(e) }
            throw e
        }

        // Polls until exactly `size` bytes have arrived or `timeout` has passed.
        return scope.async {
            val response = arrayListOf<Byte>()

            val stopwatch = Stopwatch()
            stopwatch.start()

            // The first read comes before any timeout check, so even a timeout of 0 gets one read
            // attempt. Each read asks only for the bytes still missing: for size 10 with 4 already
            // received, it requests 6.
            response.addAll(readResponse(size - response.size).await())

            while (response.size != size) {
                // The timeout is compared with elapsed milliseconds only between reads, so a read
                // that is already in progress can run past it.
                if (timeout < stopwatch.elapsedMillis) {
                    val e = StarIO10CommunicationException("Request timed out.")
                    Logger.createEntry(this).log { Logger.formatError(e) }
                    throw e
                }

                // delay suspends rather than blocks, pausing 10 ms between polls.
                delay(10)

                response.addAll(readResponse(size - response.size).await())
            }

            response
        }
    }

    override fun writeBlock(data: List<Byte>, timeout: Int): Deferred<Unit> {
        if (!opened) {
            val e = StarIO10InvalidOperationException("Not opened.")
            Logger.createEntry(this).log { Logger.formatError(e) }
            throw e
        }

        return scope.async { writeSync(data, timeout) }
    }

    override fun flush(): Deferred<Unit> {
        if (!opened) {
            val e = StarIO10InvalidOperationException("Not opened.")
            Logger.createEntry(this).log { Logger.formatError(e) }
            throw e
        }

        // Reads 1024-byte chunks and discards them until a read returns nothing, which empties any
        // pending input.
        return scope.async {
            var data: List<Byte>
            do {
                data = readResponse(1024).await()
            } while (data.isNotEmpty())
        }
    }
}
