package app.printer.core.autoswitch

import android.content.Context
import app.emulation.PrinterController
import app.util.Stopwatch
import com.starmicronics.stario10.StarIO10CommunicationException
import com.starmicronics.stario10.autoswitchinterface.StarConnectionIdentifier
import kotlinx.coroutines.delay
import org.json.JSONArray
import org.json.JSONObject

/**
 * Reads a printer's identifiers (MAC address, Bluetooth address, USB serial number) and keeps the
 * ones seen in the app's SharedPreferences, so a printer opened once can be found again over
 * another interface.
 */
class ConnectionIdentifierResolver private constructor() {
    companion object {
        val instance = ConnectionIdentifierResolver()

        private const val PREFERENCES = "app.printer.autoswitch"
        private const val KEY = "identifiers"
    }

    /**
     * Returns the saved identifier that matches one of identifier's addresses or its specified
     * identifier, or null.
     */
    @Synchronized
    fun resolve(identifier: StarConnectionIdentifier, context: Context): StarConnectionIdentifier? {
        return load(context).firstOrNull {
            identifier.equalsPrinter(it) || identifier.equalsSpecifiedIdentifier(it)
        }
    }

    /**
     * Saves identifier, replacing saved entries for the same printer or specified identifier.
     */
    @Synchronized
    fun save(identifier: StarConnectionIdentifier, context: Context) {
        val entries = load(context).filterNot {
            identifier.equalsPrinter(it) || identifier.equalsSpecifiedIdentifier(it)
        } + identifier

        val array = JSONArray()
        for (entry in entries) {
            array.put(
                JSONObject()
                    .put("specifiedIdentifier", entry.specifiedIdentifier)
                    .put("macAddress", entry.macAddress)
                    .put("bluetoothAddress", entry.bluetoothAddress)
                    .put("usbSerialNumber", entry.usbSerialNumber)
            )
        }
        preferences(context).edit().putString(KEY, array.toString()).apply()
    }

    /**
     * Asks the printer for each identifier with `1B 1D 29 49 01 00 k` (k = 'M', 'B', 'U') and
     * reads the reply `1B 1D 29 49 k n <n ASCII bytes>`; n = 0 leaves that identifier null.
     * Throws StarIO10CommunicationException when the replies do not arrive within timeout.
     */
    suspend fun readIdentifier(controller: PrinterController, timeout: Int): StarConnectionIdentifier {
        val stopwatch = Stopwatch()
        stopwatch.start()

        val identifier = StarConnectionIdentifier()
        controller.flush().await()
        for (kind in listOf('M', 'B', 'U')) {
            val request = listOf<Byte>(0x1B, 0x1D, 0x29, 0x49, 0x01, 0x00, kind.code.toByte())
            controller.writeBlock(request, timeout - stopwatch.elapsedMillis.toInt()).await()

            val header = listOf<Byte>(0x1B, 0x1D, 0x29, 0x49, kind.code.toByte())
            val response = ArrayList<Byte>()
            var value: String?
            while (true) {
                response.addAll(controller.readResponse(1024).await())
                val (complete, text) = parseReply(response, header)
                if (complete) {
                    value = text
                    break
                }
                if (timeout < stopwatch.elapsedMillis) {
                    throw StarIO10CommunicationException("Request timed out.")
                }
                delay(10)
            }

            when (kind) {
                'M' -> identifier.macAddress = value
                'B' -> identifier.bluetoothAddress = value
                else -> identifier.usbSerialNumber = value
            }
        }

        identifier.unifyFormat()
        return identifier
    }

    /**
     * Looks for a whole reply after header; returns (true, text or null when empty) once found.
     */
    private fun parseReply(response: List<Byte>, header: List<Byte>): Pair<Boolean, String?> {
        for (start in 0..response.size - header.size - 1) {
            if (response.subList(start, start + header.size) != header) {
                continue
            }
            val length = response[start + header.size].toInt() and 0xFF
            val dataStart = start + header.size + 1
            if (response.size < dataStart + length) {
                return Pair(false, null)
            }
            val text = String(response.subList(dataStart, dataStart + length).toByteArray(), Charsets.US_ASCII)
            return Pair(true, text.ifEmpty { null })
        }
        return Pair(false, null)
    }

    private fun load(context: Context): List<StarConnectionIdentifier> {
        val array = JSONArray(preferences(context).getString(KEY, null) ?: "[]")
        return (0 until array.length()).map { index ->
            val entry = array.getJSONObject(index)
            StarConnectionIdentifier().also {
                it.specifiedIdentifier = entry.optString("specifiedIdentifier").ifEmpty { null }
                it.macAddress = entry.optString("macAddress").ifEmpty { null }
                it.bluetoothAddress = entry.optString("bluetoothAddress").ifEmpty { null }
                it.usbSerialNumber = entry.optString("usbSerialNumber").ifEmpty { null }
            }
        }
    }

    private fun preferences(context: Context) =
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
}
