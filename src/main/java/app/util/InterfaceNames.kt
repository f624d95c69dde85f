package app.util

/**
 * Puts port identifiers into one form, so one printer named in different ways compares equal. A
 * MAC or Bluetooth address in any case, with ':', '-' or no separators, becomes upper case with
 * ':' ("00:11:62:0A:1B:2C"); anything else (an IP address, a USB serial number) is only trimmed.
 */
object InterfaceNames {
    private val address = "^([0-9A-Fa-f]{2}[:-]?){5}[0-9A-Fa-f]{2}$".toRegex()

    fun normalize(name: String?): String? {
        val trimmed = name?.trim() ?: return null

        if (!trimmed.matches(address)) {
            return trimmed
        }

        return trimmed.filter { it != ':' && it != '-' }.uppercase().chunked(2).joinToString(":")
    }
}
