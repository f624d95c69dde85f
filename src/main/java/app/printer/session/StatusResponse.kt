package app.printer.session

import android.util.Range
import app.command.PrintCommands
import app.util.BitMask
import com.starmicronics.stario10.StarPrinterStatus

/**
 * EscPosMobile status: DLE EOT 2 and DLE EOT 4, each answered with one mobile status byte
 * 0x26 | flags (bits 4 and 7 clear). Reply to 2: bit 3 cover open, bit 6 offline. Reply to 4:
 * bit 0 paper near end, bit 3 paper empty.
 */
class StatusResponse : CommandFrame {
    var status: StarPrinterStatus? = null
        private set

    override fun toBytes(): List<Byte> = (PrintCommands.command(0x02) + PrintCommands.command(0x04)).toList()

    override fun parse(data: List<Byte>, length: Int): ParseResult {
        val n = minOf(length, data.size)
        for (i in 0 until minOf(n, 2)) {
            if (!isMobileStatus(data[i])) {
                return ParseResult(ParseCode.Failure)
            }
        }
        if (n < 2) {
            return ParseResult(ParseCode.Incomplete)
        }
        val offline = data[0].toInt()
        val paper = data[1].toInt()
        val result = StarPrinterStatus()
        result.coverOpen = offline and 0x08 != 0
        result.paperEmpty = paper and 0x08 != 0
        result.paperNearEmpty = paper and 0x01 != 0
        result.hasError = result.coverOpen || result.paperEmpty || offline and 0x40 != 0
        status = result
        return ParseResult(ParseCode.Success, Range(0, 2), data.subList(2, n).toList())
    }

    internal companion object {
        /** A mobile status byte: the MOBILE_STATUS bits set, bits 4 and 7 clear. */
        fun isMobileStatus(b: Byte): Boolean =
            BitMask(b.toInt() and 0xFF).contains(BitMask.MOBILE_STATUS) && b.toInt() and 0x90 == 0
    }
}
