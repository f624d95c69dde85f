/*
 * Holds the model and emulation a detector finds, shows them through the PrinterInfo getters and
 * lets subclasses store results through setters. runWhenPortOpen throws IllegalStateException for
 * a closed port before handing the timeout to the subclass's detect.
 */
package app.printer.detect

import app.printer.connection.PrinterConnection
import com.starmicronics.stario10.StarPrinterEmulation
import com.starmicronics.stario10.StarPrinterModel

abstract class PrinterDetectorBase internal constructor(private val port: PrinterConnection) : PrinterInfo {
    /**
     * Both values read as Unknown until detect stores a result, and keep their old values if
     * detect throws first.
     */
    private var detectedModel: StarPrinterModel = StarPrinterModel.Unknown
    private var detectedEmulation: StarPrinterEmulation = StarPrinterEmulation.Unknown

    override fun getModel(): StarPrinterModel = detectedModel
    override fun getEmulation(): StarPrinterEmulation = detectedEmulation

    fun setModel(model: StarPrinterModel) {
        detectedModel = model
    }

    fun setEmulation(emulation: StarPrinterEmulation) {
        detectedEmulation = emulation
    }

    abstract fun getPort(): PrinterConnection

    companion object {
        // Runs detection only when the detector's port is open.
        suspend fun runWhenPortOpen(detector: PrinterDetectorBase, timeout: Int) {
            if (!detector.getPort().isOpen) {
                throw IllegalStateException("Port is not opened.")
            }
            detector.detect(timeout)
        }
    }

    abstract suspend fun detect(timeout: Int)
}
