package app.printer

import com.starmicronics.stario10.StarPrinterStatus

/**
 * One delegate's part of a status poll (see PrinterMonitor.monitorStatus).
 */
interface StatusHandler {
    /**
     * True when this handler needs the printer status.
     */
    fun needsPrinterStatus(): Boolean

    /**
     * The request bytes this handler sends to its peripheral; empty for none.
     */
    fun getRequest(): List<Byte>

    /**
     * Checks everything received so far; true once this handler's reply is complete.
     */
    fun checkResponse(response: List<Byte>): Boolean

    fun onStatusChanged(status: StarPrinterStatus)
}
