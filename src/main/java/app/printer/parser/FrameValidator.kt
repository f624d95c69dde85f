package app.printer.parser

import android.util.Range
import app.printer.command.ModelProbeCommands
import app.printer.session.CommandFrame
import app.printer.session.ParseCode
import app.printer.session.ParseResult
import app.printer.session.StatusData

/**
 * Checks for the one-byte reply an EscPos printer gives to DLE EOT 2: an ESC/POS real-time status
 * byte (0xx1xx10).
 */
class FrameValidator : CommandFrame {
    override fun toBytes(): List<Byte> = ModelProbeCommands.extraCommands().toList()

    override fun parse(data: List<Byte>, length: Int): ParseResult {
        val n = minOf(length, data.size)
        if (n == 0) {
            return ParseResult(ParseCode.Incomplete)
        }
        if (!StatusData.isStatusByte(data[0])) {
            return ParseResult(ParseCode.Failure)
        }
        return ParseResult(ParseCode.Success, Range(0, 1), data.subList(1, n).toList())
    }
}
