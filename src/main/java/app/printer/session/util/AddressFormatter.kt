package app.printer.session.util

/**
 * Gives MAC and Bluetooth addresses one form: upper-case hex pairs joined by ':'. Any of
 * "001122aabbcc", "00-11-22-AA-BB-CC" and "00:11:22:aa:bb:cc" gives "00:11:22:AA:BB:CC". Text
 * that is not twelve hex digits (with or without ':' or '-' separators) is returned unchanged.
 */
class AddressFormatter private constructor() {
    companion object {
        val instance = AddressFormatter()

        private val pattern = Regex("^[0-9A-Fa-f]{2}([:-]?[0-9A-Fa-f]{2}){5}$")
    }

    fun format(address: String): String {
        if (!pattern.matches(address)) {
            return address
        }

        return address.filter { it != ':' && it != '-' }.uppercase().chunked(2).joinToString(":")
    }
}
