/*
 * Sends one block of command bytes to a StarPrinter within a single time budget. It initializes
 * print control, writes the bytes, and then waits for the printer to report completion. Each step
 * gets only what is left of timeoutMillis.
 */
package app.printer.session

import app.util.Stopwatch
import com.starmicronics.stario10.StarIO10ErrorCode
import com.starmicronics.stario10.StarIO10Exception
import com.starmicronics.stario10.StarIO10UnprintableException
import com.starmicronics.stario10.StarPrinter
import com.starmicronics.stario10.log.Logger
import kotlinx.coroutines.CoroutineScope

class PrintCoroutine(
    private val printer: StarPrinter,
    private val timeoutMillis: Int,
    private val commands: List<Byte>,
) {
    suspend fun run(scope: CoroutineScope) {

        val timer = Stopwatch()
        timer.start()

        // The printer must already have a port and print control, or the run fails before any I/O.
        val port = printer.port ?: throw IllegalStateException()
        val printControl = printer.printControl ?: throw IllegalStateException()

        printControl.initializeAsync(
            timeoutMillis - timer.elapsedMillis.toInt()).await()

        // Send commands.
        try {
            port.writeBlock(
                commands, timeoutMillis - timer.elapsedMillis.toInt())
                .await()
        } catch (e: StarIO10Exception) {
            // With timeoutMillis 10000, a write error at 10250 ms becomes a PrintingTimeout. An
            // error at 4000 ms is logged and rethrown unchanged.
            when {
                timer.elapsedMillis.toInt() > timeoutMillis -> {
                    throw StarIO10UnprintableException(
                        "Print timed out.", StarIO10ErrorCode.PrintingTimeout).also {
                        Logger.createEntry(scope).log { Logger.formatError(it) }
                    }
                }
                else -> {
                    Logger.createEntry(scope).log { Logger.formatError(e) }
                    throw e
                }
            }
        }

        // Completion gets the leftover time, so a slow write shortens this wait.
        printControl.awaitCompletion(
            timeoutMillis - timer.elapsedMillis.toInt()).await()
    }
}
