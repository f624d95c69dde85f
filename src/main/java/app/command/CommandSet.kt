package app.command

/**
 * ESC/POS process-ID requests GS ( H fn=48 m=48 d1..d4: the printer answers `37 22 d1 d2 d3 d4 00`
 * once it reaches the request. The IDs are four ASCII digits; the status parsers report the last
 * ID as the ETB counter, so the print control waits for 1 after initializing and for 0 after the
 * job.
 */
object CommandSet {
    private fun processId(id: String): ByteArray =
        byteArrayOf(0x1D, 0x28, 0x48, 0x06, 0x00, 0x30, 0x30) + id.toByteArray(Charsets.US_ASCII)

    /** Process ID "0001", sent when the job starts. */
    fun startProcessId(): ByteArray = processId("0001")

    /** Process ID "0000", sent after the print data. */
    fun endProcessId(): ByteArray = processId("0000")

    /** ESC d 0: prints what the buffer holds. */
    fun printAndFeed(): ByteArray = byteArrayOf(0x1B, 0x64, 0x00)
}
