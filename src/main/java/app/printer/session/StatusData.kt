package app.printer.session

import android.util.Range
import app.command.PrintCommands
import com.starmicronics.stario10.StarPrinterStatus

/**
 * EscPos status over USB and Bluetooth. The request is DLE EOT 1, 2 and 4 (one byte each, fixed
 * bits 0xx1xx10). Process-ID responses `37 22 d1 d2 d3 d4 00` that came in before the status bytes
 * are read too; the last ID is reported as the ETB counter (null when none came). When several
 * replies wait, all complete ones are read and the newest counts.
 */
class StatusData : CommandFrame {
    private var status: StarPrinterStatus? = null

    override fun toBytes(): List<Byte> = PrintCommands.statusRequest().toList()

    override fun parse(data: List<Byte>, length: Int): ParseResult {
        val n = minOf(length, data.size)
        var i = 0
        var end = -1
        var id: Int? = null
        var result: StarPrinterStatus? = null
        while (i < n) {
            val b = data[i]
            if (b == PROCESS_ID_HEADER) {
                if (n < i + PROCESS_ID_LENGTH) break
                val value = processId(data, i) ?: break
                id = value
                i += PROCESS_ID_LENGTH
            } else if (isStatusByte(b)) {
                if (n < i + 3) break
                if (!isStatusByte(data[i + 1]) || !isStatusByte(data[i + 2])) break
                result = toStatus(data[i], data[i + 1], data[i + 2])
                result.detail.etbCounter = id
                i += 3
                end = i
            } else {
                break
            }
        }
        if (result == null) {
            // Nothing complete yet: more may come unless the first unread byte is no reply at all.
            return if (i < n && !isPartial(data.subList(i, n))) {
                ParseResult(ParseCode.Failure)
            } else {
                ParseResult(ParseCode.Incomplete)
            }
        }
        status = result
        return ParseResult(ParseCode.Success, Range(0, end), data.subList(end, n).toList())
    }

    fun toStatus(): StarPrinterStatus = status ?: throw IllegalStateException("Parse is not succeeded.")

    internal companion object {
        const val PROCESS_ID_HEADER: Byte = 0x37
        const val PROCESS_ID_LENGTH = 7

        /** An ESC/POS real-time status byte: 0xx1xx10. */
        fun isStatusByte(b: Byte): Boolean = b.toInt() and 0x93 == 0x12

        /**
         * The ID of the process-ID response at `start` (4 ASCII digits), or null when the bytes there
         * are not one.
         */
        fun processId(data: List<Byte>, start: Int): Int? {
            if (data[start] != PROCESS_ID_HEADER || data[start + 1] != 0x22.toByte() ||
                data[start + 6] != 0.toByte()
            ) {
                return null
            }
            val digits = data.subList(start + 2, start + 6).toByteArray()
            return String(digits, Charsets.US_ASCII).toIntOrNull()
        }

        /**
         * The status from the replies to DLE EOT 1 (printer), 2 (offline cause) and 4 (roll paper
         * sensor).
         */
        fun toStatus(printer: Byte, offline: Byte, paper: Byte): StarPrinterStatus {
            val p = printer.toInt()
            val o = offline.toInt()
            val r = paper.toInt()
            val status = StarPrinterStatus()
            // Drawer kick-out connector pin 3.
            status.drawerOpenCloseSignal = p and 0x04 != 0
            status.coverOpen = o and 0x04 != 0
            // Printing stopped by paper end, or the roll paper end sensor.
            status.paperEmpty = o and 0x20 != 0 || r and 0x60 != 0
            status.paperNearEmpty = r and 0x0C != 0
            val isOffline = p and 0x08 != 0
            val errorOccurred = o and 0x40 != 0
            status.hasError = status.coverOpen || status.paperEmpty || isOffline || errorOccurred
            return status
        }

        // Whether bytes may be the start of a reply still arriving.
        private fun isPartial(bytes: List<Byte>): Boolean {
            if (bytes.isEmpty()) return true
            if (bytes[0] == PROCESS_ID_HEADER) {
                return bytes.size < PROCESS_ID_LENGTH && (bytes.size < 2 || bytes[1] == 0x22.toByte())
            }
            return bytes.size < 3 && bytes.all { isStatusByte(it) }
        }
    }
}
