package app.command

/**
 * Star-family status requests. ESC ACK SOH asks for the automatic status frame (see
 * app.parser.StarResponseParser).
 */
object EmulationProbeCommands {
    val instance: EmulationProbeCommands
        get() = this

    private val STATUS_REQUEST = byteArrayOf(0x1B, 0x06, 0x01)

    /** The status request the Bluetooth model detector sends to tell a Star-family printer. */
    fun commands(): ByteArray = STATUS_REQUEST.copyOf()

    fun statusRequest(): ByteArray = STATUS_REQUEST.copyOf()

    fun probeBytes(): ByteArray = STATUS_REQUEST.copyOf()

    /** Last part of the Star initialize sequence: a status request the printer answers once it got there. */
    fun all(): ByteArray = STATUS_REQUEST.copyOf()

    /**
     * The request sent before draining the receive buffer and to end a legacy USB job. Both flag
     * pairs give the status request; its reply is read and dropped.
     */
    fun probe(xmodem: Boolean, isStatus: Boolean): ByteArray = STATUS_REQUEST.copyOf()
}
