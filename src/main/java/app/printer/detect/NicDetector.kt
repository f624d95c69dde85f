/*
 * Identifies a LAN printer's model from its NIC information, using the nicInfo already held by the
 * port when present and otherwise running Discovery.find with the given timeout, then passes the
 * model and the emulation mapped from it to setModel and setEmulation.
 */
package app.printer.detect

import app.printer.connection.LanConnection
import app.printer.connection.PrinterConnection
import app.printer.discovery.Discovery
import app.printer.mapping.EmulationMapper
import com.starmicronics.stario10.printerinformation.StarNicInformation

internal class NicDetector internal constructor(private val port: LanConnection) :
    PrinterDetectorBase(port) {

    override fun getPort(): PrinterConnection = port

    override suspend fun detect(timeout: Int) {
        var information: StarNicInformation? = port.nicInfo
        if (information == null) {
            information = Discovery.find(port.identifier, timeout)
        }
        val model = PrinterModelInfo.lookup.modelFromDeviceModel(information.deviceModel)
        setModel(model)
        setEmulation(EmulationMapper.toEmulation(model))
    }
}
