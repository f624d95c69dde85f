package app.printer

import com.starmicronics.stario10.DrawerDelegate
import com.starmicronics.stario10.StarPrinterStatus

/**
 * Reports the drawer open/close signal from the printer status; the first status is always
 * reported.
 */
class DrawerStatusAdapter(private val delegate: DrawerDelegate) : StatusHandler {
    private var lastSignal: Boolean? = null

    override fun needsPrinterStatus(): Boolean = true

    override fun getRequest(): List<Byte> = emptyList()

    override fun checkResponse(response: List<Byte>): Boolean = true

    override fun onStatusChanged(status: StarPrinterStatus) {
        if (lastSignal != status.drawerOpenCloseSignal) {
            lastSignal = status.drawerOpenCloseSignal
            delegate.onOpenCloseSignalSwitched(status.drawerOpenCloseSignal)
        }
    }
}
