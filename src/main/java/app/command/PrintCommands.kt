package app.command

/**
 * ESC/POS real-time status requests DLE EOT n; each is answered with one byte.
 */
object PrintCommands {
    /** DLE EOT n (n = 1 printer, 2 offline cause, 3 error cause, 4 roll paper sensor). */
    fun command(n: Int): ByteArray = byteArrayOf(0x10, 0x04, n.toByte())

    /** The EscPos status request: DLE EOT 1, 2 and 4, answered with three bytes in that order. */
    fun statusRequest(): ByteArray = command(0x01) + command(0x02) + command(0x04)
}
