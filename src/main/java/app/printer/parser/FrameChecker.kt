/*
 * Sends the status request and waits until the received bytes hold one complete Star-family status
 * frame, whose length StarResponseParser.statusFrameLength gives from those bytes.
 */
package app.printer.parser

import android.util.Range
import app.command.EmulationProbeCommands
import app.parser.StarResponseParser
import app.printer.session.CommandFrame
import app.printer.session.ParseCode
import app.printer.session.ParseResult

/**
 * Checks for a complete Star-family status frame (the reply to ESC ACK SOH, see StarResponseParser).
 */
class FrameChecker : CommandFrame {
    override fun toBytes(): List<Byte> = EmulationProbeCommands.statusRequest().toList()

    override fun parse(data: List<Byte>, length: Int): ParseResult {
        val n = minOf(length, data.size)
        if (n == 0) {
            return ParseResult(ParseCode.Incomplete)
        }
        // A null length means the bytes are not a status frame. If the length is 9, then 7 bytes
        // read give Incomplete, and 12 give Success over Range(0, 9) with 3 bytes remaining.
        val size = StarResponseParser.statusFrameLength(data, n) ?: return ParseResult(ParseCode.Failure)
        if (n < size) {
            return ParseResult(ParseCode.Incomplete)
        }
        return ParseResult(ParseCode.Success, Range(0, size), data.subList(size, n).toList())
    }
}
