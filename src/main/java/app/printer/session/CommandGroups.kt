package app.printer.session

/**
 * Star-family job commands.
 */
object CommandGroups {
    /** ETB: the printer adds one to its ETB counter when it reaches it. */
    fun etb(): ByteArray = byteArrayOf(0x17)

    /** ESC @ (initialize printer), sent once the printer is ready for the job. */
    fun reset(): ByteArray = byteArrayOf(0x1B, 0x40)
}
