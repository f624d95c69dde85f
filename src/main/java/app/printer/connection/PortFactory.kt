package app.printer.connection

import android.content.Context
import com.starmicronics.stario10.InterfaceType
import com.starmicronics.stario10.StarIO10ArgumentException
import com.starmicronics.stario10.log.Logger

/**
 * Makes the port for an interface type; nothing is opened here.
 */
object PortFactory {
    /** LAN printers take their data on TCP port 9100. */
    private const val LAN_DATA_PORT = 9100

    fun create(interfaceType: InterfaceType, identifier: String, context: Context): PrinterConnection {
        return when (interfaceType) {
            InterfaceType.Lan -> LanConnection(identifier, LAN_DATA_PORT)
            InterfaceType.Bluetooth -> BluetoothPort(identifier)
            InterfaceType.Usb -> UsbPort(identifier, context)
            else -> {
                val error = StarIO10ArgumentException("Not supported interface.")

                Logger.createEntry(this).log {
                    Logger.formatError(error)
                }

                throw error
            }
        }
    }
}
