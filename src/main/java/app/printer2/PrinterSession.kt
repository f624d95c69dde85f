/*
 * Runs printer handshakes over a shared PrinterController, each launched as a Deferred in one
 * supervisor-backed scope. Each method starts its own Stopwatch and gives every port call only
 * what is left of its millisecond budget. initializeAsync rejects a device already reporting an
 * error, then sends the initialization batch. It polls status until the ETB counter is zero and no
 * paper is present, then sends a reset. awaitCompletion clears the counter, sends ETB and polls
 * until the counter reads one, while drainReceiveBuffer reads until the line stays quiet.
 */
package app.printer2

import app.emulation.PrinterController
import app.printer.session.CommandGroups
import app.command.EmulationProbeCommands
import app.command.InitCommands
import app.printer.session.StatusCommands
import app.util.Stopwatch
import com.starmicronics.stario10.StarIO10BadResponseException
import com.starmicronics.stario10.StarIO10ErrorCode
import com.starmicronics.stario10.StarIO10Exception
import com.starmicronics.stario10.StarIO10UnprintableException
import com.starmicronics.stario10.log.Logger
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.delay

class PrinterSession(
    val port: PrinterController
) : JobControl {
    /**
     * Under a SupervisorJob, one failed async call does not cancel the other work in the scope.
     */
    val supervisor: CompletableJob = SupervisorJob()
    val scope = CoroutineScope(Dispatchers.Default + supervisor)

    override fun initializeAsync(timeoutMs: Int): Deferred<Unit> = scope.async {
        val t = Stopwatch()
        t.start()

        // Remaining budget: with timeoutMs 3000 and 400 ms elapsed, this query gets 2600.
        var res = port.queryStatusFor(timeoutMs - t.elapsedMillis.toInt()).await()

        if (res.hasError) {
            val e = StarIO10UnprintableException("Device has error.", StarIO10ErrorCode.DeviceHasError, res)
            Logger.createEntry(this).log { Logger.formatError(e) }
            throw e
        }

        // The four groups go out in one write, in this order: initialize, ETB, counter clear,
        // status request.
        val commands = (
                InitCommands.initialize().toList()
                        + CommandGroups.etb().toList()
                        + StatusCommands.clearEtbCounter().toList()
                        + EmulationProbeCommands.statusRequest().toList()
                )

        port.writeBlock(commands, timeoutMs - t.elapsedMillis.toInt()).await()

        try {
            res = port.queryStatusFor(timeoutMs - t.elapsedMillis.toInt()).await()

            while (true) {
                if (res.hasError) {
                    throw StarIO10UnprintableException("Device has error.", StarIO10ErrorCode.DeviceHasError, res)
                }

                // Both conditions must hold, and a null paperPresent does not equal false, so
                // polling continues in that case.
                if (res.detail.etbCounter == 0 && res.detail.paperPresent == false) {
                    break
                }

                // The success check runs before the timeout check, so a status that arrives on the
                // last poll still ends the loop normally.
                if (timeoutMs < t.elapsedMillis) {
                    throw StarIO10Exception("")
                }

                delay(10)

                res = port.queryStatusFor(timeoutMs - t.elapsedMillis.toInt()).await()
            }
        } catch (e: StarIO10Exception) {
            // Only errors caught past the budget are rewritten: paper still present gives
            // PrinterHoldingPaper, otherwise a generic failure carrying the last status. Earlier
            // errors, such as a device error, pass through unchanged.
            val e = if (timeoutMs < t.elapsedMillis) {
                if (res.detail.paperPresent == true) {
                    StarIO10UnprintableException("Printer is holding paper.", StarIO10ErrorCode.PrinterHoldingPaper, res)
                } else {
                    StarIO10UnprintableException("Initialize failed.", status = res)
                }
            } else {
                e
            }
            Logger.createEntry(this).log { Logger.formatError(e) }
            throw e
        }

        // The reset is only sent once the polling loop has succeeded.
        port.writeBlock(CommandGroups.reset().toList(), timeoutMs - t.elapsedMillis.toInt()).await()
    }

    /**
     * Clears the counter and sends ETB in one write, then polls every 10 ms until the status
     * reports an ETB counter of one.
     */
    override fun awaitCompletion(timeoutMs: Int): Deferred<Unit> = scope.async {
        val t = Stopwatch()
        t.start()

        try {
            port.writeBlock(StatusCommands.clearEtbCounter().toList() + CommandGroups.etb().toList(), timeoutMs - t.elapsedMillis.toInt())
                    .await()

            var res = port.queryStatusFor(timeoutMs - t.elapsedMillis.toInt()).await()

            while (true) {
                if (res.hasError) {
                    throw StarIO10UnprintableException("Device has error.", StarIO10ErrorCode.DeviceHasError, res)
                }

                if (res.detail.etbCounter == 1) {
                    break
                }

                if (timeoutMs < t.elapsedMillis) {
                    throw StarIO10Exception("")
                }

                delay(10)

                res = port.queryStatusFor(timeoutMs - t.elapsedMillis.toInt()).await()
            }
        } catch (e: Exception) {
            val e = if (timeoutMs < t.elapsedMillis) {
                StarIO10UnprintableException("Print timed out.", StarIO10ErrorCode.PrintingTimeout)
            } else {
                e
            }
            Logger.createEntry(this).log { Logger.formatError(e) }
            throw e
        }
    }

    /**
     * Sends a status request, then reads up to 1024 bytes per call until no data has arrived for
     * over 50 ms. Stopwatch t bounds the whole drain, while sw measures only the quiet time.
     */
    fun drainReceiveBuffer(timeoutMs: Int): Deferred<Unit> = scope.async {
        val t = Stopwatch()
        t.start()

        port.writeBlock(EmulationProbeCommands.statusRequest().toList(), timeoutMs).await()

        val sw = Stopwatch()
        sw.start()
        var res = port.readResponse(1024).await()
        while (true) {
            if (res.isNotEmpty()) {
                // data arrived: restart the idle timer
                synchronized(sw) {
                    sw.startTime = System.currentTimeMillis()
                    sw.stopTime = -1L
                    sw.running = true
                }
            }

            // If the last data arrives at 120 ms, the following empty reads end the loop once sw
            // passes 50, near 170 ms.
            if (50 < sw.elapsedMillis) {
                break
            }

            // Data that keeps arriving until the overall budget runs out ends in a bad-response
            // error instead of a normal exit.
            if (timeoutMs < t.elapsedMillis) {
                val e = StarIO10BadResponseException("Initialize failed.")
                Logger.createEntry(this).log { Logger.formatError(e) }
                throw e
            }

            res = port.readResponse(1024).await()
        }
    }
}
