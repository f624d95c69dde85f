package app.printer

import com.starmicronics.stario10.DisplayDelegate
import com.starmicronics.stario10.StarPrinterStatus

/**
 * Asks for the display state with `1B 1D 42 32`; the reply is `1B 1D 42 32 c` (c = 1 connected).
 * The first state is always reported.
 */
class DisplayStatusAdapter(private val delegate: DisplayDelegate) : StatusHandler {
    private val header = listOf<Byte>(0x1B, 0x1D, 0x42, 0x32)
    private var lastConnected: Boolean? = null

    override fun needsPrinterStatus(): Boolean = false

    override fun getRequest(): List<Byte> = header

    override fun checkResponse(response: List<Byte>): Boolean {
        val start = findHeader(response, header)
        if (start < 0 || response.size < start + header.size + 1) {
            return false
        }

        val connected = response[start + header.size].toInt() == 1
        if (lastConnected != connected) {
            lastConnected = connected
            if (connected) delegate.onConnected() else delegate.onDisconnected()
        }
        return true
    }

    override fun onStatusChanged(status: StarPrinterStatus) {}
}
