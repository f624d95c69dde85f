package app.parser

import android.util.Range
import app.printer.session.CommandFrame
import app.printer.session.ParseCode
import app.printer.session.ParseResult
import com.starmicronics.stario10.StarPrinterStatus

/**
 * Replies of a Star-family printer: the automatic status frame, and the identifier
 * (`1B 1D 29 49 k n <n bytes>`), input device (`1B 1D 42 31 c n <n bytes>`) and display
 * (`1B 1D 42 32 c`) replies. `data` is the whole frame that parsed; `status()` is set by a status
 * frame only.
 *
 * Status frame (9 bytes here): header 1 (length in bits 1-3 and 5, bit 0 set), header 2 (version in
 * bits 1-3 and 5), printer status 1 (bit 2 drawer / compulsion switch, bit 3 offline, bit 5 cover
 * open), printer status 2 (bit 3 cutter error, bit 5 unrecoverable error, bit 6 head over
 * temperature), error (bit 2 paper jam, bit 6 receive buffer overflow), paper sensor (bits 1-2 near
 * end, bit 3 paper empty), presenter (bit 1 paper present), ETB counter (bits 1-3 and 5-6), and
 * reserved bytes. Bits 0, 4 and 7 of every byte after header 1 are clear.
 */
class StarResponseParser : CommandFrame {
    private var request: List<Byte> = emptyList()
    private var status: StarPrinterStatus? = null

    var data: List<Byte>? = null
        private set

    /** Sets the request that toBytes gives. */
    fun feed(bytes: List<Byte>) {
        request = bytes
    }

    override fun toBytes(): List<Byte> = request

    override fun parse(data: List<Byte>, length: Int): ParseResult {
        val n = minOf(length, data.size)
        if (n == 0) {
            return ParseResult(ParseCode.Incomplete)
        }
        val size = if (data[0] == ESC) replyLength(data, n) else statusFrameLength(data, n)
        if (size == null) {
            return ParseResult(ParseCode.Failure)
        }
        if (n < size) {
            return ParseResult(ParseCode.Incomplete)
        }
        val frame = data.subList(0, size).toList()
        this.data = frame
        status = if (data[0] == ESC) null else toStatus(frame)
        return ParseResult(ParseCode.Success, Range(0, size), data.subList(size, n).toList())
    }

    fun status(): StarPrinterStatus = status ?: throw IllegalStateException("Parse is not succeeded.")

    internal companion object {
        private const val ESC: Byte = 0x1B

        /** The length header 1 gives, or null when the byte is no status frame header. */
        fun frameLength(header: Byte): Int? {
            val h = header.toInt() and 0xFF
            if (h and 0x91 != 0x01) {
                return null
            }
            val length = (h shr 1 and 0x07) or (h shr 2 and 0x08)
            return if (length < 7) null else length
        }

        /**
         * The length of the status frame at the start of data (null when the bytes so far cannot be
         * one); only the first n bytes are looked at.
         */
        fun statusFrameLength(data: List<Byte>, n: Int): Int? {
            val length = frameLength(data[0]) ?: return null
            for (i in 1 until minOf(n, length)) {
                if (data[i].toInt() and 0x91 != 0) {
                    return null
                }
            }
            return length
        }

        fun toStatus(frame: List<Byte>): StarPrinterStatus {
            fun byte(i: Int) = if (i < frame.size) frame[i].toInt() and 0xFF else 0
            fun bit(i: Int, mask: Int) = byte(i) and mask != 0

            val status = StarPrinterStatus()
            val detail = status.detail
            val version = byte(1)
            detail.version = (version shr 1 and 0x07) or (version shr 2 and 0x08)

            status.drawerOpenCloseSignal = bit(2, 0x04)
            val offline = bit(2, 0x08)
            status.coverOpen = bit(2, 0x20)

            detail.cutterError = bit(3, 0x08)
            detail.unrecoverableError = bit(3, 0x20)
            detail.printHeadOverTemperature = bit(3, 0x40)

            detail.paperJamError = bit(4, 0x04)
            detail.receiveBufferOverflow = bit(4, 0x40)

            status.paperNearEmpty = bit(5, 0x06)
            status.paperEmpty = bit(5, 0x08)

            detail.paperPresent = bit(6, 0x02)

            val etb = byte(7)
            detail.etbCounter = (etb shr 1 and 0x07) or (etb shr 2 and 0x18)

            status.hasError = status.coverOpen || status.paperEmpty || offline ||
                    detail.cutterError == true || detail.unrecoverableError == true ||
                    detail.printHeadOverTemperature == true || detail.paperJamError == true ||
                    detail.receiveBufferOverflow == true
            return status
        }

        // The length of the identifier / input device / display reply at the start of data, or null
        // when the bytes so far are none of them.
        private fun replyLength(data: List<Byte>, n: Int): Int? {
            val kinds = listOf(
                listOf<Byte>(0x1B, 0x1D, 0x29, 0x49),
                listOf<Byte>(0x1B, 0x1D, 0x42, 0x31),
                listOf<Byte>(0x1B, 0x1D, 0x42, 0x32),
            )
            val seen = data.subList(0, minOf(n, 4))
            val kind = kinds.firstOrNull { it.subList(0, seen.size) == seen } ?: return null
            if (n < 4) {
                return Int.MAX_VALUE
            }
            if (kind[3] == 0x32.toByte()) {
                return 5
            }
            // k or c, then the data length n.
            if (n < 6) {
                return Int.MAX_VALUE
            }
            return 6 + (data[5].toInt() and 0xFF)
        }
    }
}
