// Stand-in printer for tests and the example: stands in for a real printer. A plain model that
// keeps state (cover, paper, drawer, presenter, ETB counter, peripherals, identity) and answers
// the project's own requests from it, byte for byte in the formats the project's parsers read. It
// is no rebuilt device: transport helpers (LAN TCP server, Robolectric Bluetooth socket, Robolectric
// USB connection) pass the host's bytes to receive() and hand takeOutgoing() back to the host.
package stubs.printer

/**
 * What it answers, by family (Data channel unless said otherwise):
 * - all: ESC @ (no reply); firmware information `1B 23 2A 0A 00` -> `<modelName> Ver<firmwareVersion>`
 *   LF NUL; identifier `1B 1D 29 49 01 00 k` (k = 'M', 'B', 'U') -> `1B 1D 29 49 k n <n ASCII>`;
 *   input device `1B 1D 42 31` -> `1B 1D 42 31 c n <n data>`; display `1B 1D 42 32` -> `1B 1D 42 32 c`.
 * - Star: status request ESC ACK SOH `1B 06 01` -> 9-byte automatic status frame (also on Status);
 *   ETB `17` adds one to the ETB counter (0-31); ESC RS E 0 `1B 1E 45 00` clears it.
 * - EscPos: DLE EOT n `10 04 n` (n = 1-4) -> one byte 0xx1xx10 (also on Status); process ID
 *   `1D 28 48 06 00 30 30 d1 d2 d3 d4` -> `37 22 d1 d2 d3 d4 00`; GS I 0x43 `1D 49 43` -> `5F <modelName> 00`.
 * - EscPosMobile: DLE EOT 2 and DLE EOT 4 -> one mobile status byte 0x26 | flags.
 * Other bytes on Data are print data and go to [printed]; other bytes on Status are dropped.
 * Requests may be split across writes.
 */
class StandInPrinter(
    val family: Family,
    /** The name the model detectors read (firmware information, printer name). */
    val modelName: String,
    /** The LAN NIC device model string. */
    val deviceModel: String? = null,
    /** The USB product name. */
    val productName: String? = null,
    val macAddress: String? = null,
    val ipAddress: String? = null,
    val bluetoothAddress: String? = null,
    val usbSerialNumber: String? = null,
    val firmwareVersion: String = "1.0",
) {
    enum class Family { Star, EscPos, EscPosMobile }

    /** LAN print port 9100 / status port 9101; Bluetooth and USB use Data only. */
    enum class Channel { Data, Status }

    private val lock = Any()

    private val incoming = mapOf(Channel.Data to ArrayList<Byte>(), Channel.Status to ArrayList<Byte>())
    private val outgoing = mapOf(Channel.Data to ArrayList<Byte>(), Channel.Status to ArrayList<Byte>())
    private val printedBytes = ArrayList<Byte>()
    private val inputData = ArrayList<Byte>()

    /** False: the printer goes silent; what is written is dropped and nothing is sent. */
    @Volatile
    var answering: Boolean = true

    /**
     * True: when Data has nothing queued, takeOutgoing(Data) returns the current status (a Star USB
     * line printer reporting its status on each poll).
     */
    @Volatile
    var sendsStatusUnasked: Boolean = false

    @Volatile
    var coverOpen: Boolean = false

    @Volatile
    var paperEmpty: Boolean = false

    @Volatile
    var paperNearEmpty: Boolean = false

    @Volatile
    var drawerOpen: Boolean = false

    /** A ticket waiting in the presenter. */
    @Volatile
    var paperPresent: Boolean = false

    @Volatile
    var inputDeviceConnected: Boolean = false

    @Volatile
    var displayConnected: Boolean = false

    private var counter = 0

    /** The Star ETB counter, 0-31. */
    var etbCounter: Int
        get() = synchronized(lock) { counter }
        set(value) = synchronized(lock) { counter = value and 0x1F }

    /** Print data received on Data (every byte that was no request). */
    val printed: ByteArray
        get() = synchronized(lock) { printedBytes.toByteArray() }

    /** Bytes the input device produced; the next input device request reports them. */
    fun inputDeviceData(bytes: ByteArray) {
        synchronized(lock) { inputData.addAll(bytes.toList()) }
    }

    /** Bytes the host wrote on channel. */
    fun receive(channel: Channel, bytes: ByteArray) {
        synchronized(lock) {
            if (!answering) {
                return
            }
            val buffer = incoming.getValue(channel)
            buffer.addAll(bytes.toList())
            var i = 0
            while (i < buffer.size) {
                val used = command(channel, buffer, i)
                if (used < 0) {
                    // The start of a request: wait for the rest.
                    break
                }
                if (used == 0) {
                    if (channel == Channel.Data) {
                        printedBytes.add(buffer[i])
                    }
                    i++
                } else {
                    i += used
                }
            }
            buffer.subList(0, i).clear()
        }
    }

    /** The bytes queued for the host on channel, removed (empty if none). */
    fun takeOutgoing(channel: Channel): ByteArray {
        synchronized(lock) {
            val queue = outgoing.getValue(channel)
            if (!answering) {
                queue.clear()
                return ByteArray(0)
            }
            if (queue.isEmpty() && channel == Channel.Data && sendsStatusUnasked) {
                return statusReply()
            }
            val bytes = queue.toByteArray()
            queue.clear()
            return bytes
        }
    }

    /** Makes the printer send raw bytes on Data. */
    fun sendUnsolicited(bytes: ByteArray) {
        synchronized(lock) { outgoing.getValue(Channel.Data).addAll(bytes.toList()) }
    }

    /** The host closed channel: drops the unfinished request and the replies not taken. */
    fun reset(channel: Channel) {
        synchronized(lock) {
            incoming.getValue(channel).clear()
            outgoing.getValue(channel).clear()
        }
    }

    /** The current status in the family's format (Star: status frame; EscPos: DLE EOT 1, 2, 4 replies). */
    fun statusReply(): ByteArray = synchronized(lock) {
        when (family) {
            Family.Star -> starStatusFrame()
            Family.EscPos -> byteArrayOf(escPosStatus(1), escPosStatus(2), escPosStatus(4))
            Family.EscPosMobile -> byteArrayOf(mobileStatus(2), mobileStatus(4))
        }
    }

    // Handles the request at start: its length once done, 0 when the byte is none, -1 when more
    // bytes are needed to tell.
    private fun command(channel: Channel, b: List<Byte>, start: Int): Int {
        val matches = if (channel == Channel.Status) statusCommands() else dataCommands()
        var partial = false
        for ((pattern, action) in matches) {
            when (match(b, start, pattern)) {
                MATCH -> {
                    val reply = action(b.subList(start, start + pattern.size))
                    outgoing.getValue(channel).addAll(reply.toList())
                    return pattern.size
                }
                PARTIAL -> partial = true
            }
        }
        return if (partial) -1 else 0
    }

    private fun statusCommands(): List<Pair<IntArray, (List<Byte>) -> ByteArray>> = when (family) {
        Family.Star -> listOf<Pair<IntArray, (List<Byte>) -> ByteArray>>(STATUS_REQUEST to { _ -> starStatusFrame() })
        Family.EscPos -> listOf<Pair<IntArray, (List<Byte>) -> ByteArray>>(DLE_EOT to { r -> escPosReply(r[2].toInt()) })
        Family.EscPosMobile -> emptyList()
    }

    private fun dataCommands(): List<Pair<IntArray, (List<Byte>) -> ByteArray>> {
        val common = listOf<Pair<IntArray, (List<Byte>) -> ByteArray>>(
            INITIALIZE to { _ -> ByteArray(0) },
            FIRMWARE_INFORMATION to { _ ->
                "$modelName Ver$firmwareVersion".toByteArray(Charsets.US_ASCII) + byteArrayOf(0x0A, 0x00)
            },
            IDENTIFIER to { r -> identifierReply(r[6]) },
            INPUT_DEVICE to { _ -> inputDeviceReply() },
            DISPLAY to { _ -> byteArrayOf(0x1B, 0x1D, 0x42, 0x32, if (displayConnected) 1 else 0) },
        )
        val own = when (family) {
            Family.Star -> listOf<Pair<IntArray, (List<Byte>) -> ByteArray>>(
                STATUS_REQUEST to { _ -> starStatusFrame() },
                ETB to { _ ->
                    counter = (counter + 1) and 0x1F
                    ByteArray(0)
                },
                CLEAR_ETB_COUNTER to { r ->
                    if (r[3].toInt() == 0) counter = 0
                    ByteArray(0)
                },
            )
            Family.EscPos -> listOf<Pair<IntArray, (List<Byte>) -> ByteArray>>(
                DLE_EOT to { r -> escPosReply(r[2].toInt()) },
                PROCESS_ID to { r -> byteArrayOf(0x37, 0x22) + r.subList(7, 11).toByteArray() + byteArrayOf(0x00) },
                PRINTER_ID to { r ->
                    if (r[2].toInt() == 0x43) {
                        byteArrayOf(0x5F) + modelName.toByteArray(Charsets.US_ASCII) + byteArrayOf(0x00)
                    } else {
                        ByteArray(0)
                    }
                },
            )
            Family.EscPosMobile -> listOf<Pair<IntArray, (List<Byte>) -> ByteArray>>(
                DLE_EOT to { r ->
                    when (val n = r[2].toInt()) {
                        2, 4 -> byteArrayOf(mobileStatus(n))
                        else -> ByteArray(0)
                    }
                },
            )
        }
        return common + own
    }

    private fun offline(): Boolean = coverOpen || paperEmpty

    // Automatic status frame: header 1 (9 bytes), header 2 (version 3), printer status 1 (bit 2
    // drawer, bit 3 offline, bit 5 cover open), printer status 2, error, paper sensor (bit 2 near end,
    // bit 3 empty), presenter (bit 1 paper present), ETB counter (bits 1-3 and 5-6), reserved.
    private fun starStatusFrame(): ByteArray {
        var printer = 0
        if (drawerOpen) printer = printer or 0x04
        if (offline()) printer = printer or 0x08
        if (coverOpen) printer = printer or 0x20
        var paper = 0
        if (paperNearEmpty) paper = paper or 0x04
        if (paperEmpty) paper = paper or 0x08
        val presenter = if (paperPresent) 0x02 else 0x00
        val etb = ((counter and 0x07) shl 1) or ((counter shr 3 and 0x03) shl 5)
        return byteArrayOf(
            0x23, 0x06, printer.toByte(), 0x00, 0x00, paper.toByte(), presenter.toByte(), etb.toByte(), 0x00
        )
    }

    private fun escPosReply(n: Int): ByteArray =
        if (n in 1..4) byteArrayOf(escPosStatus(n)) else ByteArray(0)

    // ESC/POS real-time status byte 0xx1xx10 for DLE EOT n.
    private fun escPosStatus(n: Int): Byte {
        var b = 0x12
        when (n) {
            1 -> {
                if (drawerOpen) b = b or 0x04
                if (offline()) b = b or 0x08
            }
            2 -> {
                if (coverOpen) b = b or 0x04
                if (paperEmpty) b = b or 0x20
            }
            4 -> {
                if (paperNearEmpty) b = b or 0x0C
                if (paperEmpty) b = b or 0x60
            }
        }
        return b.toByte()
    }

    // Mobile status byte 0x26 | flags. DLE EOT 2: bit 3 cover open, bit 6 offline. DLE EOT 4: bit 0
    // paper near end, bit 3 paper empty. With paper fine the reply to 4 is '&', at near end '\''.
    private fun mobileStatus(n: Int): Byte {
        var b = 0x26
        if (n == 2) {
            if (coverOpen) b = b or 0x08
            if (offline()) b = b or 0x40
        } else {
            if (paperNearEmpty) b = b or 0x01
            if (paperEmpty) b = b or 0x08
        }
        return b.toByte()
    }

    private fun identifierReply(kind: Byte): ByteArray {
        val value = when (kind.toInt().toChar()) {
            'M' -> macAddress
            'B' -> bluetoothAddress
            'U' -> usbSerialNumber
            else -> null
        } ?: ""
        val text = value.toByteArray(Charsets.US_ASCII)
        return byteArrayOf(0x1B, 0x1D, 0x29, 0x49, kind, text.size.toByte()) + text
    }

    private fun inputDeviceReply(): ByteArray {
        val part = inputData.subList(0, minOf(inputData.size, 255))
        val data = part.toByteArray()
        part.clear()
        return byteArrayOf(0x1B, 0x1D, 0x42, 0x31, if (inputDeviceConnected) 1 else 0, data.size.toByte()) + data
    }

    companion object {
        private const val ANY = -1
        private const val NONE = 0
        private const val PARTIAL = 1
        private const val MATCH = 2

        private val INITIALIZE = intArrayOf(0x1B, 0x40)
        private val FIRMWARE_INFORMATION = intArrayOf(0x1B, 0x23, 0x2A, 0x0A, 0x00)
        private val IDENTIFIER = intArrayOf(0x1B, 0x1D, 0x29, 0x49, 0x01, 0x00, ANY)
        private val INPUT_DEVICE = intArrayOf(0x1B, 0x1D, 0x42, 0x31)
        private val DISPLAY = intArrayOf(0x1B, 0x1D, 0x42, 0x32)
        private val STATUS_REQUEST = intArrayOf(0x1B, 0x06, 0x01)
        private val ETB = intArrayOf(0x17)
        private val CLEAR_ETB_COUNTER = intArrayOf(0x1B, 0x1E, 0x45, ANY)
        private val DLE_EOT = intArrayOf(0x10, 0x04, ANY)
        private val PROCESS_ID = intArrayOf(0x1D, 0x28, 0x48, 0x06, 0x00, 0x30, 0x30, ANY, ANY, ANY, ANY)
        private val PRINTER_ID = intArrayOf(0x1D, 0x49, ANY)

        // MATCH when bytes at start hold pattern, PARTIAL when they end inside it, else NONE.
        private fun match(b: List<Byte>, start: Int, pattern: IntArray): Int {
            for (k in pattern.indices) {
                if (start + k >= b.size) {
                    return PARTIAL
                }
                if (pattern[k] != ANY && (b[start + k].toInt() and 0xFF) != pattern[k]) {
                    return NONE
                }
            }
            return MATCH
        }

        /** Star LAN printer (StarGraphic): TSP143IIILAN. */
        fun tsp100IIILan(
            ipAddress: String = "127.0.0.1",
            macAddress: String = "00:11:62:10:00:01",
        ) = StandInPrinter(
            family = Family.Star,
            modelName = "TSP100IIILAN",
            deviceModel = "TSP143IIILAN (STR_T-001)",
            macAddress = macAddress,
            ipAddress = ipAddress,
        )

        /** EscPos printer (LAN and USB): BSC10. */
        fun bsc10(
            ipAddress: String = "127.0.0.1",
            macAddress: String = "00:11:62:10:00:02",
            usbSerialNumber: String = "BSC10000002",
        ) = StandInPrinter(
            family = Family.EscPos,
            modelName = "BSC10",
            deviceModel = "BSC10 (ESP-001)",
            productName = "Star BSC10",
            macAddress = macAddress,
            ipAddress = ipAddress,
            usbSerialNumber = usbSerialNumber,
        )

        /** Star printer (StarPRNT) on Bluetooth, USB or LAN: mC-Print3 (MCP31). */
        fun mcPrint3(
            ipAddress: String = "127.0.0.1",
            macAddress: String = "00:11:62:10:00:03",
            bluetoothAddress: String = "00:11:62:20:00:03",
            usbSerialNumber: String = "MCP31000003",
        ) = StandInPrinter(
            family = Family.Star,
            modelName = "mC-Print3",
            deviceModel = "MCP31 (STR-001)",
            productName = "mC-Print3",
            macAddress = macAddress,
            ipAddress = ipAddress,
            bluetoothAddress = bluetoothAddress,
            usbSerialNumber = usbSerialNumber,
        )

        /** EscPosMobile printer on Bluetooth: SM-L200. */
        fun smL200(
            bluetoothAddress: String = "00:11:62:20:00:04",
        ) = StandInPrinter(
            family = Family.EscPosMobile,
            modelName = "SM-L200",
            bluetoothAddress = bluetoothAddress,
        )

        /** Star line printer (StarLine) on USB: TSP654, which reports its status on each poll. */
        fun tsp650II(
            usbSerialNumber: String = "TSP65000005",
        ) = StandInPrinter(
            family = Family.Star,
            modelName = "TSP650II",
            deviceModel = "TSP654 (STR_T-001)",
            productName = "TSP654 (STR_T-001)",
            usbSerialNumber = usbSerialNumber,
        ).apply { sendsStatusUnasked = true }
    }
}
