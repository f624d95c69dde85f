package app.printer

import com.starmicronics.stario10.InputDeviceDelegate
import com.starmicronics.stario10.StarPrinterStatus

/**
 * Asks for the input device state with `1B 1D 42 31`; the reply is `1B 1D 42 31 c n <n data
 * bytes>` (c = 1 connected). The first state is always reported; data are reported when n > 0.
 */
class InputDeviceStatusAdapter(private val delegate: InputDeviceDelegate) : StatusHandler {
    private val header = listOf<Byte>(0x1B, 0x1D, 0x42, 0x31)
    private var lastConnected: Boolean? = null

    override fun needsPrinterStatus(): Boolean = false

    override fun getRequest(): List<Byte> = header

    override fun checkResponse(response: List<Byte>): Boolean {
        val start = findHeader(response, header)
        if (start < 0 || response.size < start + header.size + 2) {
            return false
        }
        val length = response[start + header.size + 1].toInt() and 0xFF
        val dataStart = start + header.size + 2
        if (response.size < dataStart + length) {
            return false
        }

        val connected = response[start + header.size].toInt() == 1
        if (lastConnected != connected) {
            lastConnected = connected
            if (connected) delegate.onConnected() else delegate.onDisconnected()
        }
        if (length > 0) {
            delegate.onDataReceived(response.subList(dataStart, dataStart + length).toList())
        }
        return true
    }

    override fun onStatusChanged(status: StarPrinterStatus) {}
}

/**
 * Index of the first occurrence of header in data, or -1.
 */
internal fun findHeader(data: List<Byte>, header: List<Byte>): Int {
    for (i in 0..data.size - header.size) {
        if (data.subList(i, i + header.size) == header) {
            return i
        }
    }
    return -1
}
