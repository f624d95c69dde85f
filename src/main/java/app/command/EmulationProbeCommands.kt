package app.command

/**
 * Star-family status requests. ESC ACK SOH asks for the automatic status frame (see
 * app.parser.StarResponseParser).
 */
object EmulationProbeCommands {
    private val STATUS_REQUEST = byteArrayOf(0x1B, 0x06, 0x01)

    /**
     * The status request. The Bluetooth model detector sends it to tell a Star-family printer, the
     * Star initialize sequence ends with it, and it goes out before the receive buffer is drained
     * and to end a legacy USB job.
     */
    fun statusRequest(): ByteArray = STATUS_REQUEST.copyOf()
}
