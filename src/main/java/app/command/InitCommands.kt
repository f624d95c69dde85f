package app.command

/**
 * Initialize commands: ESC @ (initialize printer) in both the Star and the ESC/POS command sets.
 */
object InitCommands {
    private val INITIALIZE = byteArrayOf(0x1B, 0x40)

    /** First part of the Star-family initialize sequence. */
    fun all(): ByteArray = INITIALIZE.copyOf()

    /** Sent by the EscPos print control before its process-ID requests. */
    fun startCommands(): ByteArray = INITIALIZE.copyOf()

    /** Sent by the EscPos print control once the job has been printed. */
    fun endCommands(): ByteArray = INITIALIZE.copyOf()
}
