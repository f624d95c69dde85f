package app.printer.session

import android.util.Range

/**
 * Outcome of parsing a reply: complete, more bytes needed, or not this reply.
 */
enum class ParseCode {
    Success,
    Incomplete,
    Failure
}

/**
 * What a parse gave: its code, the range of the bytes it consumed, and any bytes left after it.
 */
class ParseResult(
    val code: ParseCode,
    val range: Range<Int> = Range(0, 0),
    val remaining: List<Byte> = emptyList(),
)
