package app.printer.session

import android.util.Range

/**
 * Reads the process-ID responses `37 22 d1 d2 d3 d4 00` an EscPos printer sends on the LAN data
 * port. Other bytes (status replies) are skipped; the newest complete response counts. Nothing is
 * requested: the print control's process-ID requests make the printer send these.
 */
class StatusParser : CommandFrame {
    /** The ID of the newest response, as a number. */
    var etbCounter: Int? = null
        private set

    override fun toBytes(): List<Byte> = emptyList()

    override fun parse(data: List<Byte>, length: Int): ParseResult {
        val n = minOf(length, data.size)
        var end = -1
        var i = 0
        while (i + StatusData.PROCESS_ID_LENGTH <= n) {
            val id = StatusData.processId(data, i)
            if (id != null) {
                etbCounter = id
                i += StatusData.PROCESS_ID_LENGTH
                end = i
            } else {
                i++
            }
        }
        if (end < 0) {
            return ParseResult(ParseCode.Incomplete)
        }
        return ParseResult(ParseCode.Success, Range(0, end), data.subList(end, n).toList())
    }
}
