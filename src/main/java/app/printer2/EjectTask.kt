/*
 * Sends a single status-request command block through the session's port and waits for the write
 * to finish.
 */
package app.printer2

import app.command.EmulationProbeCommands

class EjectTask(private val controller: PrinterSession, private val timeoutMillis: Int) {
    suspend fun run() {
        controller.port.writeBlock(EmulationProbeCommands.statusRequest().toList(), timeoutMillis).await()
    }
}
