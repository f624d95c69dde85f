/*
 * Drives a print job through a PrinterController on its own coroutine scope, with each public call
 * returning a Deferred. initializeAsync checks device status, writes header plus body commands,
 * checks a one-byte reply and then writes the header again. awaitCompletion writes the body,
 * checks the reply byte and then checks status. Each call times its steps with its own Stopwatch,
 * so each port call gets what remains of that call's timeout. Every error is logged before it is
 * thrown.
 */
package app.printer2

import app.command.EpsonEscPosEmulation
import app.emulation.PrinterController
import app.util.Stopwatch
import com.starmicronics.stario10.StarIO10BadResponseException
import com.starmicronics.stario10.StarIO10ErrorCode
import com.starmicronics.stario10.StarIO10UnprintableException
import com.starmicronics.stario10.log.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async

class PrinterJob(val port: PrinterController) : JobControl {
    /**
     * A SupervisorJob keeps one failed async block from cancelling the scope, so later calls on
     * this job can still run.
     */
    private val supervisor = SupervisorJob()
    private val scope = CoroutineScope(Dispatchers.Default + supervisor)

    override fun initializeAsync(timeout: Int): Deferred<Unit> = scope.async {
        val timer = Stopwatch()
        timer.start()

        // The remaining budget is timeout minus elapsed time; for example, a timeout of 5000 with
        // 1200 elapsed passes 3800.
        val status = port.queryStatus(timeout - timer.elapsedMillis.toInt()).await()

        if (status.hasError) {
            val e = StarIO10UnprintableException(
                "Device has error.", StarIO10ErrorCode.DeviceHasError, status)

            Logger.createEntry(this).log { Logger.formatError(e) }

            throw e
        }

        val header = EpsonEscPosEmulation.headerCommands.toList()
        val body = EpsonEscPosEmulation.bodyCommands.toList()
        val print = ArrayList<Byte>()
        print.addAll(header)
        print.addAll(body)

        port.writeBlock(print, timeout - timer.elapsedMillis.toInt()).await()

        // Only the first byte of the reply is checked, and it must be '&' or '\''.
        val errorResponse = port.readBlockAt(1, timeout - timer.elapsedMillis.toInt()).await().get(0)

        if ((errorResponse != '&'.toByte()) &&
            (errorResponse != '\''.toByte())) {

            val e = StarIO10BadResponseException("Bad response from device.")

            Logger.createEntry(this).log { Logger.formatError(e) }

            throw e
        }

        port.writeBlock(header, timeout - timer.elapsedMillis.toInt()).await()
    }

    override fun awaitCompletion(timeout: Int): Deferred<Unit> = scope.async {
        val timer = Stopwatch()
        timer.start()

        try {
            val print = EpsonEscPosEmulation.bodyCommands.toList()

            port.writeBlock(print, timeout - timer.elapsedMillis.toInt()).await()
            port.readBlockAt(1, timeout - timer.elapsedMillis.toInt()).await()
        } catch (e: Exception) {
            // Any failure after the budget has run out becomes a PrintingTimeout; for example, a
            // timeout of 3000 with 3100 elapsed. Otherwise the original exception is rethrown.
            val exception =
                if (timeout < timer.elapsedMillis) {
                    StarIO10UnprintableException(
                        "Print timed out.", StarIO10ErrorCode.PrintingTimeout)
                }
                else {
                    e
                }

            Logger.createEntry(this).log { Logger.formatError(exception) }

            // The try block yields the byte block read from the port, and its first byte is then
            // checked.
            throw exception
        }.get(0).also { errorResponse ->
            if ((errorResponse != '&'.toByte()) &&
                (errorResponse != '\''.toByte())) {

                val e = StarIO10BadResponseException("Bad response from device.")

                Logger.createEntry(this).log { Logger.formatError(e) }

                throw e
            }
        }

        val status = port.queryStatus(timeout - timer.elapsedMillis.toInt()).await()

        if (status.hasError) {
            val e = StarIO10UnprintableException(
                "Device has error.", StarIO10ErrorCode.DeviceHasError, status)

            Logger.createEntry(this).log { Logger.formatError(e) }

            throw e
        }
    }
}
