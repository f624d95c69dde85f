package app.command

/**
 * Initialize commands: ESC @ (initialize printer) in both the Star and the ESC/POS command sets.
 */
object InitCommands {
    private val INITIALIZE = byteArrayOf(0x1B, 0x40)

    /**
     * First part of the Star-family initialize sequence; the EscPos print control sends it before
     * its process-ID requests and once the job has been printed.
     */
    fun initialize(): ByteArray = INITIALIZE.copyOf()
}
