/*
 * Sends the extra commands from ModelProbeCommands and accepts a received chunk only when every
 * one of its bytes is an ESC/POS real-time status byte.
 */
package app.printer.parser

import android.util.Range
import app.printer.command.ModelProbeCommands
import app.printer.session.CommandFrame
import app.printer.session.ParseCode
import app.printer.session.ParseResult
import app.printer.session.StatusData

/**
 * Checks that every byte of a chunk is an ESC/POS real-time status byte (0xx1xx10).
 */
class ChunkValidator : CommandFrame {
    override fun toBytes(): List<Byte> = ModelProbeCommands.extraCommands().toList()

    override fun parse(data: List<Byte>, length: Int): ParseResult {
        val n = minOf(length, data.size)
        if (n == 0) {
            return ParseResult(ParseCode.Incomplete)
        }
        // One bad byte anywhere fails the whole chunk: 12 12 00 gives Failure, since 0x00 and 0x93
        // is not 0x12. On success all n bytes are consumed and nothing remains.
        if (!data.subList(0, n).all { StatusData.isStatusByte(it) }) {
            return ParseResult(ParseCode.Failure)
        }
        return ParseResult(ParseCode.Success, Range(0, n))
    }
}
