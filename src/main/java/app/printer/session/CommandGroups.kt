package app.printer.session

import app.command.InitCommands

/**
 * Star-family job commands.
 */
object CommandGroups {
    /** ETB: the printer adds one to its ETB counter when it reaches it. */
    fun etb(): ByteArray = byteArrayOf(0x17)

    /** ESC @ (initialize printer), sent once the printer is ready for the job. */
    fun reset(): ByteArray = InitCommands.initialize()
}
