package app.command

/**
 * The request sent on the LAN status port (9101) of a Star-family printer: ESC ACK SOH, answered
 * with the automatic status frame.
 */
object StatusCodes {
    fun statusRequest(): ByteArray = EmulationProbeCommands.statusRequest()
}
