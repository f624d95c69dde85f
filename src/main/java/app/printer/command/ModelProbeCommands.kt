package app.printer.command

import app.command.InitCommands
import app.command.PrintCommands

/**
 * Requests the Bluetooth model detector adds to its probes. A Star-family printer answers none of
 * them; an EscPos printer answers DLE EOT 2 with one real-time status byte, an EscPosMobile printer
 * with one mobile status byte.
 */
object ModelProbeCommands {
    /** ESC @ (initialize printer): no reply. */
    fun probeCommands(): ByteArray = InitCommands.initialize()

    /** DLE EOT 2 (offline cause). */
    fun extraCommands(): ByteArray = PrintCommands.command(0x02)
}
