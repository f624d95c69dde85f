package app.printer.session

/**
 * One request to the printer and the parser of its reply.
 */
interface CommandFrame {
    /** The request bytes. */
    fun toBytes(): List<Byte>

    /** Parses the first `length` bytes of `data`. */
    fun parse(data: List<Byte>, length: Int): ParseResult
}
