/*
 * Asks for the printer name with GS I 0x43 and parses the reply 5F <name> 00, keeping the name in
 * modelName.
 */
package app.printer.parser

import android.util.Range
import app.printer.session.ParseCode
import app.printer.session.ParseResult

/**
 * ESC/POS transmit printer ID GS I 0x43 (printer name), answered with `5F <name> 00`.
 */
class EscPosParser : ResponseParser() {
    override fun toBytes(): List<Byte> = listOf(0x1D, 0x49, 0x43)

    override fun parse(data: List<Byte>, length: Int): ParseResult {
        val n = minOf(length, data.size)
        if (n == 0) {
            return ParseResult(ParseCode.Incomplete)
        }
        // A wrong first byte fails at once, without waiting for more bytes.
        if (data[0] != 0x5F.toByte()) {
            return ParseResult(ParseCode.Failure)
        }
        // With no NUL after the header yet, the reply may still be arriving. Example: 5F 41 42 00
        // 7F with n=5 gives end=3, name "AB", Range(0, 4) and remaining [7F].
        val end = (1 until n).firstOrNull { data[it] == 0.toByte() }
            ?: return ParseResult(ParseCode.Incomplete)
        modelName = String(data.subList(1, end).toByteArray(), Charsets.US_ASCII)
        return ParseResult(ParseCode.Success, Range(0, end + 1), data.subList(end + 1, n).toList())
    }
}
