package app.printer.parser

import android.util.Range
import app.printer.detect.PrinterModelInfo
import app.printer.session.ParseCode
import app.printer.session.ParseResult

/**
 * Firmware information ESC # * LF NUL, answered with `<name> Ver<x.y>` LF NUL (Star family and
 * EscPosMobile). The model name is the name of the model whose firmware name pattern the text
 * matches ("SM-S230I Ver1.0" gives "SM-S230i"), else the text before "Ver", without the space.
 */
class ModelNameParser : ResponseParser() {
    override fun toBytes(): List<Byte> = listOf(0x1B, 0x23, 0x2A, 0x0A, 0x00)

    override fun parse(data: List<Byte>, length: Int): ParseResult {
        val n = minOf(length, data.size)
        for (i in 0 until n) {
            val b = data[i].toInt() and 0xFF
            if (b == 0x0A) {
                if (i + 1 == n) {
                    return ParseResult(ParseCode.Incomplete)
                }
                if (data[i + 1] != 0.toByte()) {
                    return ParseResult(ParseCode.Failure)
                }
                val text = String(data.subList(0, i).toByteArray(), Charsets.US_ASCII)
                val version = text.indexOf("Ver")
                val model = PrinterModelInfo.lookup.modelFromFirmwareName(text)
                modelName = PrinterModelInfo.models[model]?.name
                    ?: (if (version < 0) text else text.substring(0, version)).trim()
                return ParseResult(ParseCode.Success, Range(0, i + 2), data.subList(i + 2, n).toList())
            }
            // The firmware information is printable ASCII.
            if (b < 0x20 || 0x7E < b) {
                return ParseResult(ParseCode.Failure)
            }
        }
        return ParseResult(ParseCode.Incomplete)
    }
}
