package app.printer.session

/**
 * ESC RS E 0: clears the ETB counter of a Star-family printer. Followed by an ETB, the counter
 * reads 1 once the printer has reached the end of the job.
 */
object StatusCommands {
    private val CLEAR_ETB_COUNTER = byteArrayOf(0x1B, 0x1E, 0x45, 0x00)

    /** Sent while initializing, so the counter reads 0, and after the print data, before the ETB. */
    fun clearEtbCounter(): ByteArray = CLEAR_ETB_COUNTER.copyOf()
}
