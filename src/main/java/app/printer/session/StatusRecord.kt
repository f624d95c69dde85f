/*
 * Requests EscPos status and decodes the three-byte reply with StatusData.toStatus, keeping the
 * result in status.
 */
package app.printer.session

import android.util.Range
import app.command.PrintCommands
import com.starmicronics.stario10.StarPrinterStatus

/**
 * EscPos status over the LAN status port (9101): DLE EOT 1, 2 and 4, answered with three bytes.
 */
class StatusRecord : CommandFrame {
    /**
     * Set only by a successful parse. It stays null before one, and a later failure keeps the last
     * value.
     */
    var status: StarPrinterStatus? = null
        private set

    override fun toBytes(): List<Byte> = PrintCommands.statusRequest().toList()

    override fun parse(data: List<Byte>, length: Int): ParseResult {
        val n = minOf(length, data.size)
        // Only the bytes received so far are checked, at most three. A bad first byte fails at
        // once, while two good bytes give Incomplete. Bytes after the third are returned as
        // remaining.
        for (i in 0 until minOf(n, 3)) {
            if (!StatusData.isStatusByte(data[i])) {
                return ParseResult(ParseCode.Failure)
            }
        }
        if (n < 3) {
            return ParseResult(ParseCode.Incomplete)
        }
        status = StatusData.toStatus(data[0], data[1], data[2])
        return ParseResult(ParseCode.Success, Range(0, 3), data.subList(3, n).toList())
    }
}
