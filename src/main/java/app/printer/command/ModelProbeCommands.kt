package app.printer.command

/**
 * Requests the Bluetooth model detector adds to its probes. A Star-family printer answers none of
 * them; an EscPos printer answers DLE EOT 2 with one real-time status byte, an EscPosMobile printer
 * with one mobile status byte.
 */
object ModelProbeCommands {
    /** ESC @ (initialize printer): no reply. */
    fun probeCommands(): ByteArray = byteArrayOf(0x1B, 0x40)

    /** DLE EOT 2 (offline cause). */
    fun extraCommands(): ByteArray = byteArrayOf(0x10, 0x04, 0x02)
}
