/*
 * Runs the opening and closing phases of a print job through a PrinterController, each as an async
 * task in a shared scope. initializeAsync writes the start-process, initialize and feed block,
 * then polls the status every 10 ms until etbCounter reads 1. awaitCompletion first rejects a
 * device that reports an error, then writes the initialize, end-process and feed block and polls
 * until etbCounter reads 0. After that it writes initialize once more and calls finishJob. In each
 * phase, every port call receives only whatever remains of one timeout budget tracked by a
 * Stopwatch. The counter targets imply initializeAsync runs before awaitCompletion.
 */
package app.printer2

import app.emulation.PrinterController
import app.command.PrintCommands
import app.command.InitCommands
import app.command.CommandSet
import app.util.Stopwatch
import com.starmicronics.stario10.StarIO10ErrorCode
import com.starmicronics.stario10.StarIO10Exception
import com.starmicronics.stario10.StarIO10UnprintableException
import com.starmicronics.stario10.log.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.delay

class PrintRunner(private val port: PrinterController) : JobControl {
    /**
     * With a SupervisorJob, a failed async does not cancel the scope, so later calls still run
     * after an earlier one has thrown.
     */
    private val job = SupervisorJob()
    private val scope = CoroutineScope(Dispatchers.Default + job)

    /**
     * timeout is the total budget in milliseconds for the whole method, and any failure reaches
     * the caller when it awaits the Deferred.
     */
    override fun initializeAsync(timeout: Int): Deferred<Unit>  = scope.async {
        val commandTimeout = Stopwatch()
        commandTimeout.start()

        //  Create raw data
        val commands: MutableList<Byte> = mutableListOf()
        commands.addAll(CommandSet.startProcessId().toList())
        commands.addAll(InitCommands.initialize().toList())
        commands.addAll(CommandSet.printAndFeed().toList())

        try {
            // The remaining budget is passed on; for example, with a timeout of 3000 and 400 ms
            // elapsed, this write gets 2600.
            port.writeBlock(commands, timeout - commandTimeout.elapsedMillis.toInt()).await()

            var commandResponse = port.queryStatusFor(timeout - commandTimeout.elapsedMillis.toInt()).await()

            // Poll the status until the ETB counter reaches 1
            while (true) {
                // The error test comes before the counter test, so a status that shows both an
                // error and a counter of 1 still throws.
                if (commandResponse.hasError) {
                    throw StarIO10UnprintableException("Device has error.", StarIO10ErrorCode.DeviceHasError, commandResponse)
                }

                if (commandResponse.detail.etbCounter == 1) {
                    break
                }

                // The deadline is checked only after a status that is not yet done, so a late
                // reply that shows counter 1 still succeeds.
                if (timeout < commandTimeout.elapsedMillis) {
                    throw StarIO10Exception("")
                }

                delay(10)

                commandResponse = port.queryStatusFor(timeout - commandTimeout.elapsedMillis.toInt()).await()
            }
        } catch (e: Exception) {
            // Any failure after the deadline, including one thrown by the port, becomes a
            // PrintingTimeout; for example, timeout 3000 and 3012 ms elapsed. Failures before the
            // deadline are rethrown unchanged.
            val exception: Exception =
            if (timeout < commandTimeout.elapsedMillis) {
                StarIO10UnprintableException("Print timed out.", StarIO10ErrorCode.PrintingTimeout)
            } else {
                e
            }

            Logger.createEntry(this).log { Logger.formatError(exception) }

            throw exception
        }
    }

    override fun awaitCompletion(timeout: Int): Deferred<Unit> = scope.async {
        val commandTimeout = Stopwatch()
        commandTimeout.start()

        var commandResponse = port.queryStatus(timeout - commandTimeout.elapsedMillis.toInt()).await()

        // On an error, nothing is written and the job is not closed.
        if (commandResponse.hasError) {
            val exception = StarIO10UnprintableException("Device has error.", StarIO10ErrorCode.DeviceHasError, commandResponse)
            Logger.createEntry(this).log { Logger.formatError(exception) }
            throw exception
        }

        val commands: MutableList<Byte> = mutableListOf()
        commands.addAll(InitCommands.initialize().toList())
        commands.addAll(CommandSet.endProcessId().toList())
        commands.addAll(CommandSet.printAndFeed().toList())

        // This write sits outside the try, so a failure here propagates without being logged or
        // mapped to a timeout.
        port.writeBlock(commands, timeout - commandTimeout.elapsedMillis.toInt()).await()

        try {
            commandResponse = port.queryStatusFor(timeout - commandTimeout.elapsedMillis.toInt()).await()

            // Poll the status until the ETB counter is back to 0
            while (true) {
                if (commandResponse.hasError) {
                    throw StarIO10UnprintableException("Device has error.", StarIO10ErrorCode.DeviceHasError, commandResponse)
                }

                if (commandResponse.detail.etbCounter == 0) {
                    break
                }

                if (timeout < commandTimeout.elapsedMillis) {
                    throw StarIO10Exception("")
                }

                delay(10)

                commandResponse = port.queryStatusFor(timeout - commandTimeout.elapsedMillis.toInt()).await()
            }
        } catch (e: StarIO10Exception) {
            val exception: StarIO10Exception =
            if (timeout < commandTimeout.elapsedMillis) {
                StarIO10UnprintableException("Print timed out.", StarIO10ErrorCode.PrintingTimeout)
            } else {
                e
            }
            Logger.createEntry(this).log { Logger.formatError(exception) }

            throw exception
        }

        // Runs only after the counter has returned to 0; the initialize block and finishJob share
        // whatever is left of the budget.
        port.writeBlock(InitCommands.initialize().toList(), timeout - commandTimeout.elapsedMillis.toInt()).await()

        port.finishJob(timeout - commandTimeout.elapsedMillis.toInt())
    }

    /**
     * Not tied to the scope or a Stopwatch; the full timeout goes straight to the port.
     */
    fun sendStatusCommands(timeout: Int): Deferred<Unit> {
        return port.writeBlock(PrintCommands.statusRequest().toList(), timeout)
    }
}
