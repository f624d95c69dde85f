/*
 * Identifies a USB printer's model from the USB product name, taking the device already held by
 * the UsbPort or finding it by identifier through UsbDeviceFinder, then passes the model and the
 * emulation mapped from it to setModel and setEmulation. A missing device or product name is
 * logged and thrown as StarIO10NotFoundException.
 */
package app.printer.detect

import android.content.Context
import android.hardware.usb.UsbDevice
import app.printer.connection.PrinterConnection
import app.printer.connection.UsbPort
import app.printer.discovery.UsbDeviceFinder
import app.printer.mapping.EmulationMapper
import com.starmicronics.stario10.StarIO10NotFoundException
import com.starmicronics.stario10.log.Logger

internal class UsbDetector internal constructor(private val port: UsbPort, private val context: Context) :
    PrinterDetectorBase(port) {
    override fun getPort(): PrinterConnection = port

    override suspend fun detect(timeout: Int) {
        var device: UsbDevice? = port.device
        if (device == null) {
            device = UsbDeviceFinder.findDevice(port.identifier, context)
        }

        val usbDevice = device
        // A device without a product name is treated the same as an absent device, so the lookup
        // below never runs on null.
        if (usbDevice == null || usbDevice.productName == null) {
            // One instance is built so the same exception is passed to Logger.formatError and then thrown.
            val exception = StarIO10NotFoundException("Device not found.")
            Logger.createEntry(this).log { -> Logger.formatError(exception) }
            throw exception
        }
        val model = PrinterModelInfo.lookup.modelFromProductName(usbDevice.productName)
        setModel(model)
        setEmulation(EmulationMapper.toEmulation(model))
    }
}
