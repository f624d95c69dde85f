/*
 * Turns a stream of printer status snapshots into delegate callbacks, firing a callback only when
 * a flag differs from the previous snapshot. On the first call every flag counts as changed, so
 * the delegate learns the current state at once. The flags are checked one after another in a
 * fixed order: error, paper empty, paper near empty, cover open. Each change is logged before its
 * callback, but only when a delegate exists. The snapshot is stored last, so each call compares
 * against the one before it.
 */
package app.printer

import com.starmicronics.stario10.PrinterDelegate
import com.starmicronics.stario10.StarPrinterStatus
import com.starmicronics.stario10.log.Logger

/**
 * Callers must feed statuses in the order they arrive, because each call is compared only with the
 * single stored snapshot.
 */
class PrinterStatusHandler(private val delegate: PrinterDelegate?) : StatusHandler {
    /**
     * Stays null until the first onStatusChanged, which makes every check below fire once with the
     * initial values.
     */
    private var lastStatus: StarPrinterStatus? = null

    override fun needsPrinterStatus(): Boolean = true

    /**
     * Sends no bytes of its own and accepts any reply, so all of its behaviour comes from the
     * status passed to onStatusChanged.
     */
    override fun getRequest(): List<Byte> = emptyList()

    override fun checkResponse(response: List<Byte>): Boolean = true

    override fun onStatusChanged(status: StarPrinterStatus) {
        //  Check hasError
        if (lastStatus == null || lastStatus!!.hasError != status.hasError) {
            if (status.hasError) {
                if (delegate != null) {
                    Logger.createEntry(this).log(LogEntrySupplier)
                }
                delegate?.onError()
            } else {
                if (delegate != null) {
                    Logger.createEntry(this).log(LogLineSupplier)
                }
                delegate?.onReady()
            }
        }

        //  Check paperEmpty
        if (lastStatus == null || lastStatus!!.paperEmpty != status.paperEmpty) {
            if (status.paperEmpty) {
                if (delegate != null) {
                    Logger.createEntry(this).log(LogMessageSupplier)
                }
                delegate?.onPaperEmpty()
            } else {
                if (delegate != null) {
                    Logger.createEntry(this).log(LogNoteSupplier)
                }
                delegate?.onPaperReady()
            }
        }

        //  Check paperNearEmpty
        if (lastStatus == null || lastStatus!!.paperNearEmpty != status.paperNearEmpty) {
            // Only the change into near empty is reported; when the flag drops back to false, the
            // new value is stored with no callback.
            if (status.paperNearEmpty) {
                if (delegate != null) {
                    Logger.createEntry(this).log(LogRecordSupplier)
                }
                delegate?.onPaperNearEmpty()
            }
        }

        //  Check coverOpen
        if (lastStatus == null || lastStatus!!.coverOpen != status.coverOpen) {
            if (status.coverOpen) {
                if (delegate != null) {
                    Logger.createEntry(this).log(LogTextSupplier)
                }
                delegate?.onCoverOpened()
            } else {
                if (delegate != null) {
                    Logger.createEntry(this).log(LogDetailSupplier)
                }
                delegate?.onCoverClosed()
            }
        }

        // Must run after every check; storing it earlier would make each comparison see the new
        // snapshot and suppress every callback.
        lastStatus = status
    }
}
